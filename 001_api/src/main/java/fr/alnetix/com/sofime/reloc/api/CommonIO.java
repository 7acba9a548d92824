/*
 * Static helpers for quiet closing, URI path-segment encoding, platform checks, file and tree
 * deletion, and formatting of sizes, timestamps, file extensions and hex. deleteDir walks a tree
 * and hands each regular file to deleteFile, which retries failed deletes with short sleeps and
 * garbage collection when isWindowsFS reports a backslash separator. isWindowsFS also decides
 * whether gcIfWindowsFS collects. The time helpers take and return epoch milliseconds, and the
 * class holds no mutable state.
 */
package fr.alnetix.com.sofime.reloc.api;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Shareable I/O operations.
 * <br>
 */
public final class CommonIO
{
    
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private CommonIO()
    {
    }
    
    /**
     * A zero-length array has no elements to change, so one instance can be shared by all callers.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    
    public static final long MIN_TIME = 1569888000000L; // 2019-10-01 00:00:00.000
    
    /**
     * Anchored 8-4-4-4-12 hex groups, accepting upper or lower case.
     */
    public static final Pattern UUID_STRING_PATTERN =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
                            Pattern.CASE_INSENSITIVE);
    
    /**
     * 32 hex digits plus 4 hyphens, the length of any string this pattern matches.
     */
    public static final int UUID_STRING_LENGTH = 36;
    
    /**
     * Closes each argument in order and skips nulls; an exception from one close is dropped, so
     * the later closeables are still closed.
     */
    public static void close(final AutoCloseable... closeables)
    {
        for (final AutoCloseable c : closeables)
        {
            if (c != null)
            {
                try
                {
                    c.close();
                }
                catch (final Exception ex)
                {
                    // Ignored.
                }
            }
        } // for()
    } // close()
    
    /**
     * Encodes the whole text as a single URI path segment; null throws NullPointerException and
     * empty text is returned unchanged.
     */
    public static String uriPathEncode(final String textToEncode)
    {
        if (null == textToEncode)
        {
            throw new NullPointerException("textToEncode");
        }
        
        if (textToEncode.isEmpty())
        {
            return textToEncode;
        }
        
        try
        {
            // The path-only URI constructor quotes illegal characters, and toASCIIString also
            // percent-encodes non-ASCII characters, e.g. "a b" gives "a%20b".
            String encoded = new URI(null, null, textToEncode, null).toASCIIString();
            
            // Path separators are encoded too.
            if (encoded.indexOf('/') != -1)
            {
                // Slashes pass the URI constructor untouched, so they are escaped here to keep one
                // segment: "a b/c" becomes "a%20b%2Fc".
                encoded = encoded.replaceAll("/", "%2F");
            }
            
            return encoded;
        } // try
        catch (final URISyntaxException ex)
        {
            assert false : String.format("uriPathEncode(\"%s\") -> %s", textToEncode, ex);
        }
        
        return textToEncode;
    } // uriPathEncode()
    
    public static boolean isWindowsFS()
    {
        return '\\' == File.separatorChar;
    }
    
    /**
     * Always yields the current thread, then requests a garbage collection only on a
     * backslash-separator filesystem.
     */
    public static void gcIfWindowsFS()
    {
        Thread.yield();
        
        if (isWindowsFS())
        {
            System.gc();
        }
    }
    
    /**
     * Deletes one regular file; a missing path or a non-regular one throws NoSuchFileException
     * before any delete is tried.
     */
    public static void deleteFile(final Path file) throws IOException
    {
        Objects.requireNonNull(file, "file");
        
        if ( !Files.isRegularFile(file))
        {
            throw new NoSuchFileException("Cannot access as regular file: " + file);
        }
        
        // On other platforms a single Files.delete is made and its failure propagates directly.
        if ( !isWindowsFS())
        {
            Files.delete(file);
            return;
        }
        
        // Under Windows, retry up to 10 times with a short sleep between attempts and a periodic System GC.
        for (int i = 10; i > 0; i = i - 1)
        {
            // i counts down from 10 to 1, so GC runs at i = 9, 5 and 1, before the 2nd, 6th and
            // 10th attempts.
            if (i % 4 == 1)
            {
                System.gc();
            }
            
            try
            {
                Files.delete(file);
                return; // Deleted.
            }
            catch (final IOException ex)
            {
                // Each failed attempt but the last sleeps 10 ms, at most nine sleeps; the tenth
                // failure rethrows its IOException.
                if (i > 1)
                {
                    // Wait a bit.
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (final InterruptedException ex2)
                    {
                        // An interrupt while waiting ends the retries and rethrows the last delete
                        // failure.
                        Thread.interrupted(); // Clear.
                        throw ex;
                    }
                }
                else
                {
                    throw ex; // Giving up...
                }
            }
        } // for()
    } // deleteFile()
    
    /**
     * Same as the full overload with no logging and no home-directory check.
     */
    public static int deleteDir(final Path dir, final boolean inclusive) throws IOException
    {
        return deleteDir(null, null, dir, inclusive);
    }
    
    /**
     * Deletes the tree under dir depth-first and returns the count of entries removed; dir itself
     * is removed and counted only when inclusive is true.
     */
    public static int deleteDir(final Logger log, final Path home, final Path dir, final boolean inclusive) throws IOException
    {
        Objects.requireNonNull(dir, "dir");
        
        if ( !Files.isDirectory(dir))
        {
            throw new NotDirectoryException("Cannot access as directory: " + dir);
        }
        
        // Path.startsWith compares whole name elements, so a home of /a/b contains /a/b/c but not
        // /a/bc.
        if ((home != null) && ( !dir.startsWith(home)))
        {
            throw new IOException(String.format("Home directory %s does not contain directory to delete: %s", home, dir));
        }
        
        // Counts files and directories together, e.g. two files plus a subfolder holding one file,
        // with inclusive false, gives 4.
        final LongAdder counter = new LongAdder();
        
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(final Path f, final BasicFileAttributes attrs) throws IOException
            {
                if ((log != null) && log.isDebugEnabled())
                {
                    final Path logPath = (home != null) ? home.relativize(f) : f;
                    log.debug("Deleting {}", logPath);
                }
                
                // walkFileTree does not follow links by default, so a symbolic link arrives here
                // as a non-regular entry and only the link itself is deleted.
                if (attrs.isRegularFile())
                {
                    CommonIO.deleteFile(f);
                }
                else
                {
                    Files.delete(f);
                }
                
                counter.increment();
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult postVisitDirectory(final Path d, final IOException e) throws IOException
            {
                // A failure while listing the directory is rethrown, which stops the whole walk.
                if (e != null)
                {
                    throw e;
                }
                
                // Children are visited before this callback, so the directory is empty when
                // deleted; the root is kept unless inclusive.
                if (inclusive || ( !dir.equals(d)))
                {
                    if ((log != null) && log.isDebugEnabled())
                    {
                        final Path logPath = (home != null) ? home.relativize(d) : d;
                        log.debug("Deleting {}", logPath);
                    }
                    
                    Files.delete(d);
                    
                    counter.increment();
                }
                return FileVisitResult.CONTINUE;
            }
        }); // walkFileTree()
        
        // The sum is a long narrowed to int.
        return (int) counter.sum();
    } // deleteDir()
    
    /**
     * Returns a size in powers of 1024 with a unit suffix, using up to three fraction digits and
     * US grouping; zero or negative sizes give "0".
     */
    public static String formatBytes(final long size)
    {
        if (size <= 0)
        {
            return "0";
        }
        
        final String[] units = new String[] { "Bi", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };
        // floor(log base 1024 of size) picks the unit: 1536 gives 1, 1000 gives 0, and
        // Long.MAX_VALUE gives 6, the last index of units.
        final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // Worked examples: 1536 becomes "1.5 KiB" and 1000 becomes "1,000 Bi".
        return DecimalFormat.getInstance(Locale.US).format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    /**
     * Formats a timestamp using {@code YYYY-MM-DDThh:mm:ss} format.
     *
     * @param epochMillis Epoch milliseconds.
     * @return Formatted date-time.
     */
    public static String formatEpochMillis(final long epochMillis)
    {
        // %tF gives the year-month-day date and %<tT reuses the same argument for
        // hours:minutes:seconds, both in the default time zone.
        return String.format(Locale.ROOT, "%tFT%<tT", epochMillis);
    }
    
    /**
     * Returns the lower-cased text after the last dot, e.g. "a.b.Gz" gives "gz"; null, no dot, a
     * leading-only dot (".bashrc") or a trailing dot ("a.") gives null.
     */
    public static String extensionOf(final String fileName)
    {
        final int extnAt = (fileName != null) ? fileName.lastIndexOf('.') : -1;
        
        if ((extnAt > 0) && (extnAt < fileName.length() - 1))
        {
            return fileName.substring(extnAt + 1).toLowerCase(Locale.ROOT);
        }
        
        return null;
    }
    
    /**
     * Get time rounded to seconds.
     *
     * @return Time rounded to seconds.
     */
    public static long timeRoundedToSeconds()
    {
        return timeRoundedToSeconds(System.currentTimeMillis());
    }
    
    /**
     * Gets time rounded to seconds.
     *
     * @param time Initial time in milliseconds.
     * @return Same time with milliseconds removed.
     */
    public static long timeRoundedToSeconds(long time)
    {
        // Truncates toward zero: 1234567 becomes 1234000, while a negative value like -1500
        // becomes -1000 because % keeps the sign.
        time -= time % 1000;
        
        return time;
    }
    
    /**
     * Get time of next minute, from now.
     *
     * @return Next minute time, in milliseconds.
     */
    public static long timeOfNextMinute()
    {
        return timeOfNextMinute(System.currentTimeMillis());
    }
    
    /**
     * Returns the start of the minute after t, strictly later for non-negative t.
     */
    public static long timeOfNextMinute(long t)
    {
        t += 60_000;
        // Adding a minute then flooring: 90000 gives 120000, and an exact minute 120000 gives
        // 180000.
        t -= t % 60_000;
        return t;
    }
    
    /**
     * Writes two lowercase hex digits per byte, high nibble first; an empty array gives "" and
     * null throws NullPointerException.
     */
    public static String hex(final byte[] data)
    {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        final char[] hexChars = new char[data.length * 2];
        
        for (int j = 0; j < data.length; j++)
        {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes "ff" instead of
            // indexing out of range.
            int v = data[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        
        return new String(hexChars);
    } // hex()
    
} // class
