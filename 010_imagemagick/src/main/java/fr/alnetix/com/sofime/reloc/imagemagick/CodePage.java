/*
 * Picks the charset for text exchanged with the console: on a Windows filesystem it detects the
 * active code page, and elsewhere it uses the JVM default charset. Detection tries the system
 * property override first, then runs CHCP through CMD when a console is attached, and otherwise
 * falls back to the default charset. The result is cached in a static field and reused by later
 * calls, so a property or code page changed afterwards is not seen again in the same JVM.
 */
package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.CommonIO;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Internal Code Page detection. */
public final class CodePage
{
    //////// Configuration.
    //////// NB:
    ////////  System property 'codedepot.detection' can be set to:
    ////////  * 'default': force Java default charset (see 'file.encoding')
    ////////  * a valid charset name, such as:
    ////////      - 'UTF-8'
    ////////      - 'ISO-8859-9'
    ////////      - 'Windows-1254'
    ////////  * a Windows code page designator: 'Cp65001'.
    public static final String SYSPROP_CODEPAGE = "codedepot.detection";

    private CodePage() { }

    /**
     * True only when the system property codepage.detection.debug is "true", ignoring case; it
     * turns on the stderr diagnostics in detectCodePage.
     */
    static public boolean isDebugEnabled()
    {
        return Boolean.getBoolean("codepage.detection.debug");
    }

    static public Charset getCodePage() {
        return (CommonIO.isWindowsFS() ? detectCodePage() : Charset.defaultCharset());
    }

    //////// Detection: CHCP @ current command-line version.

    private static Charset _codePage = null;

    private static Charset detectCodePage()
    {
        if (!CommonIO.isWindowsFS()) {
            throw new UnsupportedOperationException("detectCodePage(): not supported for current filesystem");
        }
        // Reuses the cached result of an earlier call, which may be the default-charset fallback.
        Charset encoding = _codePage;
        if (encoding != null) {
            return encoding;
        }
        final boolean debug = isDebugEnabled();
        final String codePageName = System.getProperty(SYSPROP_CODEPAGE);
        if (null != codePageName) {
            //  Manual override.
            if ("default".equalsIgnoreCase(codePageName)) {
                encoding = Charset.defaultCharset();
            } else {
                try {
                    // An unknown or malformed name throws here; encoding stays null, and detection
                    // falls through to CHCP instead of failing.
                    encoding = Charset.forName(codePageName);
                } catch (RuntimeException ex) {
                    if (debug) {
                        System.err.printf("detectCodePage(): -D%s:=\"%s\": %s%n",
                                SYSPROP_CODEPAGE, codePageName, Objects.toString(ex)
                        );
                    }
                }
            }
            if (null != encoding) {
                _codePage = encoding;
                return encoding;
            }
        }
        // CHCP is run only when the JVM has a console. Without one the default charset is used,
        // and that case is reported on stderr even when debug is off.
        if (null != System.console()) {
            //  Get CODE PAGE using `CHCP`.
            final ProcessBuilder pb = new ProcessBuilder("CMD", "/C", "CHCP");
            // Merges stderr into the captured stdout so that only one stream has to be read.
            pb.redirectErrorStream(true);
            Exception fault = null;
            try {
                final Process process = pb.start();
                final StreamConsumer buffer = new StreamConsumer(process.getInputStream());
                // run() is called directly, on this thread, before waiting for the process to end.
                buffer.run();

                int exitCode;
                if ((exitCode = process.waitFor()) != 0) {
                    throw new IOException("chcp: exit code " + exitCode);
                }
                // Decoded with the JVM default charset.
                String output = new String(buffer.getData());
                // Possessively skips the non-digits at the very start of the output, then takes
                // the first 3 or 4 digits; text such as ": 850" yields Cp850.
                Matcher matcher = Pattern.compile("^(?:[^0-9]++)([0-9]{3,4})").matcher(output);
                if (matcher.find()) {
                    // Charset.forName throws for an unsupported Cp name; that RuntimeException is
                    // caught below and the default charset is used.
                    encoding = Charset.forName("Cp" + matcher.group(1));
                } else if (debug) {
                    System.err.println("Cannot parse code page: " + output);
                }
            } catch (IOException | InterruptedException | RuntimeException ex) {
                // Any failure, including a nonzero exit code, only leaves encoding null, so the
                // default-charset fallback applies.
                fault = ex;
            }
            if (debug && (null != fault)) {
                System.err.println("detectCodePage(): " + fault);
            }
        } else {
            System.err.println("detectCodePage(): console not detected");
        }
        if (null == encoding) {
            encoding = Charset.defaultCharset();
            if (debug) {
                System.err.println("detectCodePage(): reverting to default charset: " + encoding.name());
            }
        }
        // Cached even when it is the fallback.
        _codePage = encoding;
        return encoding;
    }

}
