/*
 * Accepts file uploads into the file cache and serves back each cached entry's thumbnail.
 * serviceCall checks the method against the address: a collection address allows only POST, and an
 * item address allows only GET or HEAD with a UUID base name. POST goes to processUpload, which
 * stores the first suitable file part and answers with a Location that carries the new entry's
 * UUID. Item reads use that UUID to fetch the entry, set Last-Modified and answer 304 when the
 * client's copy is current.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.api.io.IFileCache;
import fr.alnetix.com.sofime.reloc.api.io.IFileSource;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IFormPart;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;

public final class FileDrop extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/drop/";

    public static final String ROUTE_ID = "drop";

    public FileDrop(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        final IAddress address = call.getAddress();

        // An address with isCollection true takes uploads only, and any other address is
        // read-only; when allowMethods refuses, nothing more is written here.
        if (address.isCollection()) {
            if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_POST)) {
                return;
            }
        } else {
            if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_HEAD)) {
                return;
            }

            // The base name is matched against the UUID pattern before UUID.fromString runs, so a
            // malformed name such as "abc" gets a 404 instead of an exception.
            if (!CommonIO.UUID_STRING_PATTERN.matcher(address.getFileBaseName()).matches()) {
                call.sendError(404);
                return;
            }
        }

        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();

        // POST can only have passed the collection branch, so an upload never reaches the cache
        // lookup below.
        if (call.isPost()) {
            processUpload(call);
            return;
        }

        final UUID cacheId = UUID.fromString(address.getFileBaseName());
        final IFileCache.IEntry entry = activator.getFileCache().fetch(cacheId);

        if (entry == null) {
            call.sendError(404);
            return;
        }

        final long lastModified = getLastModified(call, entry.getLastModified());
        call.setLastModified(lastModified);
        mustRevalidate(call, 30);

        final long ifModifiedSince = call.getIfModifiedSince();

        // A client copy stamped at or after the entry's time gets a bodiless 304; for example,
        // lastModified 5000 and If-Modified-Since 5000 gives 304.
        if (ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        final IFileSource thumb = entry.getThumb();

        // An entry can exist without a thumbnail, and that case is answered like a missing entry.
        if (thumb == null) {
            log.debug("Cache entry {} has no thumbnail image.", cacheId);
            call.sendError(404);
            return;
        }

        call.setContentType(call.createContentType(thumb.getType(), null));

        // HEAD gets the same headers as GET, including the content type, but no body.
        if (call.isHead()) {
            call.close();
            return;
        }

        call.sendData(thumb.get());
    }

    private void processUpload(final IHttpServiceCall call) throws IOException {

        if (!call.isFileUpload()) {
            call.sendError(400);
            return;
        }

        final WebActivator activator = getActivator();
        final IFileCache fileCache = activator.getFileCache();
        final Logger log = activator.getHttpLogger();

        // limit is configured in MiB
        call.getFileUploadConstraints().setFileUploadSizeLimit(
                activator.getDefaultFileUploadSizeLimitMib() * 1048576);

        // This stays null unless a part is stored, which turns into the 400 below.
        UUID entryId = null;

        for (final IFormPart part : call.listFileUploadItems()) {

            if (part.isFormField()) {
                continue;
            }

            final IImageProcessor.ThumbFormat thumbFormat;

            try {
                // The field name must be exactly a ThumbFormat constant name; valueOf throws
                // IllegalArgumentException for any other name, so that part is logged and skipped.
                thumbFormat = IImageProcessor.ThumbFormat.valueOf(part.getFieldName());

            } catch (IllegalArgumentException e) {
                log.warn("unexpected upload field name: {}", part.getFieldName());
                continue;
            }

            try {
                entryId = fileCache.store(part, thumbFormat);

            } catch (IOException | RuntimeException e) {
                call.sendError(500);
                log.error("Failed to store uploaded file: {}: {}", part.getFieldName(), part.getFileName(), e);
                return;
            }

            // Only the first successfully stored file counts; any parts after it are ignored.
            break;
        }

        if (entryId == null) {
            call.sendError(400);
            return;
        }

        call.setHttpStatusCode(204);
        // The Location is the route plus the entry UUID, for example "/api/drop/" followed by the
        // UUID, which is the item address that serviceCall reads back.
        call.setHeader("Location", call.createUri(ROUTE_URI + entryId).toString());
        call.close();
    }
}
