/*
 * Serves active expatriates as JSON for GET and HEAD requests: the whole list visible to a staff
 * user, or one entry when the address ends with a numeric id. serviceCall checks the method,
 * address and user, then sets Last-Modified and answers 304 before fetching. It then loads and
 * filters the expatriates and streams them, passing each one to writeExpatFields. writeExpatFields
 * is a static helper that writes fields into a JSON object the caller has already opened. The
 * fields it writes depend on which interfaces the expatriate implements at runtime, on whether a
 * user with the SF profile is passed, and on the optional document-count map and GDPR status.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateLightDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSummary;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprStatus;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.map.TIntIntMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;

/**
 * The resource is registered under ROUTE_URI, which the constructor passes to AbstractResource;
 * the address either names the collection itself or adds a file name that is read as an expatriate
 * id.
 */
public final class ActiveExpatData extends AbstractResource implements IAddressableService {
	public static final String ROUTE_URI = "/api/expat/active/";
	public static final String ROUTE_ID = "activeExpat";

	public ActiveExpatData(WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {
		// When allowMethods returns false, the method returns at once and nothing more is written
		// to the call.
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET))
			return;

		WebActivator activator;
		// While the address is a collection this stays below 1, which later means the list is not
		// filtered.
		int expatId = -1 -1;

		// A file name in the address selects a single expatriate
		IAddress address = call.getAddress();
		if (!address.isCollection()) {
			// Any file name that does not convert to a value of at least 1 is answered with 404
			// before authentication is checked, so for example "0" or a non-numeric name never
			// reaches the service.
			expatId = toSafeUInt32(address.getFileName());
			if (expatId < 1) {
				call.sendError(404);
				return;
			}
		}

		// Only authorized staff members may access the active expatriates
		IStaffUser user = requireStaffUser(call);
		// A null user means no staff user was found for this call; the method stops here without
		// writing a body.
		if (user == null)
			return;

		activator = getActivator();

		IExpatriateService expatService = activator.getExpatriateService();
		IExpatDirectory expatDirectory = activator.getExpatDirectory();
		Logger log = getLogger();

		List<IExpatriateLightDetail> expatriates;
		// The validator combines the call with the expat directory's and the user's last-modified
		// times, so a change to either makes earlier cached responses stale.
		long lastModified = activator.getLastModified(call, expatDirectory.getLastModified(),
				user.getLastModified());

		call.setLastModified(lastModified);
		mustRevalidate(call, 0);
		long ifModifiedSince = call.getIfModifiedSince();
		// The conditional check runs before the HEAD branch and before any fetch. A matching
		// If-Modified-Since therefore gets 304 for both methods without the expatriate service
		// being queried. The check is skipped when cacheDisabled reports true for the call.
		if (!cacheDisabled(call) && ifModifiedSince >= lastModified) {
			call.setHttpStatusCode(304);
			call.close();
			return;
		}

		// A HEAD request receives the headers and JSON content type only; closing here keeps any
		// body from being generated.
		if (call.isHead()) {
			setJsonContentType(call);
			call.close();
			return;
		}

		try {
			// The second argument is true for every profile except SF.
			expatriates = expatService.getActiveExpatriates(user, IStaffUser.Profile.SF != user.getProfile());
			// A single-expatriate request filters the list of expatriates this user can access
			// instead of fetching by id. An id that does not exist and an id the user cannot see
			// both lead to the same 404.
			if (expatId > 0) {
				// Removal goes through the iterator, so the list returned by getActiveExpatriates
				// must support Iterator.remove.
				for (Iterator<IExpatriateLightDetail> it = expatriates.iterator(); it.hasNext();) {
					IExpatriate xp = (IExpatriate) it.next();
					log.warn("identifiant", xp.getId(), expatId);
					if (xp.getId() != expatId)
						it.remove();
				}

				// An empty list after filtering means no accessible expatriate had the requested
				// id. For example, asking for 42 when the list holds ids 7 and 9 removes both
				// entries, logs a warning and sends 404.
				if (expatriates.isEmpty()) {
					log.warn("[{}] Failed to find expat({}) amongst accessible active expatriates.", user.getPrincipal(), expatId);
					call.sendError(404);
					return;
				}
			}

		} catch (FetchException | RuntimeException failed) {
			log.error("[{}] Failed to fetch active expatriates.", user.getPrincipal(), failed);
			call.sendError(500);
			return;
		}

		// The response has the shape {"expatriates":[{...},{...}]}. try-with-resources closes the
		// generator even if a write throws.
		try (JsonGenerator json = createJsonGenerator(call)) {
			json.writeStartObject();
			json.writeArrayFieldStart("expatriates");
			for (IExpatriate expatriate : expatriates) {
				json.writeStartObject();
				// The four-argument overload passes no user, and this call passes no document map
				// and no GDPR status. Each entry therefore carries uncheckDocument 0, no SF-only
				// fields and no gdpr object.
				writeExpatFields(json, expatriate, null, null);
				json.writeEndObject();
			}

			json.writeEndArray();
			json.writeEndObject();
		}
	}

	/**
	 * @see #writeExpatFields(IUser, JsonGenerator, IExpatriate, TIntIntMap, IGdprStatus)
	 */
	static void writeExpatFields(JsonGenerator json, IExpatriate expatriate, TIntIntMap uncheckedDocuments,
			IGdprStatus gdprStatus) throws IOException {
		// Passing a null user means the SF-profile branch of the full overload is never taken
		// through this entry point.
		writeExpatFields(null, json, expatriate, uncheckedDocuments, gdprStatus);
	}

	/**
	 * The method only writes fields; the caller must open the enclosing object before the call and
	 * close it afterwards. A null expatriate writes nothing, leaving whatever object the caller
	 * opened empty.
	 */
	static void writeExpatFields(IUser user, JsonGenerator json, IExpatriate expatriate, TIntIntMap uncheckedDocuments,
			IGdprStatus gdprStatus) throws IOException {
		IClient client;

		if (null == expatriate)
			return;

		json.writeNumberField("id", expatriate.getId());
		json.writeNumberField("ctime", expatriate.getCreated());
		json.writeNumberField("mtime", expatriate.getLastModified());
		JsonIO.writeOptionalText(json, "sn", expatriate.getSurName());
		JsonIO.writeOptionalText(json, "gn", expatriate.getGivenName());
		JsonIO.writeOptionalText(json, "cn", expatriate.getCommonName());
		client = expatriate.getClient();

		// The count is looked up by expatriate id and defaults to 0 when the map is null or has no
		// entry. For example, with a map {42→3}, expatriate 42 gets 3 and expatriate 7 gets 0.
		if (uncheckedDocuments != null && uncheckedDocuments.containsKey(expatriate.getId()))
			json.writeNumberField("uncheckDocument", uncheckedDocuments.get(expatriate.getId()));
		else
			json.writeNumberField("uncheckDocument", 0);

		// The client object is omitted entirely rather than written as null when the expatriate
		// has no client.
		if (null != client) {
			json.writeObjectFieldStart("client");
			json.writeNumberField("id", client.getId());
			json.writeStringField("name", client.getName());
			JsonIO.writeOptionalBoolean(json, "marketing", client.isMarketing());
			json.writeEndObject();
		}
		JsonIO.writeLocalDate(json, "begins", expatriate.getRelocationBegins());
		JsonIO.writeLocalDate(json, "ends", expatriate.getRelocationEnds());
		JsonIO.writeLocalDate(json, "arrivalDate", expatriate.getArrivalDate());
		JsonIO.writeLocalDate(json, "visitDate", expatriate.getVisitDate());
		// Detail expatriates get the full field set, and other light-detail expatriates get only
		// their relocation status. The two branches write that status under different keys,
		// "relocationStatus" and "relocationStatusTemp".
		if (expatriate instanceof IExpatriateDetail) {
			IExpatriateDetail xpd = (IExpatriateDetail) expatriate;

			// The job object is always present for detail expatriates and stays {} when there is
			// no job location.
			json.writeObjectFieldStart("job");
			IMapPoint jobLocation = xpd.getJobLocation();
			if (null != jobLocation) {
				json.writeObjectFieldStart("location");
				ActiveExpatVisitData.writeMapPoint(json, jobLocation);
				json.writeEndObject();
			}
			json.writeEndObject();

			JsonIO.writeOptionalText(json, "oldAddress", xpd.getOldAddress());
			JsonIO.writeOptionalText(json, "newAddress", xpd.getNewAddress());
			JsonIO.writeOptionalText(json, "addressTemp", xpd.getAddressTemp());
			// A missing gender is encoded as -1 rather than omitted.
			json.writeNumberField("gender", null != xpd.getGender() ? xpd.getGender().getId() : -1);

			IRelocationStatus relocationStatus = xpd.getRelocationStatus();
			if (null != relocationStatus) {
				json.writeObjectFieldStart("relocationStatus");
				json.writeNumberField("id", relocationStatus.getId());
				json.writeStringField("name", relocationStatus.getName());
				json.writeBooleanField("isStartingStatus", relocationStatus.isStartingStatus());
				json.writeBooleanField("isComebackStatus", relocationStatus.isComebackStatus());
				json.writeBooleanField("isAbandonedStatus", relocationStatus.isAbandonedStatus());
				json.writeBooleanField("isFinishedStatus", relocationStatus.isFinishedStatus());
				json.writeEndObject();
			}

			JsonIO.writeLocalDate(json, "birthDate", xpd.getBirthDate());
			JsonIO.writeOptionalText(json, "birthPlace", xpd.getBirthPlace());
			json.writeStringField("locale", xpd.getLocale());
			ICountry birthCountry = xpd.getBirthCountry();
			// The birthCountry and fromCountry ids are written only when the country is known;
			// otherwise the key is absent.
			if (null != birthCountry)
				json.writeNumberField("birthCountry", birthCountry.getId());
			ICountry fromCountry = xpd.getOldCountry();
			if (null != fromCountry)
				json.writeNumberField("fromCountry", fromCountry.getId());
			JsonIO.writeOptionalText(json, "homeMail", xpd.getHomeMail());
			JsonIO.writeOptionalText(json, "workMail", xpd.getWorkMail());
			JsonIO.writeOptionalId(json, "telZone1", xpd.getTelCode1());
			JsonIO.writeOptionalText(json, "tel1", xpd.getTel1());
			JsonIO.writeOptionalId(json, "telZone2", xpd.getTelCode2());
			JsonIO.writeOptionalText(json, "tel2", xpd.getTel2());
			JsonIO.writeOptionalBoolean(json, "generatingReport", xpd.isGeneratingReport());
			JsonIO.writeOptionalBoolean(json, "reportGenerated", xpd.isReportGenerated());
			JsonIO.writeOptionalBoolean(json, "hasTrialPeriod", xpd.getHasTrialPeriod());
			JsonIO.writeOptionalBoolean(json, "dataConservationAuthorization", xpd.getDataConservationAuthorization());
			JsonIO.writeOptionalId(json, "reloReasonId", xpd.getRelocationReason());
			JsonIO.writeOptionalLocalDate(json, "datePrefecture", xpd.getPrefectureDate());
			JsonIO.writeOptionalLocalDate(json, "datePrefectureFamily", xpd.getPrefectureDateFamily());
			JsonIO.writeOptionalLocalDate(json, "dateConsulate", xpd.getConsulateDate());
			JsonIO.writeOptionalLocalDate(json, "dateConsulateFamily", xpd.getConsulateDateFamily());
			JsonIO.writeOptionalLocalDate(json, "dateStartVisa", xpd.getStartVisaDate());
			JsonIO.writeOptionalLocalDate(json, "dateEndVisa", xpd.getEndVisaDate());
			JsonIO.writeOptionalLocalDate(json, "dateEndVisaSpouse", xpd.getEndVisaDateSpouse());
			JsonIO.writeOptionalLocalDate(json, "dateEndResPermit", xpd.getEndResPermitDate());
			JsonIO.writeOptionalText(json, "prefecture", xpd.getPrefecture());
			JsonIO.writeOptionalText(json, "foreignNumber", xpd.getForeignNumber());
			JsonIO.writeOptionalText(json, "anefPass", xpd.getAnefPass());
			JsonIO.writeOptionalText(json, "immigId", xpd.getImmigId());
			JsonIO.writeOptionalText(json, "immigTelExpat", xpd.getImmigTelExpat());

			JsonIO.writeOptionalBoolean(json, "hasOnFootAccess", xpd.hasOnFootAccess());
			JsonIO.writeOptionalBoolean(json, "hasBikePoint", xpd.hasBikePoint());
			JsonIO.writeOptionalBoolean(json, "hasPMRAccess", xpd.hasPMRAccess());
			JsonIO.writeOptionalText(json, "commuteTime", xpd.getCommuteTime());
			JsonIO.writeOptionalId(json, "energyClass", xpd.getEnergyClass());
			JsonIO.writeOptionalId(json, "refRentGuarantee", xpd.getRefRentGuarantee());
			JsonIO.writeOptionalId(json, "refPaperlessImmig", xpd.getRefPaperlessImmig());
			JsonIO.writeOptionalId(json, "refPaperlessSecu", xpd.getRefPaperlessSecu());

			JsonIO.writeOptionalId(json, "refImmigrationStatusExpat", xpd.getRefImmigrationStatusExpat());
			JsonIO.writeOptionalId(json, "refImmigrationStatusSpouse", xpd.getRefImmigrationStatusSpouse());
			JsonIO.writeOptionalId(json, "refImmigrationStatusChildren", xpd.getRefImmigrationStatusChildren());

			// The null user from the four-argument overload, and any user that is not an
			// IStaffUser, fail this test. Those callers never receive the flags, passwords, IBAN
			// and social security numbers below.
			if (user instanceof IStaffUser && IStaffUser.Profile.SF == ((IStaffUser) user).getProfile()) {
				// social security details are only shown to staff with the SF profile

				json.writeObjectFieldStart("socialSecurityFlags");
				json.writeBooleanField("isSensitive", xpd.getIsSensitive());
				json.writeBooleanField("isWaitingForCpam", xpd.getIsWaitingForCpam());
				json.writeBooleanField("isWaitingForExpat", xpd.getIsWaitingForExpat());
				json.writeEndObject();

				JsonIO.writeOptionalText(json, "ameliAuth", xpd.getAmeliPass());
				JsonIO.writeOptionalText(json, "ameliAuthSpouse", xpd.getAmeliPassSpouse());
				JsonIO.writeOptionalText(json, "iban", xpd.getIban());
				JsonIO.writeOptionalText(json, "SIN", xpd.getSIN());
				JsonIO.writeOptionalText(json, "spouseSIN", xpd.getSpouseSIN());
				JsonIO.writeLocalDate(json, "lastActionDate", xpd.getLastActionDate());
				JsonIO.writeLocalDate(json, "expatFileLoadDate", xpd.getExpatFileLoadDate());
				JsonIO.writeLocalDate(json, "temporaryNumberReceptionDate", xpd.getTemporaryNumberReceptionDate());
				JsonIO.writeOptionalText(json, "socialSecurityFamilyRemark", xpd.getSocialSecurityRemarkFamily());
				JsonIO.writeOptionalText(json, "socialSecurityRemark", xpd.getSocialSecurityRemark());
				JsonIO.writeOptionalText(json, "expatAmeliMail", xpd.getExpatAmeliMail());
				JsonIO.writeOptionalText(json, "spouseAmeliMail", xpd.getSpouseAmeliMail());
				JsonIO.writeOptionalBoolean(json, "hasHousingSurvey", xpd.hasHousingSurvey());
			}

			JsonIO.writeOptionalText(json, "spouseForeignNumber", xpd.getSpouseForeignNumber());
			JsonIO.writeOptionalText(json, "immigIdSpouse", xpd.getImmigIdSpouse());
			JsonIO.writeOptionalText(json, "immigPwdSpouse", xpd.getImmigPwdSpouse());
			JsonIO.writeOptionalText(json, "immigTelSpouse", xpd.getImmigTelSpouse());

			JsonIO.writeOptionalText(json, "child1ForeignNumber", xpd.getChild1ForeignNumber());
			JsonIO.writeOptionalText(json, "immigIdChild1", xpd.getImmigIdChild1());
			JsonIO.writeOptionalText(json, "immigPwdChild1", xpd.getImmigPwdChild1());
			JsonIO.writeOptionalText(json, "immigTelChild1", xpd.getImmigTelChild1());

			JsonIO.writeOptionalText(json, "child2ForeignNumber", xpd.getChild2ForeignNumber());
			JsonIO.writeOptionalText(json, "immigIdChild2", xpd.getImmigIdChild2());
			JsonIO.writeOptionalText(json, "immigPwdChild2", xpd.getImmigPwdChild2());
			JsonIO.writeOptionalText(json, "immigTelChild2", xpd.getImmigTelChild2());

			JsonIO.writeOptionalLocalDate(json, "dateSpouseEndResPermit", xpd.getEndResPermitDateSpouse());
			JsonIO.writeOptionalLocalDate(json, "dateEndOfTemporaryHome", xpd.getDateEndOfTemporaryHome());
			JsonIO.writeOptionalLocalDate(json, "dateGPDRCleared", xpd.getDateGDPRCleared());
			JsonIO.writeOptionalId(json, "customerContactId", xpd.getCustomerContactId());
			JsonIO.writeOptionalText(json, "customerContactName", xpd.getCustomerContactName());

			// The set is iterated without a null check, so getFamilyMembers must return a set; the
			// array follows the set's sort order and is written as [] when the set is empty.
			SortedSet<IFamilyMemberDetail> familyMembers = xpd.getFamilyMembers();
			json.writeArrayFieldStart("familyMembers");
			for (IFamilyMemberDetail fm : familyMembers) {
				json.writeStartObject();
				json.writeNumberField("id", fm.getId());
				JsonIO.writeOptionalId(json, "familyRelation", fm.getRelationship());
				json.writeStringField("sn", fm.getSurName());
				json.writeStringField("gn", fm.getGivenName());
				JsonIO.writeLocalDate(json, "birthDate", fm.getBirthDate());
				JsonIO.writeOptionalText(json, "SIN", fm.getSocialSecurityNumber());
				JsonIO.writeOptionalText(json, "remarks", fm.getRemarks());
				JsonIO.writeOptionalBoolean(json, "workingInFrance", fm.isWorkingInFrance());
				json.writeEndObject();
			}
			json.writeEndArray();

		} else {
			// This is reached only for expatriates that are not IExpatriateDetail, so the status
			// is written under the alternate key and the two status keys never appear together.
			if (expatriate instanceof IExpatriateLightDetail) {
				// display the current relocation status
				final IRelocationStatus relocationStatus = ((IExpatriateLightDetail) expatriate).getRelocationStatus();
				if (null != relocationStatus) {
					json.writeObjectFieldStart("relocationStatusTemp");
					json.writeNumberField("id", relocationStatus.getId());
					json.writeStringField("name", relocationStatus.getName());
					json.writeBooleanField("isStartingStatus", relocationStatus.isStartingStatus());
					json.writeBooleanField("isComebackStatus", relocationStatus.isComebackStatus());
					json.writeBooleanField("isAbandonedStatus", relocationStatus.isAbandonedStatus());
					json.writeBooleanField("isFinishedStatus", relocationStatus.isFinishedStatus());
					json.writeEndObject();
				}
			}
		}

		// The summary block is checked independently of the detail branches, so its fields can be
		// added after either the full or the light field set.
		if (expatriate instanceof IExpatriateSummary) {
			IExpatriateSummary xps = (IExpatriateSummary) expatriate;

			// The flags object always carries every housing-search boolean, true or false, rather
			// than listing only the true ones.
			json.writeNumberField("lockedSurveys", xps.getLockedSurveyCount());
			json.writeObjectFieldStart("flags");
			json.writeBooleanField("housingSearchFurniture", xps.housingSearchFurniture());
			json.writeBooleanField("housingSearchNofurniture", xps.housingSearchNofurniture());
			json.writeBooleanField("housingSearchParisCenter", xps.housingSearchParisCenter());
			json.writeBooleanField("housingSearchParisNorth", xps.housingSearchParisNorth());
			json.writeBooleanField("housingSearchParisSouth", xps.housingSearchParisSouth());
			json.writeBooleanField("housingSearchParisWest", xps.housingSearchParisWest());
			json.writeBooleanField("housingSearchParisEast", xps.housingSearchParisEast());
			json.writeBooleanField("housingSearchSuburbWest", xps.housingSearchSuburbWest());
			json.writeBooleanField("housingSearchNeuillyBoulogne", xps.housingSearchNeuillyBoulogne());
			json.writeBooleanField("housingSearchOtherSuburbs", xps.housingSearchOtherSuburbs());
			json.writeEndObject();
		}

		// The gdpr object appears only when the caller supplies a status; the two label fields are
		// written as given, without the optional-text helpers used elsewhere.
		if (null != gdprStatus) {
			json.writeObjectFieldStart("gdpr");
			json.writeStringField("gdprDtClearRequestLabel", gdprStatus.getGdprDtClearRequestLabel());
			json.writeBooleanField("isGdprCleared", gdprStatus.isGdprCleared());
			json.writeStringField("gdprDtClearedLabel", gdprStatus.getGdprDtClearedLabel());
			json.writeEndObject();
		}
	}
}
