package fr.alnetix.com.sofime.reloc.filecache;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.image.IConversion;
import fr.alnetix.com.sofime.reloc.api.image.IExifInfo;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.api.image.ISize;
import fr.alnetix.com.sofime.reloc.api.io.IFileCache;
import fr.alnetix.com.sofime.reloc.api.io.IFileSource;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.fs.IMediaType;
import fr.alnetix.viewshell.api.http.IFormPart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

/**
 * File cache: a pluggable component that manages file uploads in a server application.
 * <p>
 * This file cache stores files uploaded from a client. On upload, the file is assigned a unique
 * {@link UUID} <em>[id]</em>. This ID will be used to retrieve the file for further processing.
 * <p>The data directory of this bundle has the following structure:</p>
 *
 * <pre>
 * [cache-root]/[id]/name             &lt;-- original file name
 * [cache-root]/[id]/data             &lt;-- contents of uploaded file
 * [cache-root]/[id]/data-type        &lt;-- data content type, so we know what kind of file we are dealing with
 * [cache-root]/[id]/thumb.[ext]      &lt;-- optional thumbnail
 * [cache-root]/[id]/thumb-type       &lt;-- thumbnail content type
 * </pre>
 */
public final class FileCache implements IFileCache
{
    /**
     * Matches runs of combining marks that remain after NFD decomposition, so removing them turns
     * "é" into "e".
     */
    private static final Pattern SANITIZE_PATTERN1 = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    /**
     * Any run of non-ASCII, control, whitespace, path separator, wildcard, quote or listed
     * punctuation characters becomes one underscore, e.g. "my file?.txt" becomes "my_file_.txt".
     */
    private static final Pattern SANITIZE_PATTERN2 = Pattern.compile("(\\P{ASCII}|\\p{Cntrl}|\\?|\\*|\\s|\\\\|/|:|;|\\^|\\||<|>|\"|')+");

    private final Path _cacheRoot;
    private final IConfigService _configService;
    private final IImageProcessor _imageProcessor;

    /**
     * Both services come from the context. The cache root is created here, under the bundle data
     * area "uploads", so a directory that cannot be created fails activation with IOException.
     */
    FileCache(IServiceContext context) throws IOException
    {
        final BundleContext bundleContext = context.getBundleContext();
        final IConfigService configService = (IConfigService) context.getService(IConfigService.class);
        this._imageProcessor = (IImageProcessor) context.getService(context.getDeclaredService(IImageProcessor.class));

        this._cacheRoot = bundleContext.getDataFile("uploads").toPath();
        this._configService = configService;

        // Logs the cache directory relative to the home path.
        final Path relativeCacheRoot = Paths.get(configService.getHomePath()).relativize(this.requireCacheRoot());
        final Logger userLogger = configService.getUserLogger();
        userLogger.debug("Cache directory: {}", relativeCacheRoot);
    }

    /**
     * Creates the root again if it is absent, so stores and fetches still work after the directory
     * was removed at run time.
     */
    private Path requireCacheRoot() throws IOException
    {
        if (!Files.isDirectory(this._cacheRoot)) {
            Files.createDirectories(this._cacheRoot);
        }

        return this._cacheRoot;
    }

    @Override
    public String toString()
    {
        return this._cacheRoot.toString();
    }

    /**
     * Converts given string to a file name that should be compatible with most file system types
     * and operating systems.
     * <p>
     * This method performs the following steps:</p>
     *
     * <ol>
     * <li>decomposes characters and removes the combining diacritical marks</li>
     * <li>replaces strings of non-ascii characters, control characters, spaces, path separators,
     * wildcards, angle brackets, quotes and some other punctuation with a single underscore</li>
     * </ol>
     *
     * @param fileName the file name to convert
     * @return the converted file name, or {@code null} if {@code fileName} is {@code null}
     */
    private static String toCompatibleFileName(CharSequence fileName)
    {
        // Null passes through unchanged; store rejects null and empty names before calling this.
        if (fileName == null) {
            return null;
        }
        // NFD splits accented letters into a base letter plus a combining mark. Without it the
        // next step could not strip the mark, and the whole letter would become an underscore.
        fileName = Normalizer.normalize(fileName, Normalizer.Form.NFD);
        fileName = SANITIZE_PATTERN1.matcher(fileName).replaceAll("");
        fileName = SANITIZE_PATTERN2.matcher(fileName).replaceAll("_");

        return fileName.toString();
    }

    private String relativize(Path p)
    {
        return this._cacheRoot.relativize(p).toString();
    }

    IMediaType getMediaType(String mediaType)
    {
        return this._configService.getMediaType(mediaType);
    }

    /**
     * Returns a default file extension (without the leading dot) that we may want to use for a
     * file with given type.
     *
     * @param mediaType a media/MIME type
     * @return a filename extension/suffix
     */
    String getFileExtension(IMediaType mediaType)
    {
        return this._configService.getFileExtension(mediaType);
    }

    /**
     * For example, "thumb" with a type whose extension is "png" gives "thumb.png". FileSource uses
     * the same call to find the file again, so writer and reader must agree.
     */
    String nameWithExtension(String baseName, IMediaType mediaType)
    {
        return baseName + '.' + this.getFileExtension(mediaType);
    }

    /**
     * "data" gives "data-type" and "thumb" gives "thumb-type"; these names make up the on-disk
     * layout.
     */
    String nameOfTypeFile(String baseName)
    {
        return baseName + "-type";
    }

    /**
     * Reads a single line of data from the file.
     *
     * @param p a path of a regular file
     * @return first line of that file
     * @throws IOException if this method finds empty file or I/O error occurs
     */
    String lineOfText(Path p) throws IOException
    {
        // Only the first line is returned; anything after a line break is ignored.
        try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            final String line = r.readLine();
            if (line == null || line.isEmpty()) {
                throw new IOException("no data: " + p.getFileName());
            }

            return line;
        }
    }

    ISize imageSize(Path imageFile) throws IOException
    {
        return this._imageProcessor.getImageSize(imageFile);
    }

    IExifInfo imageExifInfo(Path imageFile) throws IOException
    {
        return this._imageProcessor.getImageExifInfo(imageFile);
    }

    /**
     * Returns null when no directory exists for the id. If the name, data or data-type file is
     * missing, the Entry constructor throws.
     */
    @Override
    public IFileCache.IEntry fetch(UUID id) throws IOException
    {
        final Path entryDir = this.requireCacheRoot().resolve(id.toString());
        return Files.isDirectory(entryDir) ? new Entry(this, entryDir) : null;
    }

    @Override
    public void remove(UUID id)
    {
        final Logger log = this._configService.getUserLogger();
        try {
            final Path entryDir = this.requireCacheRoot().resolve(id.toString());
            if (Files.isDirectory(entryDir)) {
                CommonIO.deleteDir(entryDir, true);
                log.debug("Removed cache entry: {}", id);
            }
        } catch (IOException | AssertionError | RuntimeException e) {
            if (log.isDebugEnabled()) {
                log.warn("Failed to remove cache entry: {}", id, e);

            } else {
                log.warn("Failed to remove cache entry: {}", id);
            }
        }
    }

    @Override
    public UUID store(IFormPart part, IImageProcessor.ThumbFormat thumbFormat) throws IOException
    {
        // Form fields carry no file content, so only file parts are accepted.
        if (part == null || part.isFormField()) {
            throw new IOException("expected file field");
        }

        final Logger log = this._configService.getUserLogger();
        // createDirectory fails if the directory already exists, so a new id never writes into an
        // existing entry.
        final UUID id = UUID.randomUUID();
        final Path entryDir = this.requireCacheRoot().resolve(id.toString());
        Files.createDirectory(entryDir);
        try {
            String name = part.getFileName();
            if (name == null || name.isEmpty()) {
                throw new IOException("cannot process unnamed file");
            }
            // The name is sanitized before it is written and before the type and thumbnail checks that
            // look at it.
            name = toCompatibleFileName(name);

            IMediaType inputType = part.getContentType();
            if (inputType.isAnyType() || inputType.isAnySubtype()) {
                inputType = this._configService.getMediaTypeForFile(name);
            }
            // Only type and subtype are stored, so parameters of the part's type are not written to
            // the type file.
            final String canonicalInputType = inputType.getType() + '/' + inputType.getSubtype();
            log.debug("Caching {}; {}; {}", id, canonicalInputType, name);

            final byte[] data = part.getBytes();
            Files.write(entryDir.resolve(Entry.DATA_FILE), data);
            Files.write(entryDir.resolve(Entry.NAME_FILE), name.getBytes(StandardCharsets.UTF_8));
            Files.write(entryDir.resolve(this.nameOfTypeFile(Entry.DATA_FILE)), canonicalInputType.getBytes(StandardCharsets.UTF_8));

            // Only names the processor accepts get a thumbnail; other entries have no thumb files, and
            // getThumb returns null.
            if (this._imageProcessor.isThumbType(name)) {
                try (IConversion thumb = this._imageProcessor.thumb(thumbFormat, name, new ByteArrayInputStream(data))) {
                    thumb.convert();
                    final IMediaType thumbType = thumb.getConvertedType();
                    final String thumbName = this.nameWithExtension(Entry.THUMB_FILE, thumbType);

                    final Path thumbFile = entryDir.resolve(thumbName);
                    // Files.copy without options fails if the target exists. The entry directory is
                    // new here.
                    Files.copy(thumb.getConvertedData(), thumbFile);
                    // FileSource derives the thumbnail extension from this type, so it must be the
                    // same type that built thumbName.
                    Files.write(entryDir.resolve(this.nameOfTypeFile(Entry.THUMB_FILE)), thumbType.toString().getBytes(StandardCharsets.UTF_8));
                    log.debug("Created thumbnail: {}", this._cacheRoot.relativize(thumbFile));
                }
            }

            return id;
        } catch (IOException | RuntimeException e) {
            this.remove(id);
            throw e;
        }
    }

    /**
     * An entry in the file cache.
     */
    public static final class Entry implements IEntry
    {
        private static final String NAME_FILE = "name";
        private static final String DATA_FILE = "data";
        private static final String THUMB_FILE = "thumb";
        private static final String HASH_ALGORITHM = "SHA-256";

        private final long _lastModified;
        private final String _name;
        private byte[] _hash;
        private final FileSource _data;
        private final FileSource _thumb;

        /**
         * A missing name or data file propagates as an exception; only a missing thumbnail is
         * tolerated.
         */
        private Entry(FileCache fileCache, Path entryDir) throws IOException
        {
            this._data = new FileSource(fileCache, entryDir, DATA_FILE, false);
            this._name = fileCache.lineOfText(entryDir.resolve(NAME_FILE));
            // Last-modified time of the data file when the entry was fetched.
            this._lastModified = this._data.getLastModified();

            FileSource thumb = null;
            try {
                thumb = new FileSource(fileCache, entryDir, THUMB_FILE, true);

            } catch (NoSuchFileException e) {
                fileCache._configService.getUserLogger().trace(Objects.toString(e));
            }
            this._thumb = thumb;
        }

        @Override
        public long getLastModified()
        {
            return this._lastModified;
        }

        @Override
        public String getName()
        {
            return this._name;
        }

        @Override
        public IFileSource getData()
        {
            return this._data;
        }

        /**
         * SHA-256 of the data file, 32 bytes. It is computed on the first call and returned from
         * the field afterwards.
         */
        @Override
        public byte[] getHash() throws IOException
        {
            if (this._hash != null) {
                return this._hash;
            }

            final MessageDigest digest;
            try {
                digest = MessageDigest.getInstance(Entry.HASH_ALGORITHM);

            } catch (NoSuchAlgorithmException e) {
                throw new IOException("Cannot compute " + Entry.HASH_ALGORITHM + " hash.", e);
            }

            // Reads 4096 bytes at a time, so large files are never held in memory whole.
            final byte[] chunk = new byte[4096];
            try (InputStream stream = this._data.get()) {
                int count;
                while ((count = stream.read(chunk)) != -1) {
                    digest.update(chunk, 0, count);
                }
            }
            return this._hash = digest.digest();
        }

        @Override
        public IFileSource getThumb()
        {
            return this._thumb;
        }

        @Override
        public String toString()
        {
            return this._name;
        }
    }
}
