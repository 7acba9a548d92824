/*
 * Serves GET and HEAD under /api/relocation/track/ for three address forms: "current", "done", or
 * a numeric expatriate id. serviceCall turns the address into mode flags or an id, requires a
 * staff user, derives Last-Modified from expatriates, document checks and the user, and handles
 * 304 and HEAD before fetching anything. It then loads only what the chosen mode needs and writes
 * a single JSON object through sendCurrent, sendDone or sendExpat. Each of these collects the
 * clients it references into a set and ends with a "clients" map keyed by client id, so entries
 * refer to their client only by id.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSummaryHR;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * 
 * List relocations for HR.
 * 
 */
public final class ReloTrackData extends AbstractResource
		implements IAddressableService {

	public static final String ROUTE_URI = "/api/relocation/track/";

	public static final String ROUTE_ID = "reloTrack";

	/**
	 * The mode group is "current", "done", or 1 to 9 digits captured as "expat"; nine digits
	 * always fit in an int. For example /api/relocation/track/42 gives expat "42".
	 */
	private static final Pattern ROUTE_PATTERN = Pattern.compile(
	        "^" + ROUTE_URI + "(?<mode>current|done|(?<expat>[0-9]{1,9}))$");

	public ReloTrackData(WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {

		if (!call.allowMethods(
				IHttpServiceCall.HTTP_METHOD_HEAD,
				IHttpServiceCall.HTTP_METHOD_GET)) {
			return;
		}

		final int expatId;
		final boolean listDone;
		final boolean listCurrent;

		// The bare collection address has no mode and no id, so it ends in 404 just below.
		if (call.getAddress().isCollection()) {
			expatId = -1;
			listDone = false;
			listCurrent = false;
		} else {

			final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());

			if (m.matches()) {
				final String mode = m.group("mode");

				if ("current".equals(mode)) {
					expatId = -1;
					listCurrent = true;
					listDone = false;
				} else if ("done".equals(mode)) {
					expatId = -1;
					listCurrent = false;
					listDone = true;
				} else {
					expatId = toSafeUInt32(m.group("expat"));
					listCurrent = false;
					listDone = false;
				}
			} else {
				expatId = -1;
				listDone = false;
				listCurrent = false;
			}
		}

		// Only "current", "done" or an id of at least 1 go on; anything else gets 404 before the
		// staff user is checked.
		if (expatId < 1 && !listDone && !listCurrent) {
			call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return;
		}

		final IStaffUser user = this.requireStaffUser(call);

		if (user == null) {
			return;
		}

		final Logger log = this.getLogger();
		final WebActivator activator = this.getActivator();
		final IExpatriateService expatService = activator
				.getExpatriateService();
		final IExpatDocumentService expatDocumentService = activator
				.getExpatDocumentService();

		// lastModified covers expatriate changes, document checks and the user, so a new document
		// check also invalidates the client's copy.
		final long lastModified = activator.getLastModified(call,
				expatService.getExpatriatesLastModified(user),
				expatDocumentService.getExpatDocumentsLastChecked(user),
		user.getLastModified());

		call.setLastModified(lastModified);

		final long ifModifiedSince = call.getIfModifiedSince();

		if (!this.cacheDisabled(call) && ifModifiedSince >= lastModified) {
			call.setHttpStatusCode(HttpURLConnection.HTTP_NOT_MODIFIED);
			call.close();
			return;
		}

		if (call.isHead()) {
			this.setJsonContentType(call);
			call.close();
			return;
		}

		IExpatriateDetail expat = null;
		IStaffUser welcomer = null;

		List<IExpatriateSummaryHR> currentRelocations = null;
		List<IExpatriateSummaryHR> doneRelocations = null;

		TIntIntMap uncheckedExpatDocumentCount = null;
		TIntIntMap missingRequiredExpatDocumentCount = null;

		try {
			// The current list also needs two per-expatriate document counts keyed by expatriate
			// id, which sendCurrent reads by each relocation's id.
			if (listCurrent) {
				currentRelocations = expatService.getCurrentRelocationsHR(user);
				uncheckedExpatDocumentCount = expatDocumentService
				        .getUncheckedExpatDocumentCount(user);
				missingRequiredExpatDocumentCount = expatDocumentService
				        .getMissingRequiredExpatDocumentCount(user);
			}

			if (listDone) {
				doneRelocations = expatService.getDoneRelocationsHR(user);
			}

			// Id mode loads the expatriate and also both lists, which sendExpat writes as the
			// user's other relocations; an expatriate the service does not return gets 404.
			if (expatId > 0) {
				expat = expatService.getExpatriate(user, expatId);
				if (expat == null) {
					call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
					return;
				}
				welcomer = expatService.getWelcomer(expat);
				currentRelocations = expatService.getCurrentRelocationsHR(user);
				doneRelocations = expatService.getDoneRelocationsHR(user);
			}
		} catch (AuthzException e) {
			call.sendError(HttpURLConnection.HTTP_FORBIDDEN);
			return;
		} catch (FetchException | RuntimeException e) {
			log.error("[{}] Failed to fetch relocation lists.", user.getPrincipal(), e);
			call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}

		try (JsonGenerator json = createJsonGenerator(call)) {

			json.writeStartObject();

			// Exactly one mode is active per request, so only one of these three blocks writes
			// into the shared object.
			if (listCurrent && currentRelocations != null) {
				this.sendCurrent(json, currentRelocations,
						uncheckedExpatDocumentCount,
						missingRequiredExpatDocumentCount);
			}

			if (listDone && doneRelocations != null) {
				this.sendDone(json, doneRelocations);
			}

			if (expat != null) {
				this.sendExpat(json, expat, welcomer, currentRelocations,
						doneRelocations);
			}

			json.writeEndObject();
		}
	}

	private void sendExpat(JsonGenerator json, IExpatriateDetail expat,
			IStaffUser welcomer,
			List<IExpatriateSummaryHR> currentRelocations,
			List<IExpatriateSummaryHR> doneRelocations) throws IOException {

		// The set holds every client referenced in the reply, starting with the expatriate's own
		// client when it has one; THashSet relies on equals and hashCode, so each client is
		// written once in "clients".
		final Set<IClient> clients = new THashSet<>();

		if (expat.hasClientReference()) {
			clients.add(expat.getClient());
		}

		json.writeObjectFieldStart("expat");

		// The expatriate's own fields are written by ActiveExpatData's shared writer, with both
		// extra arguments passed as null.
		ActiveExpatData.writeExpatFields(json, expat, null, null);

		json.writeEndObject();

		if (welcomer != null) {
			json.writeObjectFieldStart("welcomer");

			json.writeNumberField("id", welcomer.getId());
			json.writeStringField("cn", welcomer.getCommonName());

			json.writeEndObject();
		}

		json.writeArrayFieldStart("relocations");

		// Current relocations are written without a "done" field; done ones below carry "done":
		// true, which is the only field that tells the two apart in the single "relocations"
		// array.
		for (IExpatriateSummaryHR xp : currentRelocations) {
			final IClient client = xp.getClient();
			if (client != null) {
				clients.add(client);
			}
			json.writeStartObject();
			this.writeOtherExpatSummary(json, xp);

			json.writeEndObject();
		}

		for (IExpatriateSummaryHR xp : doneRelocations) {
			final IClient client = xp.getClient();

			if (client != null) {
				clients.add(client);
			}

			json.writeStartObject();
			this.writeOtherExpatSummary(json, xp);

			json.writeBooleanField("done", true);

			json.writeEndObject();
		}

		json.writeEndArray();

		json.writeObjectFieldStart("clients");

		// Mirrors writeClients: each client is keyed by its decimal id, for example client 5
		// becomes "5": {"id": 5, "name": ...}.
		for (IClient client : clients) {
			final int id = client.getId();

			json.writeObjectFieldStart(Integer.toString(id, 10));

			json.writeNumberField("id", id);
			json.writeStringField("name", client.getName());

			json.writeEndObject();
		}

		json.writeEndObject();
	}

	/**
	 * Writes id, common name and, only when present, the client id into an object the caller has
	 * already opened; recording the client in the set is left to the caller.
	 */
	private void writeOtherExpatSummary(JsonGenerator json, IExpatriateSummaryHR xp)
			throws IOException {
		json.writeNumberField("id", xp.getId());
		json.writeStringField("cn", xp.getCommonName());
		final IClient client = xp.getClient();
		if (client != null) {
			json.writeNumberField("client", client.getId());
		}
	}

	/**
	 * Writes the "done" array with names, client id and arrival date for each relocation, then the
	 * "clients" map for the clients those entries reference.
	 */
	private void sendDone(JsonGenerator json, List<IExpatriateSummaryHR> doneRelocations) throws IOException {

		final Set<IClient> clients = new THashSet<>();

		json.writeArrayFieldStart("done");

		for (IExpatriateSummaryHR r : doneRelocations) {

			json.writeStartObject();

			json.writeNumberField("id", r.getId());
			json.writeStringField("cn", r.getCommonName());
			json.writeStringField("sn", r.getSurName());
			json.writeStringField("gn", r.getGivenName());

			this.writeClientId(json, clients, r);

			JsonIO.writeLocalDate(json, "arrival", r.getArrivalDate());
			json.writeEndObject();
		}

		json.writeEndArray();

		writeClients(json, clients);
	}

	/**
	 * Must be called while an entry's object is open; it writes "client" only when the relocation
	 * has one and records that client so writeClients can supply its name.
	 */
	private void writeClientId(JsonGenerator json, Set<IClient> clients,
			IExpatriateSummaryHR r) throws IOException {

		final IClient client = r.getClient();

		if (client != null) {

			json.writeNumberField("client", client.getId());
			clients.add(client);
		}
	}

	/**
	 * Writes the "clients" object after the entries, keyed by decimal client id, for example "5":
	 * {"id": 5, "name": ...}; an empty set gives an empty object.
	 */
	private void writeClients(JsonGenerator json, Set<IClient> clients) throws IOException {

		json.writeObjectFieldStart("clients");

		for (IClient client : clients) {

			json.writeObjectFieldStart(Integer.toString(client.getId(), 10));

			json.writeNumberField("id", client.getId());
			json.writeStringField("name", client.getName());

			json.writeEndObject();
		}

		json.writeEndObject();
	}

	private void sendCurrent(JsonGenerator json, List<IExpatriateSummaryHR> currentRelocations,
			TIntIntMap uncheckedExpatDocumentCount,
			TIntIntMap missingRequiredExpatDocumentCount) throws IOException {
		final Set<IClient> clients = new THashSet<>();

		json.writeArrayFieldStart("current");

		for (IExpatriateSummaryHR r : currentRelocations) {

			final int id = r.getId();

			// Trove's get returns the map's no-entry value, not null, for an id with no entry, so
			// every entry always gets both counts.
			final int uncheckedDocuments = uncheckedExpatDocumentCount
			        .get(id);
			final int missingRequiredDocuments = missingRequiredExpatDocumentCount
					.get(id);

			json.writeStartObject();

			json.writeNumberField("id", id);
			json.writeStringField("cn", r.getCommonName());
			json.writeStringField("sn", r.getSurName());
			json.writeStringField("gn", r.getGivenName());

			this.writeClientId(json, clients, r);

			JsonIO.writeLocalDate(json, "arrival", r.getArrivalDate());
			JsonIO.writeLocalDate(json, "visit", r.getVisitDate());
			JsonIO.writeLocalDate(json, "prefecture", r.getPrefectureDate());
			JsonIO.writeLocalDate(json, "consulate", r.getConsulateDate());

			json.writeNumberField("uncheckedDocuments", uncheckedDocuments);
			json.writeNumberField("missingRequiredDocuments", missingRequiredDocuments);
			
			// Both lists are written as arrays of service ids only; their details are not included
			// in this reply.
			final List<IRelocationService> services = r.getTaskCreatedServices();

			json.writeArrayFieldStart("taskCreatedServices");

			for (IRelocationService svc : services) {
				json.writeNumber(svc.getId());
			}

			json.writeEndArray();
			
			final List<IRelocationService> servicesInMyRelocation = r.getTaskShownInMyRelocation();

			json.writeArrayFieldStart("taskShownInMyRelocation");

			for (IRelocationService svc : servicesInMyRelocation) {
				json.writeNumber(svc.getId());
			}

			json.writeEndArray();

			json.writeEndObject();
		}

		json.writeEndArray();

		this.writeClients(json, clients);
	}

}
