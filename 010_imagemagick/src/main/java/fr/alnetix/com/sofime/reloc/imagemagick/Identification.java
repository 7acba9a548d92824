/*
 * Runs the ImageMagick identify command with a caller-given format on one image file and returns
 * its standard output as lines. The process runs in the file's directory, with only the file name
 * as its argument. Standard input is closed at once, and standard error goes to this JVM's stderr.
 * Standard output is read in full before the process is given up to two seconds to finish.
 */
package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.CommonIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/** File identification. */
public class Identification
{
    private final ImageMagick _imageMagick;
    private final Path _imageFile;

    Identification(ImageMagick imageMagick, Path imageFile)
    {
        _imageMagick = Objects.requireNonNull(imageMagick, "imageMagick");
        // A relative path is made absolute, so getParent() below gives the directory the command
        // runs in.
        _imageFile = (Objects.requireNonNull(imageFile, "imageFile").isAbsolute() ?
                imageFile : imageFile.toAbsolutePath());
    }

    /** Execute IDENTIFY. */
    List<String> identify(String unquotedFormatType)
    throws IOException
    {
        final Logger log = _imageMagick.getLogger();
        final List<String> linesOfOutput = new ArrayList<>();
        final List<String> commander = new ArrayList<>();
        // On Windows the command is run through CMD /C.
        if (CommonIO.isWindowsFS()) {
            commander.add("CMD");
            commander.add("/C");
        }
        commander.add(ImageMagick.CMD_IDENTIFY);
        commander.add("-format");
        // Passed as one argument, with no quoting added.
        commander.add(unquotedFormatType);
        commander.add(_imageFile.getFileName().toString());
        final File workingDir = _imageFile.getParent().toFile();
        if (log.isDebugEnabled()) {
            final Path relpath = _imageMagick.relativize(workingDir.toPath());
            log.debug("Identifying: [{}] {}", relpath, commander);
        }
        int exitCode;
        try {
            final ProcessBuilder pb = new ProcessBuilder(commander).directory(workingDir)
                    .redirectError(ProcessBuilder.Redirect.INHERIT);
            final Process ps = pb.start();
            // Stdin is closed at once, so the command gets no input.
            ps.getOutputStream().close();
            final StreamConsumer buf;
            // Output is read before waiting, and the try block closes the stream once it is read.
            try (InputStream out = ps.getInputStream()) {
                buf = new StreamConsumer(out);
                buf.run();
            }
            // A process still running two seconds after its output was read is destroyed, and the
            // call fails.
            if (!ps.waitFor(2, TimeUnit.SECONDS)) {
                ps.destroy();
                throw new IOException("Subprocess destroyed.");
            }
            exitCode = ps.exitValue();
            // No output gives an empty list. Lines are split by BufferedReader.readLine, so line
            // terminators are dropped.
            if (buf.getSize() > 0) {
                try (BufferedReader r = Objects.requireNonNull(StreamConsumer.toReader(buf), "STDOUT")) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        linesOfOutput.add(line);
                    }
                }
            }
        } catch (InterruptedException ex) {
            throw new IOException("Subprocess interrupted." , ex);
        }
        // A nonzero exit fails the call even if output was read.
        if (exitCode != 0) {
            throw new IOException("Subprocess exit: " + exitCode);
        }
        return linesOfOutput;
    }


}
