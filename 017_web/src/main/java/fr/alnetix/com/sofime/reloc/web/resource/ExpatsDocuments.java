/*
 * Serves an expatriate's documents over HTTP: listing them with their document types as JSON,
 * sending one item's metadata, streaming the original file or its thumbnail, deleting it, updating
 * its fields, and storing a file that was uploaded into the file cache earlier. serviceCall parses
 * the expatriate id, optional filter, document id and action out of the context address with one
 * regular expression, then dispatches to exactly one private handler. Each handler looks up the
 * authenticated ticket and user and the document service through the activator, and maps
 * AuthzException to 403 and store or fetch failures to a logged 500. Read handlers set
 * Last-Modified before the conditional check, answer 304 when If-Modified-Since is not older, and
 * end HEAD requests before any body is written.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocument;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.io.IFileCache;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.filter.CacheImmutableFilter;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.DispositionType;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IContentType;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Main REST entry point for expatriate documents.
 */
public final class ExpatsDocuments extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/docs/expats/*";

    public static final String ROUTE_ID = "expatsDocuments";

    /**
     * An expatriate id followed by a slash is required. Filter, document id and action are each
     * optional, and their lazy "??" quantifiers leave them unset unless needed for a full match.
     * Example: "/api/docs/expats/12/34/print" gives expat 12, no filter, docId 34 and action
     * print, while "/api/docs/expats/12/is_relo" gives expat 12 and filter is_relo. Both numeric
     * groups are capped at nine digits, so Integer.parseInt cannot overflow on them.
     */
    private static final Pattern ROUTE_PATTERN = Pattern.compile(
            "^" + ROUTE_URI
            + "(?<expat>[0-9]{1,9})/(?<filter>(?:is_relo|is_personal|all))??/??(?<docId>[0-9]{1,9})??/??(?<action>(?:print|delete|original|thumb))??$");

    /**
     * Path actions: the four route keywords, plus NONE when the path names none.
     */
    private static enum Action {
        PRINT,
        DELETE,
        ORIGINAL,
        THUMB,
        NONE;
        /**
         * Maps the regex "action" group to a constant. A null group gives NONE. Any other input is
         * one of the four words the pattern allows, so the upper-cased valueOf finds a constant.
         */
        public static Action parse(String action) {
            if (action == null) {
                return NONE;
            }
            return valueOf(action.toUpperCase());
        }
    }

    private static enum Filter {
        IS_RELO,
        IS_PERSONAL,
        ALL;
        /**
         * A null group means no filter was given and selects ALL. Otherwise the pattern has
         * already limited the text to is_relo, is_personal or all, which upper-case to the
         * constant names.
         */
        public static Filter parse(String filter) {
            if (filter == null) {
                return ALL;
            }
            return valueOf(filter.toUpperCase());
        }
    }

    /**
     * Cache-Control value with a one-day lifetime, built once by CacheImmutableFilter.
     * setCacheControlHeader sends it only when the request carries an "mtime" parameter.
     */
    private static final String IMMUTABLE_HEADER_VALUE
    = CacheImmutableFilter.createImmutableHeaderValue(TimeUnit.DAYS, 1);

    /**
     * Lower-case file extensions exposed to the package as an unmodifiable list, so callers cannot
     * alter the shared instance.
     */
    static final List<String> DOCUMENT_EXTENSIONS = Collections.unmodifiableList(
            Arrays.asList("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "jpeg", "jpg"));

    public ExpatsDocuments(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        final IAddress address = call.getAddress();
        final List<String> pathItems = address.getPathItems();
        final int pathLength = pathItems.size();

        final WebActivator activator = getActivator();

        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = ticket.getAuthenticatedUser();
        // These stay null or -1 when the context address does not match ROUTE_PATTERN, which leads
        // to the expatId fallback below.
        Action action = null;
        Filter filter = null;
        int expatId = -1;
        int docId = -1;

        final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
        if (m.matches()) {
            // The groups are parsed in this order because an absent docId group makes
            // parseInt(null) throw a NumberFormatException. That exception is swallowed here, so
            // docId stays -1, while action, filter and expatId have already been assigned.
            try {
                action = Action.parse(m.group("action"));
                filter = Filter.parse(m.group("filter"));
                expatId = Integer.parseInt(m.group("expat"), 10);
                docId = Integer.parseInt(m.group("docId"), 10);
            } catch (final RuntimeException e) {
            }
        }

        // When the path gives no usable expatriate id (no match, or a value such as 0), an
        // authenticated expatriate defaults to their own id. Any other user then gets 404.
        if (expatId < 1 && user instanceof IExpatriate) {
            expatId = ((IExpatriate)user).getId();
        }
        if (expatId < 1) {
            call.sendError(404);
            return;
        }

        if (!call.allowMethods(
                IHttpServiceCall.HTTP_METHOD_HEAD,
                IHttpServiceCall.HTTP_METHOD_GET,
                IHttpServiceCall.HTTP_METHOD_POST,
                IHttpServiceCall.HTTP_METHOD_PUT,
                IHttpServiceCall.HTTP_METHOD_DELETE)) {
            // When allowMethods refuses the method, HEAD and GET are answered with 404 and every
            // other method with 409.
            if (call.isHead() || call.isGet()) {
                call.sendError(404);
            } else {
                call.sendError(409);
            }
            return;
        }
        if (action == Action.ORIGINAL) {
            sendDocument(call, docId, false);
        } else if (action == Action.THUMB) {
            sendThumb(call, docId);
        } else if (action == Action.PRINT) {
            sendDocument(call, docId, true);
        } else if (action == Action.DELETE) {
            deleteDocument(call, docId);
        } else if (docId > -1) {
            if (call.isPut()) {
                putFile(call, ticket, docId);
            } else if (call.isPost()) {
                postInfo(call, ticket, docId);
            } else {
                sendLibraryItem(call, docId);
            }
        } else {
            // IS_RELO asks the service for relocation documents only, IS_PERSONAL for personal
            // ones only, and ALL (also the default for a missing filter) sets both flags.
            if (filter == Filter.IS_RELO) {
                sendLibraryData(call, expatId, true, false);
            } else if (filter == Filter.IS_PERSONAL) {
                sendLibraryData(call, expatId, false, true);
            } else {
                sendLibraryData(call, expatId, true, true);
            }
        }
    }

    /**
     * The service checks authorization itself, and its AuthzException becomes 403. On success this
     * method sets no status and writes no body.
     */
    private void deleteDocument(final IHttpServiceCall call, final Integer id) throws IOException {
        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final ITicket ticket = getAuthenticatedTicket(call);

        final IExpatDocumentService documentsService = activator.getExpatDocumentService();
        try {
            documentsService.delete(ticket, id);
        } catch (final AuthzException e) {
            call.sendError(403);
        } catch (ItemStoreException | RuntimeException e) {
            log.error("[{}] Failed to delete document.", ticket.getAuthenticatedUser().getPrincipal(), e);
            call.sendError(500);
        }
    }

    /**
     * Writes one JSON object holding a "document_type" array with every type from
     * listDocumentTypes(null) and a "files" array with the expatriate's documents that the two
     * flags select.
     */
    private void sendLibraryData(final IHttpServiceCall call, final int expatId, final boolean isReloDoc,
            final boolean isPersonalDoc) throws IOException {
        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IExpatDocumentService ds = activator.getExpatDocumentService();

        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        // Documents, document types and the user each contribute a timestamp to the Last-Modified
        // value, so a change to any of them changes the value compared against If-Modified-Since.
        final long lastModified = getLastModified(call, ds.getDocumentsLastModified(),
                ds.getDocumentTypeLastModified(), user.getLastModified());
        call.setLastModified(lastModified);
        // The validation headers and the 304 check come before the fetch, so an unchanged listing
        // is answered without querying the documents.
        mustRevalidate(call, 0);

        long ifModifiedSince;
        if ( (ifModifiedSince = call.getIfModifiedSince()) >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }
        // HEAD gets the same headers plus the JSON content type, but no body and no service call.
        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        final List<IExpatDocument> list;
        try {
            list = ds.getExpatDocumentsVisibleForExpat(ticket, expatId, isReloDoc, isPersonalDoc);
        } catch (final AuthzException e) {
            call.sendError(403);
            return;
        } catch (FetchException | RuntimeException e) {
            log.error("[{}] Failed to fetch document expat relodata.", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }

        final ILocaleService ls = activator.getLocaleService();
        // try-with-resources closes the generator even when writing fails part way through the
        // output.
        try (JsonGenerator json = createJsonGenerator(call)) {
            json.writeStartObject();
            json.writeArrayFieldStart("document_type");
            for (final IDocumentType group : ds.listDocumentTypes(null)) {
                json.writeStartObject();
                addDocumentTypeFields(user, ls, json, group);
                json.writeEndObject();
            }
            json.writeEndArray();

            json.writeArrayFieldStart("files");
            for (final IExpatDocument doc : list) {
                writeFileItemData(user, ls, json, doc);
            }
            json.writeEndArray();
            json.writeEndObject();
        }
    }

    /**
     * Writes the type's fields into a JSON object the caller has already opened and will close;
     * the caller also chooses whether that object sits in an array or under a field name. The
     * "name" is the text the locale service gives for this user. Being public and static, it can
     * be reused outside this class.
     */
    public static void addDocumentTypeFields(final IUser user, final ILocaleService ls, final JsonGenerator json,
            final IDocumentType group) throws IOException {
        json.writeNumberField("ctime", group.getCreated());
        json.writeNumberField("mtime", group.getLastModified());
        json.writeBooleanField("archived", group.isArchived());
        json.writeNumberField("id", group.getId());
        json.writeStringField("name", ls.getText(user, group));
        json.writeNumberField("displayOrder", group.getDisplayOrder());
        json.writeBooleanField("default", group.isDefault());
        json.writeBooleanField("isReloDoc", group.isReloDoc());
        json.writeBooleanField("isPersonalDoc", group.isPersonalDoc());
        json.writeBooleanField("isAdmin", group.isAdmin());
        json.writeBooleanField("isMoving", group.isMoving());
        json.writeBooleanField("isInvoice", group.isInvoice());
        json.writeBooleanField("isImmigration", group.isImmigration());
        json.writeBooleanField("isHousing", group.isHousing());
        json.writeBooleanField("isHealth", group.isHealth());
        json.writeBooleanField("hrVisible", group.getVisibilityHr());
        json.writeBooleanField("expatVisible", group.getVisibilityExpat());
        json.writeBooleanField("isRequiredHr", group.getRequiredHr());
    }

    /**
     * Unlike addDocumentTypeFields, this opens and closes its own object, so callers invoke it
     * directly inside an array or as the whole response.
     */
    private void writeFileItemData(final IUser user, final ILocaleService ls, final JsonGenerator json,
            final IExpatDocument doc) throws IOException {
        json.writeStartObject();
        json.writeNumberField("ctime", doc.getCreated());
        json.writeNumberField("mtime", doc.getLastModified());
        json.writeNumberField("id", doc.getId());
        // A new random UUID is generated on every call, so the same document carries a different
        // "uuid" in each response.
        json.writeStringField("uuid", UUID.randomUUID().toString());
        json.writeStringField("name", doc.getName());
        json.writeStringField("remarks", doc.getRemarks());
        json.writeNumberField("ref_type", doc.getTypeId());
        // The document's type is nested as a full object under "type", alongside its id in
        // "ref_type".
        json.writeObjectFieldStart("type");
        addDocumentTypeFields(user, ls, json, doc.getDocumentType());
        json.writeEndObject();
        json.writeNumberField("ref_expat", doc.getExpatId());
        json.writeBooleanField("required", doc.isRequired());
        json.writeBooleanField("has_thumb", doc.hasThumb());
        json.writeBooleanField("has_file", doc.hasFile());
        // The object named "thumb" carries the stored file's name, its type as a string (null when
        // there is no type) and its size formatted by CommonIO.formatBytes.
        json.writeObjectFieldStart("thumb");
        json.writeStringField("name", doc.getFileName());
        json.writeStringField("type", doc.getFileType() != null ? doc.getFileType().toString() : null);
        json.writeStringField("size_s", CommonIO.formatBytes(doc.getFileSize()));
        json.writeEndObject();
        json.writeEndObject();
    }

    /**
     * Only the documents timestamp feeds Last-Modified here, and the conditional check runs before
     * the document is fetched. A null result from the service becomes 404.
     */
    private void sendLibraryItem(IHttpServiceCall call, final int id) throws IOException {
        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IExpatDocumentService ds = activator.getExpatDocumentService();

        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        final long lastModified = getLastModified(call, ds.getDocumentsLastModified());
        call.setLastModified(lastModified);
        mustRevalidate(call, 0);

        long ifModifiedSince;
        if ( (ifModifiedSince = call.getIfModifiedSince()) >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }
        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        final IExpatDocument document;
        try {
            document = ds.getExpatDocument(ticket, id);
        } catch (final AuthzException e) {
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
            writeFileItemData(user, activator.getLocaleService(), json, document);
        }
    }

    /**
     * Sends the stored file. The document is fetched before any header is set, so a denied or
     * missing document never gets cache headers. The content type comes from the document's file
     * type, and print selects inline display instead of a download.
     */
    private void sendDocument(final IHttpServiceCall call, final Integer id, final boolean print)
            throws IOException {
        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IExpatDocumentService ds = activator.getExpatDocumentService();

        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        final IExpatDocument document;
        try {
            document = ds.getExpatDocument(ticket, id);
        } catch (final AuthzException e) {
            call.sendError(403);
            return;
        } catch (final FetchException | RuntimeException e) {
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
        // With an "mtime" request parameter the response is marked immutable for a day; otherwise
        // it must be revalidated.
        setCacheControlHeader(this, call);

        long ifModifiedSince;
        if ( (ifModifiedSince = call.getIfModifiedSince()) >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        if (call.isHead()) {
            call.close();
            return;
        }

        if (print) {
            call.setDispositionType(DispositionType.inline);
        } else {
            call.setDispositionType(DispositionType.attachment);
        }

        // The file name goes with the stream together with the disposition set above.
        try (OutputStream stream = call.getResponseStream(document.getFileName(), contentType)) {
            document.writeDocumentTo(stream);
        }
    }

    /**
     * Sends the thumbnail image, typed by the thumbnail's own type rather than the file's. No file
     * name or disposition is set. A document without a thumbnail gets the same 404 as a missing
     * one.
     */
    private void sendThumb(final IHttpServiceCall call, final Integer id) throws IOException {
        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IExpatDocumentService ds = activator.getExpatDocumentService();

        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        final IExpatDocument document;
        try {
            document = ds.getExpatDocument(ticket, id);
        } catch (final AuthzException e) {
            call.sendError(403);
            return;
        } catch (final FetchException | RuntimeException e) {
            log.error("[{}] Failed to fetch document", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }
        if (document == null || !document.hasThumb()) {
            call.sendError(404);
            return;
        }

        final IContentType contentType = call.createContentType(document.getThumbType(), null);
        call.setContentType(contentType);

        final long lastModified = getLastModified(call, document.getLastModified());
        call.setLastModified(lastModified);
        setCacheControlHeader(this, call);

        long ifModifiedSince;
        if ( (ifModifiedSince = call.getIfModifiedSince()) >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        if (call.isHead()) {
            call.close();
            return;
        }
        try (OutputStream stream = call.getResponseStream()) {
            document.writeThumbTo(stream);
        }
    }

    /**
     * Updates a document's fields from a JSON body and leaves its file untouched. "file_name" must
     * be a JSON string; without it nothing is stored and the answer is 400. Success answers 205
     * with no body.
     */
    private void postInfo(final IHttpServiceCall call, final ITicket pass, final Integer id)
            throws IOException {
        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IExpatDocumentService ds = activator.getExpatDocumentService();
        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        boolean updated = false;

        final JsonNode json = createJsonObjectModel(call);
        final JsonNode ndRefExpat = json.get("ref_expat");
        final JsonNode ndRefType = json.get("ref_type");
        final JsonNode ndFileName = json.get("file_name");
        final JsonNode ndRemarks = json.get("remarks");
        final JsonNode ndRequired = json.get("required");
        // Values that are absent or not JSON integers become 0. For example, "ref_type": "3" as a
        // string is sent to the service as 0.
        final int refExpat = ndRefExpat != null && ndRefExpat.isInt() ? ndRefExpat.asInt() : 0;
        final int refType = ndRefType != null && ndRefType.isInt() ? ndRefType.asInt() : 0;
        final String filename = ndFileName != null && ndFileName.isTextual() ? ndFileName.asText() : null;
        final String remarks = ndRemarks != null && ndRemarks.isTextual() ? ndRemarks.asText() : null;
        // "required" is read through JsonIO.readBoolean and passed to the service as 1 or 0.
        final boolean required = JsonIO.readBoolean(json, "required");
        if (filename != null) {
            try {
                ds.updateExpatDocument(ticket, id, refExpat, refType, filename, remarks,
                        required ? 1 : 0);
                updated = true;
                log.info("[{}] Updated expat document {{}}", user.getPrincipal(), id);
            } catch (ItemStoreException | RuntimeException e) {
                log.error("[{}] Failed to store expat document {{}}", new Object[] {user.getPrincipal(), id, e});
                call.sendError(500);
                return;
            }
        }
        if (updated) {
            call.setHttpStatusCode(205);
            call.close();
        } else {
            call.sendError(400);
        }
    }

    /**
     * Stores an uploaded file for the document: a document id of 0 adds a new document, any other
     * id replaces the file of that document. Success answers 205 with no body.
     */
    private void putFile(final IHttpServiceCall call, final ITicket pass, final Integer id) throws IOException {
        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IExpatDocumentService ds = activator.getExpatDocumentService();
        final ITicket ticket = getAuthenticatedTicket(call);
        final IUser user = getAuthenticatedUser(call);

        IExpatUser expatUser = null;
        if (user instanceof IExpatUser) {
            expatUser = (IExpatUser)user;
        }

        final IFileCache fileCache = activator.getFileCache();

        final JsonNode json = createJsonObjectModel(call);
        final JsonNode ndRefExpat = json.get("ref_expat");
        final JsonNode ndRefType = json.get("ref_type");
        final JsonNode ndFileName = json.get("file_name");
        final JsonNode ndRemarks = json.get("remarks");
        final JsonNode ndRequired = json.get("required");
        final JsonNode ndCacheId = json.get("cache_id");
        // The file body is not part of this request. It must already be in the file cache under
        // cache_id, and the call ends with 409 when the id is absent, not a UUID or unknown to the cache.
        final String cacheIdStr = ndCacheId != null && ndCacheId.isTextual() ? ndCacheId.asText() : null;
        if (cacheIdStr == null || !CommonIO.UUID_STRING_PATTERN.matcher(cacheIdStr).matches()) {
            call.sendError(409);
            return;
        }
        final UUID cacheId = UUID.fromString(cacheIdStr);
        // The cache entry supplies the data, its hash and the thumbnail handed to the service.
        final IFileCache.IEntry drop = fileCache.fetch(cacheId);
        if (drop == null) {
            call.sendError(409);
            return;
        }
        // Unlike postInfo, these ids are read with asInt whether or not the node is an integer, so
        // the node's own conversion decides the value.
        final int refExpat = ndRefExpat != null ? ndRefExpat.asInt() : 0;
        final int refType = ndRefType != null ? ndRefType.asInt() : 0;
        final String filename = ndFileName != null && ndFileName.isTextual() ? ndFileName.asText() : null;
        final String remarks = ndRemarks != null && ndRemarks.isTextual() ? ndRemarks.asText() : null;
        final boolean required = JsonIO.readBoolean(json, "required");
        try {
            // A new document is filed under the authenticated user's own id from IExpatUser, and
            // "ref_expat" from the body is not used. Replacing an existing document passes
            // refExpat along.
            if (id == null || id.intValue() == 0) {
                ds.addExpatDocument(ticket, expatUser.getId(), refType, filename, remarks, drop.getData(), drop.getHash(), drop.getThumb(), required ? 1 : 0);
                log.info("[{}] Added expat document {{}}", user.getPrincipal(), "new id");
            } else {
                ds.replaceExpatDocument(ticket, id, refExpat, refType, filename, remarks, drop.getData(), drop.getHash(), drop.getThumb(), required ? 1 : 0);
                log.info("[{}] Replaced expat document {{}}.", user.getPrincipal(), id);
            }
            // The cache entry is removed only after the service has stored the file. When storing
            // fails, the entry stays and the same cache_id can be sent again.
            fileCache.remove(cacheId);
        } catch (ItemStoreException | RuntimeException e) {
            log.error("[{}] Failed to store expat document {{}}", new Object[] {user.getPrincipal(), id, e});
            call.sendError(500);
            return;
        }
        call.setHttpStatusCode(205);
        call.close();
    }

    /**
     * Shared with the package, so other resources can reuse the same caching rule for binary
     * content. A request carrying "mtime" names a fixed version, so the immutable value applies;
     * without it the response must be revalidated.
     */
    static void setCacheControlHeader(final AbstractResource resource, final IHttpServiceCall call)
            throws IOException {
        if (call.getParameter("mtime") != null) {
            call.setHeader("Cache-Control", IMMUTABLE_HEADER_VALUE);
        } else {
            mustRevalidate(call, 0, TimeUnit.DAYS);
        }
    }
}
