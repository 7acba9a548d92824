/*
 * Wraps one cached file whose media type is read from a sibling "<base>-type" file, letting
 * FileCache entries expose their data and thumbnail files. The type is resolved first because
 * thumbnail names carry an extension derived from it. A missing type file or content file raises
 * NoSuchFileException, which Entry catches to treat a thumbnail as absent. Size is captured once
 * at construction, while streams and modification time are read from disk on each call.
 */
package fr.alnetix.com.sofime.reloc.filecache;

import fr.alnetix.com.sofime.reloc.api.image.IExifInfo;
import fr.alnetix.com.sofime.reloc.api.image.ISize;
import fr.alnetix.com.sofime.reloc.api.io.IFileSource;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * A {@link IFileSource file source} that is backed by a file in the cache directory.
 */
public final class FileSource implements IFileSource
{
    private final Path _file;
    private final IMediaType _type;
    private final long _size;
    private final FileCache _fileCache;

    FileSource(FileCache fileCache, Path dir,
            String baseName, boolean withExtension) throws IOException
    {
        this._fileCache = fileCache;

        final Path typeFile = dir.resolve(fileCache.nameOfTypeFile(baseName));
        if (!Files.isRegularFile(typeFile)) {
            throw new NoSuchFileException(typeFile.toString());
        }
        // lineOfText throws IOException on an empty type file, so a blank type aborts construction
        // instead of yielding a source without a type.
        this._type = fileCache.getMediaType(fileCache.lineOfText(typeFile));

        if (withExtension) {
            // For base name "thumb" and a type whose configured extension is "png", this resolves
            // to "thumb.png", matching the name store wrote.
            this._file = dir.resolve(fileCache.nameWithExtension(baseName, this._type));
        } else {
            this._file = dir.resolve(baseName);
        }

        if (!Files.isRegularFile(this._file)) {
            throw new NoSuchFileException(this._file.toString());
        }

        long size = 0;
        if (Files.isRegularFile(this._file)) {
            size = Files.size(this._file);
        }
        this._size = size;
    }

    @Override
    public InputStream get() throws IOException
    {
        return new BufferedInputStream(Files.newInputStream(this._file), 4096);
    }

    @Override
    public IMediaType getType()
    {
        return this._type;
    }

    long getLastModified() throws IOException
    {
        return Files.getLastModifiedTime(this._file).toMillis();
    }

    @Override
    public long getFileSize()
    {
        return this._size;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T as(Class<T> type) throws Exception
    {
        Objects.requireNonNull(type, "type");
        if (ISize.class.equals(type)) {
            // Image metadata is computed on each call by the cache's image processor; any other
            // requested type raises UnsupportedOperationException.
            return (T) this._fileCache.imageSize(this._file);

        } else if (IExifInfo.class.equals(type)) {
            return (T) this._fileCache.imageExifInfo(this._file);

        } else {
            throw new UnsupportedOperationException("as " + type);
        }
    }

    @Override
    public String toString()
    {
        return this._file.getFileName().toString();
    }
}
