/*
 * Serves the generic document library as JSON, along with each document's file and thumbnail.
 * serviceCall dispatches on the number of path items. Three items means either the full listing or
 * one document's JSON by numeric id. Four items means either a listing filtered to "after" or
 * "guides", or a per-document resource named thumb, original or print. Each sender fetches through
 * the generic document service with the caller's ticket, maps AuthzException to 403 and fetch or
 * runtime failures to 500, sets Last-Modified and answers 304 when the client's copy is current.
 * The file and thumbnail senders set Cache-Control through setCacheControlHeader.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocument;
import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocumentService;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.filter.CacheImmutableFilter;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.DispositionType;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IContentType;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class GenericsDocuments extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/docs/generic/*";

    public static final String ROUTE_ID = "genericsDocuments";

    /**
     * The immutable Cache-Control value is built once for a one-day duration and reused by
     * setCacheControlHeader on every request that carries an mtime parameter.
     */
    private static final String IMMUTABLE_HEADER_VALUE = CacheImmutableFilter.createImmutableHeaderValue(TimeUnit.DAYS,
            1);

    public GenericsDocuments(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        final IAddress address = call.getAddress();
        final List<String> pathItems = address.getPathItems();
        final int pathItemCount = pathItems.size();

        getActivator();
        getAuthenticatedTicket(call);

        Integer id = null;

        // Going by how the items are read below, path items exclude the file name:
        // "/api/docs/generic/" has three items, "/api/docs/generic/12" has three plus the file
        // name "12", and "/api/docs/generic/12/thumb" has four plus the file name "thumb".
        switch (pathItemCount) {

        case 3:
            if (address.isCollection()) {
                if (call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
                    // An unfiltered listing passes both flags as true, so documents of both kinds
                    // are included.
                    sendLibraryData(call, true, true);
                }
                return;
            }

            if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET,
                    IHttpServiceCall.HTTP_METHOD_POST, IHttpServiceCall.HTTP_METHOD_PUT)) {
                return;
            }

            try {
                // A non-numeric name such as "x1" makes parseInt throw NumberFormatException,
                // which is a subclass of IllegalArgumentException, so the request gets 404.
                id = Integer.parseInt(address.getFileName());

            } catch (IllegalArgumentException e) {
                call.sendError(404);
                return;
            }

            sendLibraryItem(call, id);
            return;

        case 4:
            if (address.isCollection()) {
                // The last path item names the filter: "after" asks for after documents only and
                // "guides" for guides only, while any other name gets 400.
                final String collectionType = address.getPathItems().get(pathItemCount - 1);

                if (call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
                    if ("after".equals(collectionType)) {
                        sendLibraryData(call, true, false);

                    } else if ("guides".equals(collectionType)) {
                        sendLibraryData(call, false, true);

                    } else {
                        call.sendError(400);
                    }
                }
                return;
            }

            try {
                // A failed parse here is not an error yet; it leaves id null, and the request then
                // falls through to the 409 or 404 below.
                id = Integer.parseInt(address.getPathItems().get(pathItemCount - 1));

            } catch (IllegalArgumentException e) {
                // not a document id: id stays null
            }

            if (id != null) {

                final String resourceId = address.getFileName();

                switch (resourceId) {

                default:
                    if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
                        return;
                    }

                    // The file name picks the resource: thumb gives the thumbnail, while original
                    // and print both give the file, with print shown inline.
                    if (IImageProcessor.ImageFormat.thumb.name().equals(resourceId)) {
                        sendThumb(call, id);
                        return;
                    }

                    if (IImageProcessor.ImageFormat.original.name().equals(resourceId) || "print".equals(resourceId)) {

                        sendDocument(call, id, "print".equals(resourceId));
                        return;
                    }
                }
            }

            // Any four-item request not served above ends here: write methods such as POST get 409
            // and reads get 404.
            if (!call.isHead() && !call.isGet()) {
                call.sendError(409);
            } else {
                call.sendError(404);
            }
            break;

        // Path depths other than three or four get no response from this method.
        default:
            break;
        }
    }

    /**
     * Builds one JSON object holding a "document_type" array with every document type and a
     * "files" array with the documents selected by the two flags. Last-Modified takes both the
     * documents' and the types' timestamps, because the body contains both. The 304 and HEAD
     * checks run before the service is queried, so those answers never fetch documents.
     */
    private void sendLibraryData(final IHttpServiceCall call, final boolean after, final boolean guides)
            throws IOException {

        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IGenericDocumentService ds = activator.getGenericDocumentService();
        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        final long lastModified = getLastModified(call, ds.getDocumentsLastModified(),
                ds.getDocumentTypeLastModified());
        call.setLastModified(lastModified);
        mustRevalidate(call, 0);

        final long ifModifiedSince = call.getIfModifiedSince();

        if (ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        final List<IGenericDocument> list;

        try {
            list = ds.getGenericDocuments(ticket, false, after, guides);

        } catch (AuthzException e) {
            call.sendError(403);
            return;

        } catch (FetchException | RuntimeException e) {
            log.error("[{}] Failed to fetch document expat relodata.", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }

        final ILocaleService ls = activator.getLocaleService();

        try (JsonGenerator json = createJsonGenerator(call)) {

            json.writeStartObject();

            json.writeArrayFieldStart("document_type");

            // The types are listed with null whatever the after and guides flags are, so the same
            // type list accompanies every filtered file list. Each name is localized for the
            // requesting user.
            for (final IDocumentType group : ds.listDocumentTypes(null)) {

                json.writeStartObject();
                json.writeNumberField("ctime", group.getCreated());
                json.writeNumberField("mtime", group.getLastModified());
                json.writeBooleanField("archived", group.isArchived());
                json.writeNumberField("id", group.getId());
                json.writeStringField("name", ls.getText(user, group));
                json.writeNumberField("displayOrder", group.getDisplayOrder());
                json.writeEndObject();
            }
            json.writeEndArray();

            json.writeArrayFieldStart("files");

            for (final IGenericDocument doc : list) {

                writeFileItemData(json, doc);
            }

            json.writeEndArray();

            json.writeEndObject();
        }
    }

    /**
     * Writes one document as a JSON object. The "uuid" is freshly random on every call, so it
     * differs between two responses for the same document. The nested "thumb" object holds the
     * file's name, type and human-readable size, and its type is null when the document has no
     * file type.
     */
    private void writeFileItemData(final JsonGenerator json, final IGenericDocument doc) throws IOException {

        json.writeStartObject();
        json.writeNumberField("ctime", doc.getCreated());
        json.writeNumberField("mtime", doc.getLastModified());
        json.writeNumberField("id", doc.getId());
        json.writeStringField("uuid", UUID.randomUUID().toString());
        json.writeStringField("name", doc.getName());
        json.writeStringField("remarks", doc.getRemarks());
        json.writeNumberField("ref_type", doc.getTypeId());
        json.writeBooleanField("has_thumb", doc.hasThumb());
        json.writeBooleanField("has_file", doc.hasFile());

        json.writeObjectFieldStart("thumb");
        json.writeStringField("name", doc.getFileName());
        json.writeStringField("type", doc.getFileType() != null ? doc.getFileType().toString() : null);
        json.writeStringField("size_s", CommonIO.formatBytes(doc.getFileSize()));
        json.writeEndObject();

        json.writeEndObject();
    }

    /**
     * Answers one document's JSON by id. Last-Modified comes from the documents' shared timestamp,
     * so the 304 check runs before the document is fetched; a null result from the service becomes
     * 404.
     */
    private void sendLibraryItem(final IHttpServiceCall call, final int id) throws IOException {

        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IGenericDocumentService ds = activator.getGenericDocumentService();
        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        final long lastModified = getLastModified(call, ds.getDocumentsLastModified());
        call.setLastModified(lastModified);
        mustRevalidate(call, 0);

        final long ifModifiedSince = call.getIfModifiedSince();

        if (ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        final IGenericDocument document;

        try {
            document = ds.getDocument(ticket, id);

        } catch (AuthzException e) {
            call.sendError(403);
            return;

        } catch (FetchException | RuntimeException e) {
            log.error("[{}] Failed to fetch document expat relodata.", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }

        if (document == null) {
            call.sendError(404);
            return;
        }

        try (JsonGenerator json = createJsonGenerator(call)) {

            writeFileItemData(json, document);
        }
    }

    /**
     * Streams a document's file. The document is fetched before the 304 check because both the
     * content type and Last-Modified come from the document itself.
     */
    private void sendDocument(final IHttpServiceCall call, final Integer id, final boolean print) throws IOException {

        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IGenericDocumentService ds = activator.getGenericDocumentService();
        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);
        final IGenericDocument document;

        try {
            document = ds.getDocument(ticket, id);

        } catch (AuthzException e) {
            call.sendError(403);
            return;

        } catch (FetchException | RuntimeException e) {
            log.error("[{}] Failed to fetch document", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }

        if (document == null) {
            call.sendError(404);
            return;
        }

        final IContentType contentType = call.createContentType(document.getFileType(), null);
        call.setContentType(contentType);

        final long lastModified = getLastModified(call, document.getLastModified());
        call.setLastModified(lastModified);
        setCacheControlHeader(this, call);

        final long ifModifiedSince = call.getIfModifiedSince();

        if (ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        if (call.isHead()) {
            call.close();
            return;
        }

        // With print the browser is asked to show the file inline; otherwise it is offered as a
        // download under the document's file name.
        if (print) {
            call.setDispositionType(DispositionType.inline);
        } else {
            call.setDispositionType(DispositionType.attachment);
        }

        try (OutputStream out = call.getResponseStream(document.getFileName(), contentType)) {

            document.writeDocumentTo(out);
        }
    }

    /**
     * Streams a document's thumbnail in the same order as sendDocument, but it uses the
     * thumbnail's type and sends no file name or disposition.
     */
    private void sendThumb(final IHttpServiceCall call, final Integer id) throws IOException {

        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IGenericDocumentService ds = activator.getGenericDocumentService();
        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        final IGenericDocument document;

        try {
            document = ds.getDocument(ticket, id);

        } catch (AuthzException e) {
            call.sendError(403);
            return;

        } catch (FetchException | RuntimeException e) {
            log.error("[{}] Failed to fetch document", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }

        // A document without a thumbnail is answered like a missing document.
        if (document == null || !document.hasThumb()) {
            call.sendError(404);
            return;
        }

        final IContentType contentType = call.createContentType(document.getThumbType(), null);
        call.setContentType(contentType);

        final long lastModified = getLastModified(call, document.getLastModified());
        call.setLastModified(lastModified);
        setCacheControlHeader(this, call);

        final long ifModifiedSince = call.getIfModifiedSince();

        if (ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        if (call.isHead()) {
            call.close();
            return;
        }

        try (OutputStream out = call.getResponseStream()) {

            document.writeThumbTo(out);
        }
    }

    /**
     * Static, so it is called here with this resource and the current call. A request carrying an
     * mtime parameter gets the one-day immutable Cache-Control value; any other request gets
     * mustRevalidate with zero days.
     */
    static void setCacheControlHeader(final AbstractResource resource, final IHttpServiceCall call) throws IOException {

        if (call.getParameter("mtime") != null) {
            call.setHeader("Cache-Control", IMMUTABLE_HEADER_VALUE);

        } else {
            mustRevalidate(call, 0, TimeUnit.DAYS);
        }
    }
}
