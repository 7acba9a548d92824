/*
 * Lets SF and CT staff read and edit the home search record of one expatriate, addressed by the id
 * at the end of the path. serviceCall validates the id and admits only those two profiles. It
 * refuses a CT user for an expatriate outside their accessible ids, while an SF user goes on in
 * that case. A PUT is handed to doUpdate, which reads the posted criteria and calls either the SF
 * or the CT update of the staff service, the CT one taking fewer fields. A GET or HEAD fetches the
 * record, applies Last-Modified and If-Modified-Since revalidation, and writes the stored values
 * inside a JSON fields object.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IHomeSearch;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.TIntCollection;

import java.io.IOException;
import java.time.LocalDate;
import java.util.EnumSet;

import org.slf4j.Logger;

/**
 * Resource providing atomic actions for a given expatriate home search.
 */
public final class SfExpatHomeSearchData extends AbstractResource implements IAddressableService {
    /**
     * Path prefix passed to the base resource; the path segment after it is parsed as the
     * expatriate id.
     */
    public static final String ROUTE_URI = "/api/sf/expat/home/search/";
    public static final String ROUTE_ID = "sfExpatHomeSearch";

    /**
     * Default constructor.
     *
     * @param activator The master object.
     */
    public SfExpatHomeSearchData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    /**
     * Process a service call.
     *
     * @param call The HTTP service call.
     * @throws IOException On write error.
     */
    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD,
                               IHttpServiceCall.HTTP_METHOD_GET,
                               IHttpServiceCall.HTTP_METHOD_PUT)) {
            return;
        }
        // There is no collection form here: every request needs an id of at least 1, and the check
        // runs before the user is resolved.
        final int expatId = toSafeUInt32(call.getAddress().getFileName());
        if (expatId < 1) {
            // That is not a valid identifier.
            call.sendError(404);
            return;
        }
        // Only SF and CT profiles pass; for a null user nothing more is written here.
        final IStaffUser user = requireStaffUser(call, EnumSet.of(IStaffUser.Profile.SF, IStaffUser.Profile.CT));
        if (user == null) {
            return;
        }
        final WebActivator activator = this.getActivator();
        final Logger log = this.getLogger();
        final IStaffService staffService = activator.getStaffService();
        IHomeSearch homeSearch = null;
        // Check authorizations:
        try {
            // The accessible-id check runs for every method, PUT included, so it also guards
            // doUpdate.
            final TIntCollection accessibleExpatIds = staffService.fetchAccessibleExpatIds(user);
            if (!accessibleExpatIds.contains(expatId)) {
                // Outside the accessible set only a CT user is refused with 403; an SF user
                // continues, whether reading or updating.
                if (IStaffUser.Profile.CT == user.getProfile()) {
                    // CT cannot create any missing expat account
                    call.sendError(403);
                    return;
                }
            }
            if (call.isPut()) {
                // doUpdate runs inside this try, so any FetchException or runtime exception
                // escaping it is logged below as a data access fault and answered 500.
                this.doUpdate(call, user, expatId);
                return;
            }
            if (call.isGet() || call.isHead()) {
                homeSearch = staffService.fetchExpatHomeSearch(user, expatId);
            }
            // A missing record, null from fetchExpatHomeSearch, is answered with 404.
            if (homeSearch == null) {
                call.sendError(404);
                return;
            }
        } catch (final FetchException | RuntimeException cause) {
            log.error("[{}] Data access fault.", user.getPrincipal(), cause);
            call.sendError(500);
            return;
        }
        // The record's own timestamp goes through activator.getLastModified together with the
        // call; the result is both sent as Last-Modified and compared with the client's date
        // below.
        final long lastModified = activator.getLastModified(call, homeSearch.getLastModified());
        call.setLastModified(lastModified);
        this.mustRevalidate(call, 0); // revalidate but gzip &c
        final long ifModifiedSince = call.getIfModifiedSince();
        // Answers 304 when the client's copy is at least as new, e.g. If-Modified-Since 1500
        // against lastModified 1200 or 1500, while 1100 would get the full body; cacheDisabled
        // skips this shortcut.
        if (!this.cacheDisabled(call) && (ifModifiedSince >= lastModified)) {
            // Should use the cached value
            call.setHttpStatusCode(304); // Not Modified
            call.close();
            return;
        }
        // HEAD stops after the validators and content type, so it gets the same 304 or headers a
        // GET would, but no body.
        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        try (final JsonGenerator json = this.createJsonGenerator(call)) {
            json.writeStartObject();
            // All values sit in a nested fields object; decimals go through writeDecimal and the
            // rest through the writeOptional helpers, whose null handling lies in JsonIO.
            json.writeObjectFieldStart("fields");
            JsonIO.writeDecimal(json, "yearlyIncome", homeSearch.getYearlyIncome()); // Traitements et salaires imposables
            JsonIO.writeOptionalBoolean(json, "trialPeriod", homeSearch.hasTrialPeriod()); // Période d'essai
            JsonIO.writeDecimal(json, "budget", homeSearch.getBudget()); // Budget personnel pour un loyer mensuel hors charges
            JsonIO.writeDecimal(json, "companyBudget", homeSearch.getCompanyBudget()); // Budget Entreprise pour un loyer mensuel hors charges
            JsonIO.writeDecimal(json, "grant", homeSearch.getGrant()); // Bourse Entreprise
            // Rent mode and agency payer are sent as reference ids, not labels.
            JsonIO.writeOptionalId(json, "rentMode", homeSearch.getRentModeId());
            JsonIO.writeOptionalId(json, "agencyPaidBy", homeSearch.getAgencyPaidById());
            JsonIO.writeOptionalText(json, "remarks", homeSearch.getRemarks());
            JsonIO.writeOptionalLocalDate(json, "tour", homeSearch.getTour()); // Tour passées par l'agent
            
            JsonIO.writeDecimal(json, "temporaryHomeBudget", homeSearch.getTemporaryHomeBudget()); // Budget de l'hébergement temporaire
            JsonIO.writeOptionalText(json, "temporaryHomeDuration", homeSearch.getTemporaryHomeDuration()); // Durée de l'hébergement temporaire
            JsonIO.writeOptionalText(json, "temporaryHomeExpenses", homeSearch.getTemporaryHomeExpenses()); // Frais de restauration
            JsonIO.writeOptionalLocalDate(json, "dateEndOfTemporaryHome", homeSearch.getDateEndOfTemporaryHome()); // Date de fin d' hébergement temporaire
            json.writeEndObject(); // end of detail object
            
            json.writeEndObject(); // end of object
        }
    }

    /**
     * Update a single home search details.
     *
     * @param call The service call.
     * @throws IOException On write error.
     */
    private void doUpdate(final IHttpServiceCall call, final IStaffUser user, final int expatId) throws IOException {
         // Report
        final Logger log = this.getLogger();
        // Services
        final WebActivator activator = this.getActivator();
        final IStaffService staffService = activator.getStaffService();

        // Collect the posted parameters:
        final JsonNode rq;

        // The body is parsed outside the try below, so a failure here is not turned into 403 or
        // 500 by this method.
        rq = this.createJsonObjectModel(call);

        // Processing
        try {
            // The ten flag values are read as ints and passed unchanged to whichever update runs;
            // their meaning is left to the staff service.
            final int housingSearchFurniture = (JsonIO.readInt(rq,"flagFurniture"));
            final int housingSearchNofurniture = (JsonIO.readInt(rq,"flagNofurniture"));
            final int housingSearchParisCenter = (JsonIO.readInt(rq,"flagParisCenter"));
            final int housingSearchParisNorth = (JsonIO.readInt(rq,"flagParisNorth"));
            final int housingSearchParisSouth = (JsonIO.readInt(rq,"flagParisSouth"));
            final int housingSearchParisWest = (JsonIO.readInt(rq,"flagParisWest"));
            final int housingSearchParisEast = (JsonIO.readInt(rq,"flagParisEast"));
            final int housingSearchSuburbWest = (JsonIO.readInt(rq,"flagSuburbWest"));
            final int housingSearchNeuillyBoulogne = (JsonIO.readInt(rq,"flagNeuillyBoulogne"));
            final int housingSearchOtherSuburbs = (JsonIO.readInt(rq,"flagOtherSuburbs"));
            // The visit date is read from the sfhs_VisitDate key, unlike the plain names used by
            // the other fields.
            final LocalDate visitDate = JsonIO.readLocalDate(rq, "sfhs_VisitDate");
            final LocalDate dateEndOfTemporaryHome = JsonIO.readLocalDate(rq, "dateEndOfTemporaryHome");
            // tempHousingActivated is read for every user, but only the SF update receives it.
            final boolean tempHousing = JsonIO.readBoolean(rq, "tempHousingActivated");
            
            // Any profile other than SF takes the CT branch, which the profile filter in
            // serviceCall limits to CT.
            if (IStaffUser.Profile.SF == user.getProfile()){
                // Besides the flags and dates, the SF update takes income, budgets, grant, rent
                // mode, agency payer, remarks and the temporary home fields, read inline from the
                // body.
                staffService.updateExpatHomeSearchForSF(user, expatId,
                                                  JsonIO.readBoolean(rq, "trialPeriod"),
                                                  JsonIO.readDecimal(rq, "yearlyIncome"),
                                                  JsonIO.readDecimal(rq, "budget"),
                                                  JsonIO.readDecimal(rq, "companyBudget"),
                                                  JsonIO.readDecimal(rq, "grant"),
                                                  JsonIO.readId(rq, "rentMode"),
                                                  JsonIO.readId(rq, "agencyPaidBy"),
                                                  JsonIO.readText(rq, "remarks"),
                                                  JsonIO.readDecimal(rq, "temporaryHomeBudget"),
                                                  JsonIO.readText(rq, "temporaryHomeDuration"),
                                                  JsonIO.readText(rq, "temporaryHomeExpenses"),
                                                  housingSearchFurniture,
                                                  housingSearchNofurniture,
                                                  housingSearchParisCenter,
                                                  housingSearchParisNorth,
                                                  housingSearchParisSouth,
                                                  housingSearchParisWest,
                                                  housingSearchParisEast,
                                                  housingSearchSuburbWest,
                                                  housingSearchNeuillyBoulogne,
                                                  housingSearchOtherSuburbs,
                                                  visitDate, 
                                                  dateEndOfTemporaryHome,
                                                  tempHousing);
            } else {//CT User
                // The CT update takes only the trial period, the ten flags and the two dates;
                // budgets, remarks, temporary home details and tempHousing in the body are
                // ignored.
                staffService.updateExpatHomeSearchForCT(user, expatId,
                                                  JsonIO.readBoolean(rq, "trialPeriod"),
                                                  housingSearchFurniture,
                                                  housingSearchNofurniture,
                                                  housingSearchParisCenter,
                                                  housingSearchParisNorth,
                                                  housingSearchParisSouth,
                                                  housingSearchParisWest,
                                                  housingSearchParisEast,
                                                  housingSearchSuburbWest,
                                                  housingSearchNeuillyBoulogne,
                                                  housingSearchOtherSuburbs,
                                                  visitDate,
                                                  dateEndOfTemporaryHome);
            }

        } catch (final AuthzException bug) {
            // An authorization refusal from the service answers 403 without logging; other runtime
            // exceptions reach the handler in serviceCall.
            call.sendError(403);
            return;
        } catch (final ItemStoreException bug) {
            // Store failures are logged with the principal and expatriate id before answering 500.
            log.error("[{}] expat({}): update failed.", user.getPrincipal(), expatId, bug);
            call.sendError(500);
            return;
        }
        // Return (205) response:
        call.noCache();
        // On success the answer is 205 with caching disabled and no body.
        call.setHttpStatusCode(205);
        call.close();
    }
}
