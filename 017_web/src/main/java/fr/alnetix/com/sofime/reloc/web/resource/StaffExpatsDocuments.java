/*
 * Serves a staff user's view of expatriate documents through one wildcard route. serviceCall
 * matches the context address against ROUTE_PATTERN to get staff, expat and document ids plus an
 * optional action, then hands off to one private handler for each case. Path actions (original,
 * print, thumb, delete) take precedence over the HTTP method. Otherwise PUT stores an upload, POST
 * with an id updates metadata, and the remaining requests read JSON for one document or for a
 * whole library. Every handler fetches the activator services and the ticket for the call itself,
 * and the read handlers answer conditional requests with 304 before writing any body.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocument;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public final class StaffExpatsDocuments 
extends AbstractResource
implements IAddressableService {

	/**
	 * Wildcard mount path handed to the superclass constructor; ROUTE_PATTERN repeats the same
	 * prefix, so the two must change together.
	 */
	public static final String ROUTE_URI = "/api/docs/staff/*";
	
	public static final String ROUTE_ID = "expatsStaffDocuments";
	
	/**
	 * The {staff}/{expat}/{docId}/{action} path items
	 */
	private static final Pattern ROUTE_PATTERN = Pattern.compile("^/api/docs/staff/*(?<staff>[0-9]{1,9})/(?<expat>[0-9]{1,9})/??(?<docId>[0-9]{1,9})??/??(?<action>(?:print|delete|original|thumb))??$");
	
	/**
	 * Action named by the last route segment; NONE means the route carried no action, so the HTTP
	 * method decides what happens.
	 */
	private static enum Action {
		
		PRINT,
		
		DELETE,
		
		ORIGINAL,
		
		THUMB,
		
		NONE;
		
		/**
		 * Maps null to NONE and otherwise upper-cases the segment for valueOf, which throws
		 * IllegalArgumentException on unknown names; ROUTE_PATTERN only admits print, delete,
		 * original and thumb, so values coming from serviceCall resolve.
		 */
		public static Action parse(String action) {
			if (action == null) {
				return NONE;
			} else {
				return Action.valueOf(action.toUpperCase());
			}
		}
		
	}
	
	/**
	 * Cache-Control value built once for a one-day lifetime, used by setCacheControlHeader when
	 * the request carries an mtime parameter.
	 */
	private static final String IMMUTABLE_HEADER_VALUE = CacheImmutableFilter.createImmutableHeaderValue(TimeUnit.DAYS, 1);
	
	/**
	 * Lower-case file extensions, wrapped read-only so holders of the shared list cannot change
	 * it.
	 */
	static final List<String> DOCUMENT_EXTENSIONS = Collections.unmodifiableList(Arrays.asList("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "jpeg", "jpg"));
	
	public StaffExpatsDocuments(WebActivator activator) {
		super(activator, ROUTE_URI);
	}
	
	/* (non-Javadoc)
	 * @see fr.alnetix.viewshell.api.http.IAddressableService#serviceCall(fr.alnetix.viewshell.api.http.IHttpServiceCall)
	 */
	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {
		/*
		 *	Path Items
		 */
		IAddress address = call.getAddress();
		final List<String> pathItems = address.getPathItems();
		//
		WebActivator activator = getActivator();
		//
		ITicket ticket = getAuthenticatedTicket(call);
		IUser user = ticket.getAuthenticatedUser();
		//
		Action action = null;
		// Null for any non-staff user; the library read answers 403 in that case.
		IStaffUser staffUser = user instanceof IStaffUser ? (IStaffUser) user : null;
		// -1 marks an id the route did not supply; later checks treat any value below 1 as absent.
		int staffId = -1;
		int expatId = -1;
		int docId = -1;
		//
		final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
		if (m.matches()) {
			try {
				// The order matters: for /api/docs/staff/12/34 the docId group is null, parseInt
				// throws NumberFormatException, and the empty catch keeps action NONE, staff 12
				// and expat 34 while docId stays -1.
				action = Action.parse(m.group("action"));
				staffId = Integer.parseInt(m.group("staff"), 10);
				expatId = Integer.parseInt(m.group("expat"), 10);
				docId = Integer.parseInt(m.group("docId"), 10);
			} catch (RuntimeException e) {
			}
		}
		
		// Without a usable staff id in the path, including an id of 0, a staff user falls back to
		// their own id; anyone else gets 401.
		if (staffId < 1) {
			if (user instanceof IStaffUser) {
				staffUser = (IStaffUser) user;
				staffId = staffUser.getId();
			} else {
				call.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		}
		
		// Reached when the fallback staff user's own id is below 1.
		if (staffId < 1) {
			call.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// When allowMethods rejects the method, HEAD and GET get 404 and any other method gets
		// 409.
		if (call.allowMethods(new String[]{IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET,
				IHttpServiceCall.HTTP_METHOD_POST,
				IHttpServiceCall.HTTP_METHOD_PUT,
				IHttpServiceCall.HTTP_METHOD_DELETE})) {
			
			// Path actions are tested before the HTTP method, so an action runs whichever of the
			// five allowed methods was used.
			if (action == Action.ORIGINAL) {
				sendDocument(call, docId, false);
				return;
			} else if (action == Action.THUMB) {
				sendThumb(call, docId);
				return;
			} else if (action == Action.PRINT) {
				sendDocument(call, docId, true);
				return;
			} else if (action == Action.DELETE) {
				deleteDocument(call, docId);
				return;
			}
			
			
			// PUT passes docId through even when it is -1; putFile treats anything below 1 as a
			// new document.
			if (call.isPut()) {
				//file upload
				putFile(call, ticket, docId);
				return;
			} else if (call.isPost() && docId > 0) {
				//item data update
				postInfo(call, ticket, docId);
				return;
			} else if (docId > 0) {
				//item data get
				sendLibraryItem(call, docId);
				return;
			} else {
				//library get
				sendLibraryData(call, staffUser, staffId, expatId);
				// POST without a document id also lands here, as do GET, HEAD and DELETE with
				// neither an id nor an action.
				return;
			}
		} else if (call.isHead() || call.isGet()) {
			//no match
			call.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			call.sendError(HttpServletResponse.SC_CONFLICT);
		}
	}

	/**
	 * Deletes expat document
	 * @param call the call
	 * @param id the identifier
	 * @throws IOException on io. error
	 */
	private void deleteDocument(IHttpServiceCall call, Integer id) throws IOException {
		WebActivator activator = getActivator();
		Logger log = activator.getHttpLogger();
		//
		ITicket ticket = getAuthenticatedTicket(call);
		//
		IExpatDocumentService documentsService = activator.getExpatDocumentService();
		
		// Authorization failures map to 403; store and runtime failures are logged with the
		// caller's principal and map to 500.
		try {
			//
			documentsService.delete(ticket, id);
			//
		} catch (AuthzException e) {
			call.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (ItemStoreException | RuntimeException e) {
			log.error("[{}] Failed to delete document.", ticket.getAuthenticatedUser().getPrincipal(), e);
			call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Writes the library data
	 * @param call the call
	 * @param staffUser the staff user
	 * @param staffId the staff identifier
	 * @param expatId the expat identifier
	 * @throws IOException on i/o error
	 */
	private void sendLibraryData(IHttpServiceCall call, IStaffUser staffUser, int staffId, int expatId) throws IOException {
		WebActivator activator = getActivator();
		Logger log = activator.getHttpLogger();
		//
		IExpatDocumentService ds = activator.getExpatDocumentService();
		ITicket ticket = getAuthenticatedTicket(call);
		IUser user = getAuthenticatedUser(call);
		//
		List<IExpatDocument> list;
		//
		long lastModified = getLastModified(call, 
				ds.getDocumentsLastModified(), 
				ds.getDocumentTypeLastModified());
		//
		call.setLastModified(lastModified);
		// lastModified is derived from both the document and document-type timestamps, so both
		// feed the Last-Modified header and the 304 test below.
		AbstractResource.mustRevalidate(call, 0);
		//
		final long ifModifiedSince = call.getIfModifiedSince();
		//
		if (ifModifiedSince >= lastModified) {
			//no data changes
			call.setHttpStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
			// An If-Modified-Since equal to or later than lastModified means the client copy is
			// current: 304 with no body, before any fetch.
			call.close();
			return;
		}
		//
		if (call.isHead()) {
			// HEAD stops after the headers and JSON content type, skipping the fetch.
			setJsonContentType(call);
			call.close();
			return;
		}
		//
		try {
			//
			if (staffUser == null) {
				call.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// HR sees either the staff member's whole library or one expat's share; CT and SF need
			// an expat id, and any other profile or a missing expat id yields an empty files array
			// rather than an error.
			final IStaffUser.Profile userProfile = staffUser.getProfile();
			//
			if (IStaffUser.Profile.HR == userProfile) {
				if (expatId > 0) {
					list = ds.getExpatDocumentsForHr(ticket, staffId, expatId);
				} else {
					list = ds.getExpatDocumentsForHr(ticket, staffId);
				}
			} else if (IStaffUser.Profile.CT == userProfile && expatId > 0) {
				list = ds.getExpatDocumentsForCt(ticket, staffId, expatId);
			} else if (IStaffUser.Profile.SF == userProfile && expatId > 0) {
				list = ds.getExpatDocumentsForSf(ticket, staffId, expatId);
			} else {
				list = new ArrayList<>();
			}
			//
		} catch (AuthzException e) {
			call.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} catch (FetchException | RuntimeException e) {
			log.error("[{}] Failed to fetch document hr relodata.", user.getPrincipal(), e);
			call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		//
		final ILocaleService ls = activator.getLocaleService();
		//
		try (JsonGenerator json = createJsonGenerator(call)) {
			//
			json.writeStartObject();
			//document type
			json.writeArrayFieldStart("document_type");
			// listDocumentTypes(null) supplies the type list, written before the files, so the
			// reply is always {document_type:[...], files:[...]}, even when files is empty.
			for (IDocumentType group : ds.listDocumentTypes(null)) {
				json.writeStartObject();
				ExpatsDocuments.addDocumentTypeFields(user, ls, json, group);
				json.writeEndObject();
			}
			json.writeEndArray();
			//files
			json.writeArrayFieldStart("files");
			//
			for (IExpatDocument doc : list) {
				writeFileItemData(user, ls, json, doc);
			}
			//
			json.writeEndArray();
			//
			json.writeEndObject();
		}
	}

	/**
	 * Format the file item JSON data
	 * @param user the user
	 * @param ls the locale service
	 * @param json the json generator
	 * @param doc the document
	 * @throws IOException on i/o error
	 */
	private void writeFileItemData(IUser user, ILocaleService ls, JsonGenerator json, IExpatDocument doc) throws IOException {
		// Writes one document as a JSON object; sendLibraryData and sendLibraryItem both use it,
		// so a field change reaches both replies.
		json.writeStartObject();
		//
		json.writeNumberField("ctime", doc.getCreated());
		json.writeNumberField("mtime", doc.getLastModified());
		json.writeNumberField("id", doc.getId());
		// A fresh random UUID on every call, so the same document carries a different uuid in each
		// response.
		json.writeStringField("uuid", UUID.randomUUID().toString());
		json.writeStringField("name", doc.getName());
		json.writeStringField("remarks", doc.getRemarks());
		json.writeNumberField("ref_type", doc.getTypeId());
		json.writeObjectFieldStart("type");
		// Embeds the full type object next to ref_type, using the same helper that fills the
		// document_type list.
		ExpatsDocuments.addDocumentTypeFields(user, ls, json, doc.getDocumentType());
		json.writeEndObject();
		json.writeNumberField("ref_expat", doc.getExpatId());
		json.writeBooleanField("required", doc.isRequired());
		json.writeBooleanField("has_thumb", doc.hasThumb());
		json.writeBooleanField("has_file", doc.hasFile());
		json.writeStringField("expatSn", doc.getExpatSn());
		json.writeStringField("expatGn", doc.getExpatGn());
		json.writeStringField("expatCn", doc.getExpatCn());
		//thumb
		json.writeObjectFieldStart("thumb");
		// Despite its name, the thumb object carries the main file's name, its content type (null
		// when unknown) and its size as formatted by CommonIO.formatBytes.
		json.writeStringField("name", doc.getFileName());
		json.writeStringField("type", doc.getFileType() != null ? doc.getFileType().toString() : null);
		json.writeStringField("size_s", CommonIO.formatBytes(doc.getFileSize()));
		json.writeEndObject();
		//
		json.writeEndObject();
	}
	
	/**
	 * Sends the library item data as JSON .
	 * @param call the call
	 * @param id the identifier
	 * @throws IOException on i/o error
	 */
	private void sendLibraryItem(IHttpServiceCall call, int id) throws IOException {
		WebActivator activator = getActivator();
		Logger log = activator.getHttpLogger();
		//
		IExpatDocumentService ds = activator.getExpatDocumentService();
		ITicket ticket = getAuthenticatedTicket(call);
		IUser user = getAuthenticatedUser(call);
		//
		IExpatDocument document;
		//
		long lastModified = getLastModified(call, 
				ds.getDocumentsLastModified());
		//
		call.setLastModified(lastModified);
		// Only the documents timestamp drives Last-Modified here, not the document-type one.
		AbstractResource.mustRevalidate(call, 0);
		//
		final long ifModifiedSince = call.getIfModifiedSince();
		//
		if (ifModifiedSince >= lastModified) {
			//no data changes
			call.setHttpStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
			call.close();
			return;
		}
		//
		if (call.isHead()) {
			setJsonContentType(call);
			call.close();
			return;
		}
		//
		try {
			//
			document = ds.getExpatDocument(ticket, id);
			//
		} catch (AuthzException e) {
			call.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} catch (FetchException | RuntimeException e) {
			log.error("[{}] Failed to fetch document expat relodata.", user.getPrincipal(), e);
			call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		//
		if (document == null) {
			call.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		//
		try (JsonGenerator json = createJsonGenerator(call)) {
			//
			writeFileItemData(user, activator.getLocaleService(), json, document);
		}
	}
	
	/**
	 * Streams a document's stored file; print selects inline display, and otherwise the file is
	 * sent as an attachment. Unlike the JSON reads, the document is fetched first, because both
	 * the content type and Last-Modified come from it.
	 */
	private void sendDocument(IHttpServiceCall call, Integer id, boolean print) throws IOException {
		WebActivator activator = getActivator();
		Logger log = activator.getHttpLogger();
		//
		IExpatDocumentService ds = activator.getExpatDocumentService();
		ITicket ticket = getAuthenticatedTicket(call);
		IUser user = getAuthenticatedUser(call);
		//
		IExpatDocument document;
		//
		try {
			document = ds.getExpatDocument(ticket, id);
		} catch (AuthzException e) {
			call.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} catch (FetchException | RuntimeException e) {
			log.error("[{}] Failed to fetch document", user.getPrincipal(), e);
			call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		//
		if (document == null) {
			call.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		//
		IContentType contentType = call.createContentType(document.getFileType(), null);
		call.setContentType(contentType);
		//
		long lastModified = getLastModified(call, 
			document.getLastModified());
		//
		call.setLastModified(lastModified);
		// Cache policy depends on the mtime request parameter; see setCacheControlHeader.
		setCacheControlHeader(this, call);
		//
		final long ifModifiedSince = call.getIfModifiedSince();
		//
		if (ifModifiedSince >= lastModified) {
			//no data changes
			call.setHttpStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
			call.close();
			return;
		}
		//
		if (call.isHead()) {
			// HEAD keeps the content type and cache headers set above and sends no file bytes.
			call.close();
			return;
		}
		//
		if (print) {
			call.setDispositionType(DispositionType.inline);
		} else {
			call.setDispositionType(DispositionType.attachment);
		}
		//
		try (OutputStream out = call.getResponseStream(document.getFileName(), contentType)) {
			//
			document.writeDocumentTo(out);
			//
		}
	}
	
	/**
	 * Only the presence of the mtime parameter is tested, not its value: with it the reply gets
	 * the one-day immutable header, and without it mustRevalidate is applied with a zero lifetime.
	 */
	static void setCacheControlHeader(AbstractResource resource, 
		IHttpServiceCall call) throws IOException {
		
		//
		if (call.getParameter("mtime") != null) {
			//
			call.setHeader("Cache-Control", IMMUTABLE_HEADER_VALUE);
			//
		} else {
			//
			AbstractResource.mustRevalidate(call, 0, TimeUnit.DAYS);
			//
		}
		
	}
	
	/**
	 * Streams a document's thumbnail using the thumb's own content type; documents without a thumb
	 * get 404, and unlike sendDocument no file name or disposition is set.
	 */
	private void sendThumb(IHttpServiceCall call, Integer id) throws IOException {
		WebActivator activator = getActivator();
		Logger log = activator.getHttpLogger();
		//
		IExpatDocumentService ds = activator.getExpatDocumentService();
		ITicket ticket = getAuthenticatedTicket(call);
		IUser user = getAuthenticatedUser(call);
		//
		IExpatDocument document;
		//
		try {
			document = ds.getExpatDocument(ticket, id);
		} catch (AuthzException e) {
			call.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} catch (FetchException | RuntimeException e) {
			log.error("[{}] Failed to fetch document", user.getPrincipal(), e);
			call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		//
		if (document == null || !document.hasThumb()) {
			call.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		//
		IContentType contentType = call.createContentType(document.getThumbType(), null);
		call.setContentType(contentType);
		//
		long lastModified = getLastModified(call, 
			document.getLastModified());
		//
		call.setLastModified(lastModified);
		setCacheControlHeader(this, call);
		//
		final long ifModifiedSince = call.getIfModifiedSince();
		//
		if (ifModifiedSince >= lastModified) {
			//no data changes
			call.setHttpStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
			call.close();
			return;
		}
		//
		if (call.isHead()) {
			call.close();
			return;
		}
		//
		try (OutputStream out = call.getResponseStream()) {
			//
			document.writeThumbTo(out);
			//
		}
	}
	
	/**
	 * Receives JSON data from the user and applies 
	 * the updates to an existing item.
	 * @param call the call
	 * @param pass the user ticket
	 * @param id the item identifier
	 * @throws IOException on i/o error
	 */
	private void postInfo(IHttpServiceCall call, ITicket pass, Integer id) throws IOException {
		WebActivator activator = getActivator();
		Logger log = activator.getHttpLogger();
		//
		IExpatDocumentService ds = activator.getExpatDocumentService();
		ITicket ticket = getAuthenticatedTicket(call);
		IUser user = getAuthenticatedUser(call);
		//
		boolean updated = false;
		//
		JsonNode json = createJsonObjectModel(call);
		//
		final JsonNode ndRefExpat = json.get("ref_expat");
		final JsonNode ndRefType = json.get("ref_type");
		final JsonNode ndFileName = json.get("file_name");
		final JsonNode ndRemarks = json.get("remarks");
		final JsonNode ndRequired = json.get("required");
		//
		int refExpat = (ndRefExpat != null && ndRefExpat.isInt()) ? ndRefExpat.asInt() : 0;
		int refType = (ndRefType != null && ndRefType.isInt()) ? ndRefType.asInt() : 0;
		String filename = (ndFileName != null && ndFileName.isTextual()) ? ndFileName.asText() : null;
		String remarks = (ndRemarks != null && ndRemarks.isTextual()) ? ndRemarks.asText() : null;
		boolean required = JsonIO.readBoolean(json, "required");
		//
		if (filename != null) {
			try {
				//
				ds.updateExpatDocument(ticket, id, refExpat, refType, filename, remarks, required ? 1 : 0);
				//
				updated = true;
				//
				log.info("[{}] Updated expat document {{}}", user.getPrincipal(), id);
				//
			} catch (ItemStoreException | RuntimeException e) {
				log.error("[{}] Failed to store expat document {{}}", user.getPrincipal(), id, e);
				call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		}
		//
		if (updated) {
			// 205 Reset Content with no body signals a successful update.
			call.setHttpStatusCode(HttpServletResponse.SC_RESET_CONTENT);
			call.close();
		} else {	//bad or incomplete request
			call.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Reads all data and stores a new file with the store service, or
	 * replaces the file data for an existing item.
	 * <br>Nota: for a new item, the identifier must be 0 (zero) or null
	 * @param call the call
	 * @param pass the user ticket
	 * @param id the item identifier
	 * @throws IOException on io error
	 */
	private void putFile(IHttpServiceCall call, ITicket pass, Integer id) throws IOException {
		WebActivator activator = getActivator();
		Logger log = activator.getHttpLogger();
		IAutoMailService myAutomailService = activator.getAutoMailService();
		//
		IExpatDocumentService ds = activator.getExpatDocumentService();
		ITicket ticket = getAuthenticatedTicket(call);
		// Only staff users may upload; when requireStaffUser yields null, the method stops without
		// writing anything more.
		IStaffUser user = requireStaffUser(call);
		if (user == null) {
			return;
		}
		//
		IFileCache fileCache = activator.getFileCache();
		IFileCache.IEntry drop;
		//
		JsonNode json = createJsonObjectModel(call);
		//
		final JsonNode ndRefExpat = json.get("ref_expat");
		final JsonNode ndRefType = json.get("ref_type");
		final JsonNode ndFileName = json.get("file_name");
		final JsonNode ndRemarks = json.get("remarks");
		final JsonNode ndRequired = json.get("required");
		final JsonNode ndCacheId = json.get("cache_id");
		//
		String cacheIdStr = (ndCacheId != null && ndCacheId.isTextual()) ? ndCacheId.asText() : null;
		//
		if (cacheIdStr == null || !CommonIO.UUID_STRING_PATTERN.matcher(cacheIdStr).matches()) {
			//bad request
			call.sendError(HttpServletResponse.SC_CONFLICT);
			return;
		}
		//
		UUID cacheId = UUID.fromString(cacheIdStr);
		//
		drop = fileCache.fetch(cacheId);
		//
		if (drop == null) {
			//expired or bad request
			call.sendError(HttpServletResponse.SC_CONFLICT);
			return;
		}
		//
		int refExpat = (ndRefExpat != null) ? ndRefExpat.asInt() : 0;
		int refType = (ndRefType != null) ? ndRefType.asInt() : 0;
		String filename = (ndFileName != null && ndFileName.isTextual()) ? ndFileName.asText() : null;
		String remarks = (ndRemarks != null && ndRemarks.isTextual()) ? ndRemarks.asText() : null;
		boolean required = JsonIO.readBoolean(json, "required");
		//
		//
		try {
			//
			if (id == null || id < 1) {
				//add new
				int newId = ds.addExpatDocument(ticket, refExpat, refType, filename, remarks, drop.getData(), drop.getHash(), drop.getThumb(), required ? 1 : 0);
				//
				log.info("[{}] Added expat document {{}}", user.getPrincipal(), " + new id " + newId);
				//
				try (JsonGenerator json_return = createJsonGenerator(call)) {
					// Reached only for a new document (id null or below 1), whose reply body is
					// {"newId": n}; an existing id instead replaces the file and metadata and
					// writes no body.
					json_return.writeStartObject();
					json_return.writeNumberField("newId", newId);
					json_return.writeEndObject();
				}
				//
			} else {
				//update existing
				ds.replaceExpatDocument(ticket, id, refExpat, refType, filename, remarks, drop.getData(), drop.getHash(), drop.getThumb(), required ? 1 : 0);
				//
				log.info("[{}] Replaced expat document {{}}.", user.getPrincipal(), id);
			}
			//
			fileCache.remove(cacheId);
			// The cache entry is removed only after the store succeeds, so a failed store leaves
			// it in the cache; every profile except SF then triggers a notification for the expat
			// and document type.
			if(IStaffUser.Profile.SF != user.getProfile()) {
				myAutomailService.sendNotification(refExpat, user.getCommonName(), refType);
			}
			//
		} catch (ItemStoreException | RuntimeException e) {
			// The logged id may be null or -1 when a new document was being added.
			log.error("[{}] Failed to store expat document {{}}", user.getPrincipal(), id, e);
			call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		//return status
		call.setHttpStatusCode(HttpServletResponse.SC_RESET_CONTENT);
		call.close();
	}
	
}
