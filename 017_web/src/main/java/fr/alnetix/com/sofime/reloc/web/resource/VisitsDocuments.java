/*
 * Serves the HTTP API for documents attached to visits: listing a visit's documents, reading one
 * document's metadata, downloading its file or thumbnail, updating its name and remarks, uploading
 * content, and deleting it. serviceCall picks a private handler from the number of path items, the
 * resource name and the HTTP method. Each handler gets the visit document service from the
 * activator and resolves the authenticated ticket and user. Each handler answers authorization
 * failures with 403 and logged fetch or store failures with 500. The read handlers set
 * Last-Modified and answer 304 when the client's If-Modified-Since is not earlier. Uploads take
 * their bytes from a file cache entry named in the request body and remove that entry once it is
 * stored.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocument;
import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocumentService;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.api.io.IFileCache;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.filter.CacheImmutableFilter;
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

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * The route URI is handed to the superclass, and every request under it reaches serviceCall.
 */
public final class VisitsDocuments extends AbstractResource implements IAddressableService {

  /**
   * The trailing wildcard lets deeper paths reach serviceCall, which tells them apart by how many
   * path items they have.
   */
  public static final String ROUTE_URI = "/api/docs/visits/*";

  public static final String ROUTE_ID = "visitsDocuments";

  /**
   * Computed once from the filter's helper for a one-day immutable lifetime; setCacheControlHeader
   * sends it only when the request carries an mtime parameter.
   */
  private static final String IMMUTABLE_HEADER_VALUE = CacheImmutableFilter
      .createImmutableHeaderValue(TimeUnit.DAYS, 1);

  /**
   * A read-only list of nine lower-case extensions; the unmodifiable wrapper makes any add or
   * remove throw.
   */
  static final List<String> DOCUMENT_EXTENSIONS = Collections
      .unmodifiableList(Arrays.asList("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "jpeg", "jpg"));

  public VisitsDocuments(WebActivator activator) {
    super(activator, ROUTE_URI);
  }

  @Override
  public void serviceCall(IHttpServiceCall call) throws IOException {
    IAddress address = call.getAddress();
    List<String> pathItems = address.getPathItems();
    int pathItemCount = pathItems.size();
    this.getActivator();
    ITicket ticket = this.getAuthenticatedTicket(call);
    Integer id = null;

    int refVisit;
    try {
      // The last path item must parse as an integer for every path length, before any dispatch.
      // NumberFormatException is a subclass of IllegalArgumentException, so for example
      // ".../visits/abc" is answered with 405 here.
      refVisit = Integer.parseInt(address.getPathItems().get(pathItemCount - 1));
    } catch (IllegalArgumentException noHttpCall) {
      call.sendError(405);
      return;
    }
    // A path whose item count is neither 4 nor 5 matches no case, and this method writes no
    // response for it.
    switch (pathItemCount) {
      case 4:
        if (address.isCollection()) {
          if (call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET })) {
            // sendData runs only when allowMethods accepts the request's method as HEAD or GET.
            this.sendData(call, refVisit);
          }
        } else {
          if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET,
              IHttpServiceCall.HTTP_METHOD_POST, IHttpServiceCall.HTTP_METHOD_PUT })) {
            break;
          }
          try {
            // The file name is the document id. Zero has a meaning for PUT, where it adds a new
            // document instead of replacing one.
            id = Integer.parseInt(address.getFileName());
          } catch (IllegalArgumentException noHttpCall) {
            call.sendError(405);
            break;
          }
          // PUT stores new content, POST changes name and remarks, and the remaining allowed
          // methods (HEAD and GET) return the document's metadata.
          if (call.isPut()) {
            this.putFile(call, ticket, id, refVisit);
          } else if (call.isPost()) {
            this.postInfo(call, ticket, id, refVisit);
          } else {
            this.sendLibraryItem(call, id, refVisit);
          }
        }
        break;
      case 5:
        try {
          // The id is read from the last path item. If parsing fails, id stays null and control
          // reaches the error answer below.
          id = Integer.parseInt(address.getPathItems().get(pathItemCount - 1));
        } catch (IllegalArgumentException noHttpCall) {
          // id stays null and the request is answered below
        }
        if (id != null) {
          String resourceId = address.getFileName();
          switch (resourceId) {
            case "delete":
              if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_DELETE })) {
                return;
              }
              this.deleteDocument(call, id);
              return;
            default:
              if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET })) {
                return;
              }
              if (IImageProcessor.ImageFormat.thumb.name().equals(resourceId)) {
                this.sendThumb(call, id);
                return;
              }
              if (IImageProcessor.ImageFormat.original.name().equals(resourceId) || "print".equals(resourceId)) {
                this.sendDocument(call, id, "print".equals(resourceId));
                return;
              }
          }
        }
        // This is reached for a null id or an unrecognised resource name. For example, GET
        // ".../big" gets 404, while a POST whose id did not parse gets 409.
        if (call.isHead() || call.isGet()) {
          call.sendError(404);
        } else {
          call.sendError(409);
        }
        break;
    }
  }

  /**
   * Deletes through the service with a ticket taken from the call. Only the failure paths write a
   * status here (403 or 500).
   */
  private void deleteDocument(IHttpServiceCall call, Integer id) throws IOException {
    WebActivator activator = this.getActivator();
    Logger log = activator.getHttpLogger();
    ITicket ticket = this.getAuthenticatedTicket(call);

    IVisitDocumentService documentsService = activator.getVisitDocumentService();
    try {
      documentsService.delete(ticket,id);

    } catch (AuthzException auth) {
      call.sendError(403);
    } catch (ItemStoreException | RuntimeException err) {
      log.error("[{}] Failed to delete document.", ticket.getAuthenticatedUser().getPrincipal(), err);
      call.sendError(500);
    }
  }
  
  /**
   * Builds the JSON list for one visit. The timestamps of both documents and document types feed
   * getLastModified, so a change to either invalidates a client's cached copy.
   */
  private void sendData(IHttpServiceCall call, int refVisit ) throws IOException {
    WebActivator activator = this.getActivator();
    Logger log = activator.getHttpLogger();
    IVisitDocumentService ds = activator.getVisitDocumentService();
    ITicket ticket = this.getAuthenticatedTicket(call);
    IUser user = this.getAuthenticatedUser(call);

    long lastModified = this.getLastModified(call, ds.getDocumentsLastModified(),ds.getDocumentTypeLastModified());
    call.setLastModified(lastModified);
    // Cache headers are set before the conditional check, so a 304 answer carries them too.
    mustRevalidate(call, 0);
    long ifModifiedSince = call.getIfModifiedSince();

    // An If-Modified-Since equal to or later than lastModified gives 304 with no body; for
    // example, equal values of 1000 give 304, while 999 sends the list.
    if (ifModifiedSince >= lastModified) {
      call.setHttpStatusCode(304);
      call.close();
    } else if (call.isHead()) {
      // HEAD only sets the JSON content type and never calls getDocuments, so no 403 or 500 from
      // the fetch can occur for HEAD.
      this.setJsonContentType(call);
      call.close();
    } else {
      List<IVisitDocument> list;
      try {
        list = ds.getDocuments(ticket, refVisit);
      } catch (AuthzException unauthorized) {
        call.sendError(403);
        return;
      } catch (FetchException | RuntimeException err) {
        log.error("[{}] Failed to fetch document expat data.", user.getPrincipal(), err);
        call.sendError(500);
        return;
      }
      activator.getLocaleService();
      // The response has the form {"files":[...]}; try-with-resources closes the generator even if
      // writing an item throws.
      try (JsonGenerator json = this.createJsonGenerator(call)) {
        json.writeStartObject();
        json.writeArrayFieldStart("files");
        for (IVisitDocument doc : list) {
          this.writeFileItemData(json, doc);
        }
        json.writeEndArray();
        json.writeEndObject();
      }
    }
  }

  /**
   * Writes one document as a JSON object. The uuid is freshly random on every call, so it differs
   * between responses for the same document. The nested "thumb" object carries the document file's
   * name, type and formatted size, and a null file type is written as JSON null.
   */
  private void writeFileItemData(JsonGenerator json, IVisitDocument doc) throws IOException {
    json.writeStartObject();

    json.writeNumberField("ctime", doc.getCreated());
    json.writeNumberField("mtime", doc.getLastModified());
    json.writeNumberField("id", doc.getId());
    json.writeStringField("uuid", UUID.randomUUID().toString());
    json.writeStringField("name", doc.getName());
    json.writeStringField("remarks", doc.getRemarks());
    json.writeNumberField("ref_visit", doc.getVisitId());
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
   * Returns one document's metadata as a bare object, with no "files" wrapper. Only the documents'
   * timestamp feeds Last-Modified here.
   */
  private void sendLibraryItem(IHttpServiceCall call, int id, int refVisit) throws IOException {

    WebActivator activator = this.getActivator();
    Logger log = activator.getHttpLogger();
    IVisitDocumentService ds = activator.getVisitDocumentService();
    ITicket ticket = this.getAuthenticatedTicket(call);
    IUser user = this.getAuthenticatedUser(call);

    long lastModified = this.getLastModified(call, ds.getDocumentsLastModified());
    call.setLastModified(lastModified);
    mustRevalidate(call, 0);
    long ifModifiedSince = call.getIfModifiedSince();

    if (ifModifiedSince >= lastModified) {
      call.setHttpStatusCode(304);
      call.close();
    } else if (call.isHead()) {
      this.setJsonContentType(call);
      call.close();
    } else {
      IVisitDocument document;
      try {
        document = ds.getDocument(ticket, id);
      } catch (AuthzException unauthorized) {
        call.sendError(403);
        return;
      } catch (FetchException | RuntimeException err) {
        log.error("[{}] Failed to fetch document expat data.", user.getPrincipal(), err);
        call.sendError(500);
        return;
      }
      // A null result from the service is answered with 404, which keeps a missing id distinct
      // from a forbidden one (403).
      if (document == null) {
        call.sendError(404);
        return;
      }
      try (JsonGenerator json = this.createJsonGenerator(call)) {
        this.writeFileItemData(json, document);
      }
    }
  }

  /**
   * The document is fetched before the conditional check, because both its content type and its
   * Last-Modified come from the document itself. So even a 304 answer costs one lookup.
   */
  private void sendDocument(IHttpServiceCall call, Integer id, boolean print) throws IOException {
    WebActivator activator = this.getActivator();
    Logger log = activator.getHttpLogger();
    IVisitDocumentService ds = activator.getVisitDocumentService();
    ITicket ticket = this.getAuthenticatedTicket(call);
    IUser user = this.getAuthenticatedUser(call);

    IVisitDocument document;
    try {
      document = ds.getDocument(ticket, id);
    } catch (AuthzException unauthorized) {
      call.sendError(403);
      return;
    } catch (FetchException | RuntimeException err) {
      log.error("[{}] Failed to fetch document", user.getPrincipal(), err);
      call.sendError(500);
      return;
    }

    if (document == null) {
      call.sendError(404);
      return;
    }
    IContentType contentType = call.createContentType(document.getFileType(), null);
    call.setContentType(contentType);

    long lastModified = this.getLastModified(call, document.getLastModified());
    call.setLastModified(lastModified);

    // Uses the immutable header when the URL has an mtime parameter, and a one-day must-revalidate
    // otherwise.
    setCacheControlHeader(this, call);

    long ifModifiedSince = call.getIfModifiedSince();
    if (ifModifiedSince >= lastModified) {
      call.setHttpStatusCode(304);
      call.close();
    } else if (call.isHead()) {
      call.close();
    } else {
      // "print" asks for inline display, while "original" sends the file as an attachment. The
      // file name goes into the response stream setup.
      if (print) {
        call.setDispositionType(DispositionType.inline);
      } else {
        call.setDispositionType(DispositionType.attachment);
      }
      try (OutputStream stream = call.getResponseStream(document.getFileName(), contentType)) {            
        document.writeDocumentTo(stream);
      }
    }

  }

  /**
   * Streams a document's thumbnail, using the thumbnail's own content type. A document without a
   * thumbnail is answered with 404, just like a missing document.
   */
  private void sendThumb(IHttpServiceCall call, Integer id) throws IOException {

    WebActivator activator = this.getActivator();
    Logger log = activator.getHttpLogger();
    IVisitDocumentService ds = activator.getVisitDocumentService();
    ITicket ticket = this.getAuthenticatedTicket(call);
    IUser user = this.getAuthenticatedUser(call);

    IVisitDocument document;
    try {
      document = ds.getDocument(ticket, id);
    } catch (AuthzException unauthorized) {
      call.sendError(403);
      return;
    } catch (FetchException | RuntimeException err) {
      log.error("[{}] Failed to fetch document", user.getPrincipal(), err);
      call.sendError(500);
      return;
    }

    if (document == null || !document.hasThumb()) {
      call.sendError(404);
      return;
    }
    IContentType contentType = call.createContentType(document.getThumbType(), null);
    call.setContentType(contentType);

    long lastModified = this.getLastModified(call, document.getLastModified());
    call.setLastModified(lastModified);

    setCacheControlHeader(this, call);

    long ifModifiedSince = call.getIfModifiedSince();
    if (ifModifiedSince >= lastModified) {
      call.setHttpStatusCode(304);
      call.close();
    } else if (call.isHead()) {
      call.close();
    } else {
      try (OutputStream stream = call.getResponseStream()) {
        document.writeThumbTo(stream);
      }
    }
  }

  /**
   * Reads a JSON body in which "file_name" must be a JSON string, while "remarks" is optional and
   * passed as null when it is absent or not text. Without a textual file_name nothing is stored
   * and the answer is 400. Success gives 205 with no body.
   */
  private void postInfo(IHttpServiceCall call, ITicket pass, Integer id, int refVisit) throws IOException {
    WebActivator activator = this.getActivator();
    Logger log = activator.getHttpLogger();
    IVisitDocumentService ds = activator.getVisitDocumentService();
    ITicket ticket = this.getAuthenticatedTicket(call);
    IUser user = this.getAuthenticatedUser(call);
    boolean updated = false;

    JsonNode json = createJsonObjectModel(call);
    JsonNode ndFileName =json.get("file_name");
    JsonNode ndRemarks = json.get("remarks");
    String filename = ((ndFileName != null) && (ndFileName.isTextual())) ? ndFileName.asText() : null;
    String remarks = ((ndRemarks != null) && (ndRemarks.isTextual())) ? ndRemarks.asText() : null;
    if (filename != null) {
      try {
        ds.updateDocument(ticket, id, refVisit, filename, remarks);
        updated = true;
        log.info("[{}] Updated expat document {{}}", user.getPrincipal(),id);

      } catch (ItemStoreException | RuntimeException err) {
        log.error("[{}] Failed to store expat document {{}}", user.getPrincipal(), id, err);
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
   * Adds or replaces a document's content from a file cache entry. The JSON body names the entry
   * in "cache_id" and may carry "file_name" and "remarks", which are null unless they are strings.
   */
  private void putFile(IHttpServiceCall call, ITicket pass, Integer id, Integer refVisit) throws IOException {
    WebActivator activator = this.getActivator();
    Logger log = activator.getHttpLogger();
    IVisitDocumentService ds = activator.getVisitDocumentService();
    ITicket ticket = this.getAuthenticatedTicket(call);
    IUser user = this.getAuthenticatedUser(call);   
    IFileCache fileCache = activator.getFileCache();

    JsonNode json = createJsonObjectModel(call);
    JsonNode ndFileName =json.get("file_name");
    JsonNode ndRemarks = json.get("remarks");
    JsonNode ndCacheId = json.get("cache_id");
    String cacheIdStr = ((ndCacheId != null) && (ndCacheId.isTextual())) ? ndCacheId.asText() : null;
    // The upload must already be in the file cache, referenced by a textual cache_id. A missing id,
    // one that is not a UUID or an unknown cache entry gives 409.
    if (cacheIdStr == null || !CommonIO.UUID_STRING_PATTERN.matcher(cacheIdStr).matches()) {
      call.sendError(409);
      return;
    }
    // fromString cannot fail here, because the string has already matched the UUID pattern.
    UUID cacheId = UUID.fromString(cacheIdStr);

    IFileCache.IEntry drop = fileCache.fetch(cacheId);
    if (drop == null) {
      call.sendError(409);
      return;
    }
    String filename = ((ndFileName != null) && (ndFileName.isTextual())) ? ndFileName.asText() : null;
    String remarks = ((ndRemarks != null) && (ndRemarks.isTextual())) ? ndRemarks.asText() : null;

    try {
      // An id of 0 creates a document: PUT ".../0" adds a new one, while PUT ".../17" replaces
      // document 17.
      if (id == null || id == 0) {
        ds.addDocument(ticket, user, refVisit, filename, remarks,
            drop.getData(), drop.getHash(), drop.getThumb());
        log.info("[{}] Added expat document {{}}", user.getPrincipal(), "new id");

      } else {
        ds.replaceDocument(ticket, id, refVisit, filename, remarks,
            drop.getData(), drop.getHash(), drop.getThumb());
        log.info("[{}] Replaced expat document {{}}.", user.getPrincipal(), id);

      }
      // Removal happens only after the store call returns, so when storing throws, the cache entry
      // is left in place.
      fileCache.remove(cacheId);
    } catch (ItemStoreException | RuntimeException err) {
      log.error("[{}] Failed to store expat document {{}}", user.getPrincipal(), id, err);
      call.sendError(500);
      return;
    }
    call.setHttpStatusCode(205);
    call.close();
  }

  /**
   * Any value of the "mtime" query parameter, even an empty one, selects the immutable header.
   * Without the parameter, clients must revalidate after one day.
   */
  static void setCacheControlHeader(AbstractResource resource, IHttpServiceCall call) throws IOException {
    String mtime = call.getParameter("mtime");
    if (mtime != null) {
      call.setHeader("Cache-Control", IMMUTABLE_HEADER_VALUE);
    } else {
      AbstractResource.mustRevalidate(call, 1, TimeUnit.DAYS);
    }
  }

}
