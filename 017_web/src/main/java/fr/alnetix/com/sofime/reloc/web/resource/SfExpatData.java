/*
 * Serves a staff user's view and edit of one expatriate account over HTTP. serviceCall reads the
 * expatriate id from the last path segment and resolves the staff user. It then hands a PUT to
 * update. For GET, it fetches the expatriate detail, the list of expatriates visible to the user
 * and the user's unchecked-document map, and streams them as one JSON object. update reads every
 * editable field from the request body, normalises mails and phone numbers, and collects family
 * member additions and removals. It passes them all to the expatriate service in a single call,
 * answering 400 on unreadable input, 500 on service failure and 205 on success.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateLightDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberGeneric;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationReason;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.api.location.ILocationService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.l20n.SetLocale;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Resource providing atomic actions for a given expatriate account to a staff.
 */
public final class SfExpatData extends AbstractResource implements IAddressableService {
    /**
     * Path prefix given to the base resource; the segment after it is parsed as the expatriate id,
     * and a request on the prefix itself is treated as the collection.
     */
    public static final String ROUTE_URI = "/api/expat/sf/";
    public static final String ROUTE_ID = "sfExpat";

    /**
     * Default constructor.
     *
     * @param activator The master object.
     */
    public SfExpatData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        // When the method is outside this set the call returns without writing anything more here.
        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
                               IHttpServiceCall.HTTP_METHOD_GET,
                               IHttpServiceCall.HTTP_METHOD_PUT,
                               IHttpServiceCall.HTTP_METHOD_DELETE)) {
            return;
        }
        final int expatId;
        {
            final IAddress address = call.getAddress();
            // A collection request carries no id, so -2 is used; it stays below the accepted range
            // of 1 and above, so it never coincides with an id taken from the path, yet it is
            // still passed on to the fetches and to update on a PUT.
            if (address.isCollection()) {
                // That is the general request
                expatId = -2;
            } else {
                expatId = toSafeUInt32(address.getFileName());
                // Any parsed value below 1 is answered with 404 before the user is even resolved,
                // so a malformed id gives 404 to every caller.
                if (expatId < 1) {
                    // That is not a valid identifier.
                    call.sendError(404);
                    return;
                }
            }
        }
        // For a null user nothing more is written here.
        final IStaffUser user = requireStaffUser(call);
        if (user == null) {
            return;
        }
        // PUT is dispatched before noCache and the data fetches, so update sets its own status and
        // caching headers.
        if (call.isPut()) {
            this.update(call, user, expatId);
            return;
        }
        final WebActivator activator = this.getActivator();
        final IExpatriateService expatService = activator.getExpatriateService();
        final ITrackingService trackingService = activator.getTrackingService();
        final Logger log = this.getLogger();
        // noCache is set before the HEAD branch so HEAD and GET responses carry the same caching
        // headers.
        call.noCache();
        // HEAD answers only the JSON content type and no body, without touching any service data.
        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }
        final IExpatriateDetail expatriate;
        final List<IExpatriateLightDetail> expatriates;
        final TIntIntMap uncheckedDocuments;
        try {
            expatriate = expatService.getExpatriate(user, expatId);
            // The second argument is true for every profile except SF; the third is always false.
            expatriates = expatService.getExpatriates(user, IStaffUser.Profile.SF != user.getProfile(), false);
            uncheckedDocuments = trackingService.getUncheckedDocumentFor(user);
        } catch (final FetchException | RuntimeException cause) {
            // A failure in any of the three fetches is logged with the id and principal and
            // answered 500; nothing has been written yet, so an error status can still be sent.
            log.error("Failed to get expat user: {} for {}", expatId, user.getPrincipal(), cause);
            call.sendError(500);
            return;
        }

        // From here on the body is being streamed, so failures are rethrown as IOException instead
        // of being turned into an error status.
        try (final JsonGenerator json = this.createJsonGenerator(call)) {
            json.writeStartObject();

            json.writeArrayFieldStart("localesList");
            // Each locale is written in its toString form, e.g. fr_FR for Locale.FRANCE.
            for (final Locale locale: SetLocale.LOCALES) {
                json.writeString(locale.toString());
            }
            json.writeEndArray();

            json.writeArrayFieldStart("expatriates");
            for (final IExpatriate expat: expatriates) {
                json.writeStartObject();
                // List entries use the writeExpatFields variant that takes no staff user; the
                // detailed account below uses the one that does.
                ActiveExpatData.writeExpatFields(json, expat, uncheckedDocuments, null);
                json.writeEndObject();
            }
            json.writeEndArray();

            // The expat object is written only when getExpatriate returned a detail.
            if (expatriate != null) {
                json.writeObjectFieldStart("expat");
                ActiveExpatData.writeExpatFields(user, json, expatriate, uncheckedDocuments, null);// Write native fields
                JsonIO.writeOptionalText(json, "iban", expatriate.getIban());
                JsonIO.writeOptionalText(json, "remarks", expatriate.getRemarks());

                // getWelcomer is called twice, once to test and once to read; the welcomer block
                // is left out when it returns null.
                if (expatService.getWelcomer(expatriate) != null) {
                    final IStaffUser welcomer = expatService.getWelcomer(expatriate);

                    json.writeObjectFieldStart("welcomer");
                    json.writeNumberField("id", welcomer.getId());
                    json.writeStringField("gn", welcomer.getGivenName());
                    json.writeStringField("sn", welcomer.getSurName());
                    json.writeEndObject();
                }

                // Services
                final List<IExpatriateSfService> sofimeServices = expatService.getSofimeServicesForExpat(user, expatId);
                // services is an object keyed by each service id as a string, e.g. id 12 gives
                // "12": {"id": 12, ...}; the whole field is omitted when the list is empty.
                if (!sofimeServices.isEmpty()) {
                    json.writeObjectFieldStart("services");
                    for (IExpatriateSfService service: sofimeServices) {
                        json.writeObjectFieldStart(String.valueOf(service.getId()));
                        json.writeNumberField("id", service.getId());
                        json.writeNumberField("refStaff", service.getRefStaff());
                        json.writeNumberField("refService", service.getRefService());
                        json.writeBooleanField("isCreated", service.isCreated());
                        json.writeBooleanField("isImmigration", service.isImmigration());
                        json.writeBooleanField("isImmigrationDCEM", service.isImmigrationDCEM());
                        json.writeBooleanField("isImmigrationFamily", service.isImmigrationFamily());
                        json.writeBooleanField("isSocialSecurity", service.isSocialSecurity());
                        json.writeBooleanField("isSocialSecurityFamily", service.isSocialSecurityFamily());
                        json.writeBooleanField("isTempHousing", service.isTempHousing());
                        json.writeEndObject();
                    }
                    json.writeEndObject();
                }
                // The relocation reason id stored on the detail is resolved through the service,
                // and the result is handed to writeOptionalId under ReloReasonId.
                IRelocationReason ReloReason = expatService.getReason(expatriate.getRelocationReason());
                JsonIO.writeOptionalId(json, "ReloReasonId", ReloReason);
            }

            // Any object left open is closed along with the generator
            json.writeEndObject();
        }catch(Exception e) {
            // Logged with id and principal, then wrapped so the caller sees a write error.
            log.error("Failed to write expat: {} for {}", expatId, user.getPrincipal(), e);
            throw new IOException(e);
        }
    }

    /**
     * Update the expat account.
     *
     * @param call The service call.
     * @throws IOException On write error.
     */
    private void update(final IHttpServiceCall call, final IStaffUser user, final int expatId) throws IOException {
        // The body is parsed before any field is read and outside the 400 handler below, so a
        // failure here surfaces however createJsonObjectModel reports it.
        final JsonNode rq = this.createJsonObjectModel(call);
        // Get services:
        final WebActivator activator = this.getActivator();
        final IExpatriateService expatService = activator.getExpatriateService();
        final ILocationService locationService = activator.getLocationService();
        final String locale;
        final IGender gender;
        final String sn;
        final String gn;
        final LocalDate birthDate;
        final String birthPlace;
        final ICountry birthCountry;
        String homeMail;
        String workMail;
        final ICallCode telZone1;
        String tel1;
        final ICallCode telZone2;
        String tel2;
        final String iban;
        final String addressStart;
        final String addressJob;
        final String jobPostcode;
        final String jobCity;
        final String addressTemp;
        final String remarks;
        // Filled from the familyMembers array; the capacity of 8 is only a sizing hint.
        final List<IFamilyMemberGeneric> familyMembers = new ArrayList<>(8);
        final TIntSet removedFamilyMemberIds;
        // Read values:
        try {
            locale = JsonIO.readText(rq, "locale");
            gender = expatService.getGender(JsonIO.readId(rq, "gender"));
            // sn and gn must be present: a missing value throws here and the request is answered
            // 400; surrounding spaces are trimmed, e.g. " Doe " becomes "Doe".
            sn = Objects.requireNonNull(JsonIO.readText(rq, "sn"), "sn").trim();
            gn = Objects.requireNonNull(JsonIO.readText(rq, "gn"), "gn").trim();
            birthDate = JsonIO.readLocalDate(rq, "birthDate");
            birthPlace = JsonIO.readText(rq, "birthPlace");
            birthCountry = locationService.getCountry(JsonIO.readId(rq, "birthCountry"));
            homeMail = JsonIO.readText(rq, "homeMail");
            // A mail that isAcceptableMail rejects is stored as null instead of failing the
            // request.
            if(!expatService.isAcceptableMail(homeMail)){
                homeMail = null;
            }
            workMail = JsonIO.readText(rq, "workMail");
            if(!expatService.isAcceptableMail(workMail)){
                workMail = null;
            }
            telZone1 = locationService.getCallCode(JsonIO.readId(rq, "telZone1"));
            tel1 = JsonIO.readText(rq, "tel1");
            if (tel1 != null && !tel1.isEmpty()) {
                // Keeps only digits, dot, plus, parentheses and space, e.g. "tel: 06-12" becomes "
                // 0612" with its leading space kept.
                tel1 = tel1.replaceAll("[^0-9.+() ]", "");
            }
            // An input with none of those characters, or an empty input, ends up null rather than
            // an empty string.
            if (tel1 != null && tel1.isEmpty()) {
                tel1 = null;
            }
            telZone2 = locationService.getCallCode(JsonIO.readId(rq, "telZone2"));
            tel2 = JsonIO.readText(rq, "tel2");
            // Same cleaning and null rule as tel1.
            if (tel2 != null && !tel2.isEmpty()) {
                tel2 = tel2.replaceAll("[^0-9.+() ]", "");
            }
            if (tel2 != null && tel2.isEmpty()) {
                tel2 = null;
            }
            iban = JsonIO.readText(rq, "iban");
            addressStart = JsonIO.readText(rq, "addressStart");
            addressJob = JsonIO.readText(rq, "addressJob");
            jobPostcode = JsonIO.readText(rq, "jobPostcode");
            jobCity = JsonIO.readText(rq, "jobCity");
            addressTemp = JsonIO.readText(rq, "addressTemp");
            remarks = JsonIO.readText(rq, "remarks");
            final JsonNode ndFamilyMembers = rq.get("familyMembers");
            // Members are read only when familyMembers is a JSON array; when it is absent or of
            // another type, the list stays empty.
            if(ndFamilyMembers instanceof ArrayNode){
                for(JsonNode ndfm: ndFamilyMembers){
                    familyMembers.add(new ExpatAccountData.FamilyMember(JsonIO.readId(ndfm, "id"),
                                                       expatService.getFamilyRelation(JsonIO.readId(ndfm, "familyRelation")),
                                                       JsonIO.readText(ndfm, "sn"),
                                                       JsonIO.readText(ndfm, "gn"),
                                                       JsonIO.readLocalDate(ndfm, "birthDate"),
                                                       JsonIO.readText(ndfm, "remarks"),
                                                       JsonIO.readBoolean(ndfm, "workingInFrance")));
                }
            }
            // Ids of members to delete are read as a set, so a repeated id counts once.
            removedFamilyMemberIds = JsonIO.readIdSet(rq, "removedFamilyMemberIds");
        } catch (final Exception bug) {
            // Any exception while reading the body answers 400 and is not logged.
            call.sendError(400);
            return;
        }
        final Logger log = this.getLogger();
        // Processing:
        try {
            // A store or runtime failure in this single update is logged with the principal and
            // answered 500.
            expatService.updateExpat(user, expatId, locale, gender,
                                     sn, gn, homeMail, workMail,
                                     telZone1, tel1, telZone2, tel2,
                                     birthDate, birthPlace, birthCountry,
                                     iban, addressStart, addressJob, jobCity, jobPostcode, addressTemp, remarks,
                                     familyMembers, removedFamilyMemberIds);
        } catch (ItemStoreException | RuntimeException cause) {
            log.error("[{}] Failed to update expat account.", user.getPrincipal(), cause);
            call.sendError(500);
            return;
        }
        // Return (205) response:
        call.setHttpStatusCode(205);
        // noCache is applied to the 205 answer, and close ends it with an empty body.
        call.noCache();
        call.close();
    }

}
