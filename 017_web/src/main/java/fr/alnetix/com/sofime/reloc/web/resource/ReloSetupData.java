/*
 * Handles a POST that creates a relocation for a client on behalf of the calling staff user.
 * serviceCall checks the method and the user, then parses the JSON body: it resolves the client
 * and every listed service, and the flags of those services decide which optional groups of fields
 * are read. Any RuntimeException while parsing or looking values up gives 400. All values then go
 * to createRelocationHR, where AuthzException maps to 403 and other failures to 500. On success
 * the reply is 205 with a Location header naming the new relocation.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IAgencyPayer;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.expatriate.ILeaseType;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationReason;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentTerminationSender;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * 
 * Assign services to the customer.
 * 
 */
public final class ReloSetupData extends AbstractResource
		implements IAddressableService {

	/**
	 * Address handled by this resource; it is passed to the superclass constructor.
	 */
	public static final String ROUTE_URI = "/api/relocation/setup";

	public static final String ROUTE_ID = "reloSetup";

	public ReloSetupData(WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {

		// When allowMethods refuses anything but POST, serviceCall stops without writing anything
		// more.
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_POST)) {
			return;
		}

		// A null user means requireStaffUser refused the caller, so nothing further is done.
		final IStaffUser user = this.requireStaffUser(call);

		if (user == null) {
			return;
		}

		// The reply reports a newly created record, so it is marked as not cacheable.
		call.noCache();

		final WebActivator activator = this.getActivator();
		final IExpatriateService expatService = activator.getExpatriateService();
		final Logger log = this.getLogger();

		// Each flag turns true if at least one selected service has the matching property, and it
		// gates which optional request fields are read below.
		boolean featureHomeSearch = false;
		boolean featureTempHomeSearch = false;
		boolean featureDepartureHelp = false;
		boolean featureIntlSchool = false;

		// Fields of a group whose feature is off keep null or false, and are passed to
		// createRelocationHR that way.
		IRelocationReason reason = null;
		boolean trialPeriod = false;
		BigDecimal hsYearlyIncome = null;
		ILeaseType leaseType = null;
		BigDecimal hsBudget = null;
		BigDecimal hsCompanyBudget = null;
		BigDecimal hsGrant = null;
		IAgencyPayer agencyPayer = null;

		BigDecimal hsTempBudget = null;
		Integer hsTempDuration = null;
		LocalDate dtStartTemp = null;
		LocalDate dtEndTemp = null;

		LocalDate dtRentInventory = null;
		IRentTerminationSender rentTerminationSender = null;
		String leavingDtEstimate = null;

		Integer intlSchoolNumberOfChildren = null;
		BigDecimal intlSchoolAnnualPerChildBudget = null;

		// These have no initial value; each is assigned inside the try, and the catch returns, so
		// all are definitely assigned when the creation call uses them.
		IClient doForClient;
		final List<IRelocationService> requiredServices;
		IGender gender;
		String sn, gn, mail;
		ICallCode telZone1;
		String tel1;
		String remarks;

		{
			final JsonNode rq = this.createJsonObjectModel(call);

			try {

				doForClient = activator.getClientDirectory()
						.getClient(JsonIO.readId(rq, "client"));

				final TIntList serviceIds = JsonIO.readIdList(rq, "services");

				{
					// A missing "services" list fails here with NullPointerException, which the
					// catch below turns into 400; the list is sized to the number of ids.
					requiredServices = new ArrayList<>(
							Objects.requireNonNull(serviceIds, "serviceIds")
									.size());

					for (TIntIterator it = serviceIds.iterator(); it.hasNext();) {

						int serviceId = it.next();
						// An unknown service id gives a NullPointerException whose message is that
						// id in decimal, again ending in 400.
						IRelocationService service = Objects.requireNonNull(
						        expatService.getService(serviceId),
						        Integer.toString(serviceId, 10));

						requiredServices.add(service);

						// One service may set several flags, and several services may set the same
						// flag; the flags only record whether any service had the property.
						if (service.isHomeSearch()) {
							featureHomeSearch = true;
						}

						if (service.isTempHomeSearch()) {
							featureTempHomeSearch = true;
						}

						if (service.isDepartureHelp()) {
							featureDepartureHelp = true;
						}

						if (service.isIntlSchool()) {
							featureIntlSchool = true;
						}
					}
				}

				gender = expatService.getGender(JsonIO.readId(rq, "gender"));

				{
					sn = JsonIO.readText(rq, "sn");
					gn = JsonIO.readText(rq, "gn");
				}

				mail = JsonIO.readText(rq, "mail");

				{
					int telZone1Id = JsonIO.readId(rq, "telZone1");
					// An id of zero or below means no call code: for example 0 leaves telZone1
					// null without asking the location service.
					telZone1 = (telZone1Id > 0)
							? activator.getLocationService()
									.getCallCode(telZone1Id)
							: null;
				}

				tel1 = JsonIO.readText(rq, "tel1");

				if (featureHomeSearch) {

					reason = expatService.getReason(JsonIO.readId(rq, "reason"));
					trialPeriod = JsonIO.readBoolean(rq, "trialPeriod");
					hsYearlyIncome = JsonIO.readDecimal(rq, "arrivalSalary");
					leaseType = expatService
							.getLeaseType(JsonIO.readId(rq, "leaseType"));
					agencyPayer = expatService
							.getAgencyPayer(JsonIO.readId(rq, "agencyPayer"));

					// Within home search, the lease type decides which budget fields are read;
					// with a null lease type none of the three is read and all stay null.
					if (leaseType != null) {
						if (leaseType.isIndicateBudget()) {
							hsBudget = JsonIO.readDecimal(rq,
									"housingBudget");
						}
						if (leaseType.isIndicateCompanyBudget()) {
							hsCompanyBudget = JsonIO.readDecimal(rq,
									"housingCompanyBudget");
						}
						if (leaseType.isIndicateGrant()) {
							hsGrant = JsonIO.readDecimal(rq, "housingGrant");
						}
					}
				}

				if (featureTempHomeSearch) {
					hsTempBudget = JsonIO.readDecimal(rq,
							"housingTempBudget");
					// Duration is read as a nullable Integer, so an absent value stays null
					// instead of becoming a number.
					hsTempDuration = JsonIO.readNullableId(rq,
							"housingTempDuration");
					dtStartTemp = JsonIO.readLocalDate(rq, "housingStart");
					dtEndTemp = JsonIO.readLocalDate(rq, "housingEnd");
				}

				if (featureDepartureHelp) {
					dtRentInventory = JsonIO.readLocalDate(rq,
							"inventoryDate");
					rentTerminationSender = expatService
							.getRentTerminationSender(
									JsonIO.readId(rq, "rentTerminationSender"));
					leavingDtEstimate = JsonIO.readText(rq,
							"leavingDtEstimate");
				}

				if (featureIntlSchool) {

					intlSchoolNumberOfChildren = JsonIO.readNullableId(rq,
							"intlSchoolNumberOfChildren");

					intlSchoolAnnualPerChildBudget = JsonIO.readDecimal(rq,
							"intlSchoolAnnualPerChildBudget");
				}

				remarks = JsonIO.readText(rq, "remarks");

			} catch (RuntimeException e) {
				log.warn("[{}] Failed to parse request.", user.getPrincipal(),
						e);
				call.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
				return;
			}
		}

		final int generatedId;

		try {
			generatedId = expatService.createRelocationHR(user, doForClient, requiredServices, gender, sn, gn, mail, telZone1, tel1, reason, trialPeriod, hsYearlyIncome, leaseType, hsBudget, hsCompanyBudget, hsGrant, agencyPayer, hsTempBudget, hsTempDuration, dtStartTemp, dtEndTemp, dtRentInventory,
					rentTerminationSender, leavingDtEstimate, intlSchoolNumberOfChildren, intlSchoolAnnualPerChildBudget, remarks);
		} catch (AuthzException e) {
			call.sendError(HttpURLConnection.HTTP_FORBIDDEN);
			return;
		} catch (ItemStoreException | RuntimeException e) {
			log.error("[{}] Failed to create expat account.", user.getPrincipal(),
					e);
			call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}

		// 205 Reset Content with no body; the Location header points to /api/relocation/ followed
		// by the new id, for example /api/relocation/42.
		call.setHttpStatusCode(HttpURLConnection.HTTP_RESET);
		call.setHeader("Location",
		        call.createUri("/api/relocation/" + generatedId).toString());
		call.close();
	}

}
