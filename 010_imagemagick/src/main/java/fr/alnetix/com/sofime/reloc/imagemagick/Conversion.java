/*
 * Runs the ImageMagick convert command on a stream to produce an image of another type, using two
 * temporary files in the ImageMagick working directory. The constructor checks the input extension
 * and the output type and picks random file names. convert() copies the source to the input file,
 * runs the command with the arguments a subclass supplies, and opens the output file; the size,
 * type and data getters then expose the result. close() ends the life cycle: it closes both
 * streams, deletes both files, and makes later convert() or getConvertedData() calls fail.
 */
package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.image.IConversion;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/** File conversion. */
public abstract class Conversion implements IConversion
{
    private final ImageMagick _imageMagick;
    private final Path _inputFile;
    private final Path _outputFile;
    private InputStream _source;
    private InputStream _target;
    private long _targetSize;
    private IMediaType _targetType;
    /**
     * Volatile, so a close() done on one thread is visible to the checks made on other threads.
     */
    private volatile boolean _closed;

    protected Conversion(ImageMagick imageMagick, String sourceFileName, String convertedType, InputStream source)
    throws IOException
    {
        _imageMagick = Objects.requireNonNull(imageMagick, "ImageMagick");
        _closed = false;
        // The extension must be known and accepted by isThumbType, and the target type must be one
        // of IImageProcessor.IMAGE_EXTENSIONS. A bad request therefore fails before any file is
        // written.
        String sourceExt = CommonIO.extensionOf(sourceFileName);
        if (sourceExt == null) {
            throw new IOException("Cannot determine input extension: " + sourceFileName);
        }
        if (!imageMagick.isThumbType(sourceExt)) {
            throw new IOException("Unsupported input extension: " + sourceFileName);
        }
        if (!IImageProcessor.IMAGE_EXTENSIONS.contains(convertedType)) {
            throw new IOException("Unsupported output extension: " + convertedType);
        }
        Path workDir = imageMagick.getWorkingDirectory();
        // Random UUID names keep conversions that share the working directory apart. The input
        // file keeps the source extension, so the command sees the original format in the name.
        final String inputFileName = UUID.randomUUID().toString() + '.' + sourceExt;
        _inputFile = workDir.resolve(inputFileName);
        final String outputFileName = UUID.randomUUID().toString() + '.' + convertedType;
        _outputFile = workDir.resolve(outputFileName);
        _source = Objects.requireNonNull(source, "stream");
        _target = null;
        _targetSize = 0L;
        // Derived from the output file name at construction, so it is known before convert() runs.
        _targetType = imageMagick.getMediaTypeForFile(outputFileName);
    }

    public final void close()
    throws IOException
    {
        if (_closed) {
            return;
        }
        // Set first, so a repeated call returns at once.
        _closed = true;
        if (_source != null) {
            IOUtils.closeQuietly(_source);
            _source = null;
        }
        if (_target != null) {
            IOUtils.closeQuietly(_target);
            _target = null;
        }
        Path f;
        // Visits the input file, then the output file, then stops. A failed delete is only logged,
        // so the other file is still tried and close() does not throw for it.
        for (f = _inputFile; ; f = _outputFile) {
            try {
                Files.deleteIfExists(f);
            } catch (IOException ex) {
                _imageMagick.getLogger().error("Failed to delete \"{}\".", f.getFileName(), ex);
            }
            if (f == _outputFile) {
                break;
            }
        }
    }

    public final void convert()
    throws IOException
    {
        if (_closed) {
            throw new IOException("closed");
        }
        if (_source == null) {
            throw new IOException("source no longer available");
        }
        Logger log = _imageMagick.getLogger();
        // Files.copy throws if the input file already exists. The source is then closed and
        // dropped, so a second convert() fails with "source no longer available".
        Files.copy(_source, _inputFile);
        IOUtils.closeQuietly(_source);
        _source = null;
        final List<String> commander = new ArrayList<>();
        // On Windows the command is run through CMD /C.
        if (CommonIO.isWindowsFS()) {
            commander.add("CMD");
            commander.add("/C");
        }
        commander.add(ImageMagick.CMD_CONVERT);
        String infile = _inputFile.getFileName().toString();
        // The [0] suffix is ImageMagick's frame index syntax and selects the first page.
        if (infile.endsWith(".psd") || infile.endsWith(".pdf")) {
            /**
             * Only the first page of psd and pdf files.
             */
            infile = infile + "[0]";
        }
        /** source file */
        commander.add(infile);
        /** conversion */
        commander.addAll(conversionArguments());
        /** target */
        commander.add(_outputFile.getFileName().toString());
        if (log.isDebugEnabled()) {
            log.debug("Converting: {}", commander);
        }
        // The file names on the command line are relative, so the process must run in the working
        // directory that holds both files.
        final File workingDir = _imageMagick.getWorkingDirectory().toFile();
        final int exitCode;
        try {
            final ProcessBuilder pb = new ProcessBuilder(commander).directory(workingDir);
            final Process ps = pb.start();
            // A process still running after 5 seconds is destroyed, and the conversion fails.
            if (!ps.waitFor(5, TimeUnit.SECONDS)) {
                ps.destroy();
                throw new IOException("Subprocess destroyed.");
            }
            exitCode = ps.exitValue();
        } catch (InterruptedException ex) {
            throw new IOException("Subprocess interrupted." , ex);
        }
        if (exitCode != 0) {
            throw new IOException("Subprocess exit: " + exitCode);
        }
        // Even with exit code 0, the output file must exist as a regular file.
        if (!Files.isRegularFile(_outputFile)) {
            throw new FileNotFoundException(_outputFile.getFileName().toString());
        }
        _targetSize = Files.size(_outputFile);
        // This stream stays owned by the conversion and is closed by close().
        _target = new BufferedInputStream(Files.newInputStream(_outputFile), 2048);
    }

    /**
     * Stays 0 until convert() succeeds.
     */
    public final long getConvertedSize()
    {
        return _targetSize;
    }

    public final IMediaType getConvertedType()
    {
        return _targetType;
    }

    /**
     * Returns the same stream on every call, so reading it consumes the data for later callers.
     */
    public final InputStream getConvertedData()
    throws IOException
    {
        if (_closed) {
            throw new IOException("closed");
        }
        if (_target == null) {
            throw new IOException("conversion result unavailable");
        }
        return _target;
    }

    /**
     * Options placed between the input and output file names on the command line.
     */
    protected abstract List<String> conversionArguments();

}
