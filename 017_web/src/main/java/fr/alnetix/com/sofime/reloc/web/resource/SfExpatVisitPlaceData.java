/*
 * Serves an expatriate's visit places, addressed by a path of expatriate id, visit id and place
 * id, with "-" for an absent id. serviceCall checks the path against the method, requires an SF or
 * CT staff user and loads the expatriate. It then sends GET and HEAD to fetchData, DELETE to
 * deleteVisitPlace, and PUT or POST to storeData. storeData reads a JSON body whose "dataset"
 * picks a time update, a whole-record create or update, or, through storeSelected, a supplier
 * selection toggle. Each handler fetches its services from the activator, maps refused
 * authorization to 403 and store failures to 500, and ends the call itself.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.data.IRow;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisit;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitPlace;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.location.ILocomotionType;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemFetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Visit Place's Data.<br>
 * Select/Deselection is also performed here by a simple dataset push.<br>
 * <br>
 * Parameters: {expat. id}/{visit. id|-}/{visit place. id|-}
 */
public final class SfExpatVisitPlaceData extends AbstractResource
implements IAddressableService {

   /**
    * Static context path.
    */
   public static final String ROUTE_URI = "/api/sf/place/*";
   /**
    * Route identifier.
    */
   public static final String ROUTE_ID = "sfExpatVisitPlace";
   /**
    * Pattern to extract parameters from URL path.
    */
   private static final Pattern ROUTE_PATTERN = Pattern.compile(
      "^" +
      SfExpatVisitPlaceData.ROUTE_URI.substring(0, SfExpatVisitPlaceData.ROUTE_URI.length() - 1) +
      "(?<expat>[0-9]{1,9})/(?<visit>(?:[0-9]{1,9}|-))/(?<place>(?:[0-9]{1,9}|-))$"
   );
   /**
    * Type of data to store, and criteria for request processing.
    */
   private enum Dataset {
      /**
       * Time only.
       */
      time,
      /**
       * Selection/Deselection only.
       */
      selected,

      /**
       * Whole record.
       */
      record
   }

   /* ***************************************************************** */

   /**
    * Create a new instance.
    *
    * @param activator Service container
    */
   public SfExpatVisitPlaceData(final WebActivator activator) {
      // Passes the wildcard route to the base resource; ROUTE_PATTERN strips its trailing star to
      // build the exact path match.
      super(activator, SfExpatVisitPlaceData.ROUTE_URI);
   }

   @Override
   public void serviceCall(final IHttpServiceCall call) throws IOException {
      // Five methods are allowed; any other ends the call here.
      if (!call.allowMethods(
         IHttpServiceCall.HTTP_METHOD_DELETE,
         IHttpServiceCall.HTTP_METHOD_PUT,
         IHttpServiceCall.HTTP_METHOD_POST,
         IHttpServiceCall.HTTP_METHOD_GET,
         IHttpServiceCall.HTTP_METHOD_HEAD)) {
         return;
      }

      // Each id stays -1 when the path does not match, so the checks below treat it as absent.
      int expatId = -1;
      int visitId = -1;
      int placeId = -1;
      // A path such as "/api/sf/place/7/-/15" matches with expat 7, visit "-" and place 15. An id
      // longer than nine digits or a missing segment fails to match.
      final Matcher m = SfExpatVisitPlaceData.ROUTE_PATTERN.matcher(call.getContextAddress());
      if (m.matches()) {
         expatId = this.toSafeUInt32(m.group("expat"));
         visitId = this.toSafeUInt32(m.group("visit"));
         placeId = this.toSafeUInt32(m.group("place"));
      }
      // Every method needs an expatriate. PUT needs both a visit id and a place id. POST must not
      // name a place, since it creates one, and DELETE needs a place. GET and HEAD accept any
      // combination here, and fetchData checks the rest. For example POST "/api/sf/place/7/-/-"
      // passes, while PUT "/api/sf/place/7/-/15" gets 404.
      if (
            expatId < 1 ||
            (call.isPut() && (visitId < 1 || placeId < 1)) ||
            (call.isPost() && placeId > 0) ||
            (call.isDelete() && placeId <= 0)) {
         call.sendError(404);
         return;
      }

      call.noCache();

      // Only the SF and CT staff profiles are accepted; a null user ends the call with nothing
      // more written here.
      final IStaffUser user =
         this.requireStaffUser(
            call,
            EnumSet.of(
               IStaffUser.Profile.SF,
               IStaffUser.Profile.CT
            )
         );
      if (user == null) {
         return;
      }

      /* ------------------- */
      /* Embedded Services. */
      /* ------------------- */
      final WebActivator activator = this.getActivator();
      final Logger log = this.getLogger();
      final IExpatriateService expatService = activator.getExpatriateService();

      /* ------------------- */
      /* Current relocation. */
      /* ------------------- */
      final IExpatriate expat;
      // The expatriate is loaded once here and handed to every handler; a null result gives 404.
      try {
         expat = expatService.getExpatriate(
            user,
            expatId
         );
         if (expat == null) {
            call.sendError(404);
            return;
         }
      }
      catch (final ItemFetchException | RuntimeException eex) {
         log.error(
            "[{}] failed to fetch expat({}).",
            user.getPrincipal(),
            expatId,
            eex
         );
         call.sendError(500);
         return;
      }

      // allowMethods has already limited the method, so the final branch receives only PUT and
      // POST.
      if (call.isGet() || call.isHead()) {
         this.fetchData(
            call,
            user,
            expat,
            visitId,
            placeId
         );
      }
      else if (call.isDelete()) {
         this.deleteVisitPlace(call, user, expat, visitId, placeId);
      }
      else {
         this.storeData(
            call,
            user,
            expat,
            visitId,
            placeId
         );
      }
   }

   /**
    * Removes one visit place through the staff service. The route check only requires a place id
    * for DELETE, so visitId may be -1 here and is passed on as is. Refused authorization gives
    * 403, store or runtime failures are logged and give 500, and success gives 205 without a body.
    */
   private void deleteVisitPlace(
         final IHttpServiceCall call,
         final IStaffUser user,
         final IExpatriate expat,
         final int visitId,
         final int placeId) throws IOException {
      /* ------------------ */
      /* Embedded Services. */
      /* ------------------ */
      final WebActivator activator = this.getActivator();
      final Logger log = this.getLogger();

      /* ------------------ */
      /* Store on database. */
      /* ------------------ */
      try {
         activator.getStaffService().deleteVisitPlace(
            user,
            expat,
            visitId,
            placeId
         );
      }
      catch (final AuthzException ex) {
         call.sendError(403);
         return;
      }
      catch (final ItemStoreException | RuntimeException eex) {
         log.error(
            "[{}] Failed to archive visit place.",
            user.getPrincipal(),
            eex
         );
         call.sendError(500);
         return;
      }

      call.setHttpStatusCode(205);
      call.close();
   }

   /**
    * Insert or update visit place data, or its supplier selection status.<br>
    * Only the whole record is accepted on <i>POST</i>.
    *
    * @param call Service call
    * @param user Authenticated user
    * @param expat Current relocation
    * @param visitId Visit parent row identifier
    * @param placeId Visit place row identifier
    *
    * @throws IOException Stream in/out error
    */
   private void storeData(
         final IHttpServiceCall call,
         final IStaffUser user,
         final IExpatriate expat,
         final int visitId,
         final int placeId) throws IOException {
      /* ------------------ */
      /* Embedded Services. */
      /* ------------------ */
      final WebActivator activator = this.getActivator();
      final Logger log = this.getLogger();
      final IStaffService staffService = activator.getStaffService();
      final ISupplierService supplierService = activator.getSupplierService();

      /* ------------- */
      /* JSON Payload. */
      /* ------------- */
      final JsonNode rq = this.createJsonObjectModel(call);
      // Same parsing as in the visit resource: a missing name, an unknown name or a case mismatch
      // leaves dataset null.
      Dataset dataset = null;
      try {
         dataset = Dataset.valueOf(JsonIO.readText(rq, "dataset"));
      }
      catch (final RuntimeException rex) {
         /* unknown or missing dataset: rejected below */
      }

      /*
       * Bad request when the dataset is not defined,
       * or on POST with anything but the whole record.
       */
      if (dataset == null || (call.isPost() && dataset != Dataset.record)) {
         call.sendError(400);
         return;
      }

      /* --------- */
      /* Variables */
      /* --------- */
      if (dataset == Dataset.selected) {
         this.storeSelected(
            call,
            user,
            expat,
            visitId,
            placeId,
            rq
         );
         return;
      }
      // All fields are read for both time and record; the time dataset only uses time.
      final LocalDate date = JsonIO.readLocalDate(rq, "date");
      final LocalTime time = JsonIO.readLocalTime(rq, "time");
      // The supplier id is turned into a supplier object through the supplier service, and that
      // object, not the id, is passed to create and update.
      final ISupplier supplier = supplierService.getSupplier(JsonIO.readId(rq, "supplier"));
      final String realEstateAgent = JsonIO.readText(rq, "realEstateAgent");
      final String contactTel = JsonIO.readText(rq, "contactTel");
      final String summary = JsonIO.readText(rq, "summary");
      final String remarks = JsonIO.readText(rq, "remarks");
      final String address = JsonIO.readText(rq, "address");
      final String city = JsonIO.readText(rq, "city");
      final String postcode = JsonIO.readText(rq, "postcode");
      final String urlAd = JsonIO.readText(rq, "urlAd");
      final BigDecimal surface = JsonIO.readDecimal(rq, "surface");
      final BigDecimal price = JsonIO.readDecimal(rq, "price");
      final String floor = JsonIO.readText(rq, "floor");
      final boolean hasElevator = JsonIO.readBoolean(rq, "hasElevator");
      final boolean isOffMarket = JsonIO.readBoolean(rq, "isOffMarket");
      final int refTransportation = JsonIO.readInt(rq, "refTransportation");
      // A whole record needs a date; a time-only update may omit it.
      if (date == null && dataset == Dataset.record) {
         log.warn(
            "[{}] expat({}): visit place date undefined.",
            user.getPrincipal(),
            expat.getId()
         );
         call.sendError(400);
         return;
      }
      // The advert URL is checked by building a java.net.URL, which throws on a malformed string
      // or an unknown protocol. For example "flat-ad" with no protocol gives 400, and an absent
      // URL skips the check.
      if (urlAd != null) {
         try {
            new URL(urlAd);
         }
         catch (final Exception ex) {
            log.warn(
               "[{}] expat({}): visit place URL rejected: {}",
               user.getPrincipal(),
               expat.getId(),
               urlAd,
               ex
            );
            call.sendError(400);
            return;
         }
      }

      /* ------------------ */
      /* Store on database. */
      /* ------------------ */
      int generatedId = -1;
      try {
         switch (dataset) {
         case time:
            staffService.updateVisitPlaceTime(
               user,
               visitId,
               placeId,
               time
            );
            break;

         case record:
            // POST creates a place under the expatriate without a visit id; the service returns
            // the new row id.
            if (call.isPost()) {
               generatedId =
                  staffService.createVisitPlace(
                     user,
                     expat,
                     date,
                     time,
                     supplier,
                     realEstateAgent,
                     contactTel,
                     summary,
                     remarks,
                     address,
                     city,
                     postcode,
                     urlAd,
                     surface,
                     price,
                     floor,
                     hasElevator,
                     isOffMarket,
                     refTransportation
                  );
            }
            else if (call.isPut() && visitId > 0 && placeId > 0) {
               staffService.updateVisitPlace(
                  user,
                  expat,
                  visitId,
                  placeId,
                  date,
                  time,
                  supplier,
                  realEstateAgent,
                  contactTel,
                  summary,
                  remarks,
                  address,
                  city,
                  postcode,
                  urlAd,
                  surface,
                  price,
                  floor,
                  hasElevator,
                  isOffMarket,
                  refTransportation
               );
            }
            else {
               log.warn(
                  "forbidden: {}: {} -> {}",
                  call.getHttpMethod(),
                  visitId,
                  placeId
               );
               call.sendError(403);
               return;
            }
            break;

         // The selected dataset never reaches here, having returned earlier; this answers 500 for
         // any other constant.
         default:
            log.error("unexpected case: {}", dataset);
            call.sendError(500);
            return;
         }
      }
      catch (final AuthzException ex) {
         call.sendError(403);
         return;
      }
      catch (final ItemStoreException | RuntimeException eex) {
         log.error(
            "[{}] Failed to store visit place.",
            user.getPrincipal(),
            eex
         );
         call.sendError(500);
         return;
      }

      // For a created row, the Location is the route prefix, the expatriate id, "-" for the visit
      // and the new id. Expat 7 and new id 15 give "/api/sf/place/7/-/15", which is passed through
      // createUri.
      if (generatedId > 0) {
         call.setHttpStatusCode(201);
         call.setHeader(
            "Location",
            call
               .createUri(
                  SfExpatVisitPlaceData.ROUTE_URI.substring(
                     0,
                     SfExpatVisitPlaceData.ROUTE_URI.length() - 1
                  ) +
                  expat.getId() +
                  "/-/" +
                  generatedId
               )
               .toString()
         );
      }
      else {
         // Updates, and a create whose returned id is not positive, answer 205 without a body.
         call.setHttpStatusCode(205);
      }
      call.close();
   }

   /**
    * Insert or update supplier's selection status.
    *
    * @param call Service call
    * @param user Authenticated user
    * @param expat Visited expatriate
    * @param visitId Visit parent row identifier
    * @param placeId Visit place row identifier
    * @param rq JSON Payload
    *
    * @throws IOException Stream in/out error
    */
   private void storeSelected(
         final IHttpServiceCall call,
         final IStaffUser user,
         final IExpatriate expat,
         final int visitId,
         final int placeId,
         final JsonNode rq) throws IOException {
      /* ------------------ */
      /* Embedded Services. */
      /* ------------------ */
      final WebActivator activator = this.getActivator();
      final Logger log = this.getLogger();
      final IStaffService staffService = activator.getStaffService();
      final ISupplierService supplierService = activator.getSupplierService();

      // The flag and the supplier come straight from the body; a supplier that resolves to null
      // gives 400 with a warning, and nothing is stored.
      final boolean selected = JsonIO.readBoolean(rq, "selected");
      final ISupplier supplier =
         supplierService.getSupplier(
            JsonIO.readId(rq, "supplier")
         );
      if (supplier == null) {
         log.warn(
            "[{}] supplier undefined.",
            user.getPrincipal()
         );
         call.sendError(400);
         return;
      }

      /* ------------------ */
      /* Store on database. */
      /* ------------------ */
      try {
         // visitId and placeId are both positive here: the "selected" dataset is refused on POST,
         // so only PUT can reach this call, and PUT requires both ids.
         staffService.selectVisitPlace(
            user,
            expat,
            visitId,
            placeId,
            supplier,
            selected
         );
      }
      catch (final AuthzException ex) {
         call.sendError(403);
         return;
      }
      catch (final ItemStoreException | RuntimeException eex) {
         log.error(
            "[{}] Failed to store selected expat_visit_place({}).",
            user.getPrincipal(),
            placeId,
            eex
         );
         call.sendError(500);
         return;
      }

      // Success answers 205 without a body.
      call.setHttpStatusCode(205);
      call.close();
   }

   /**
    * Send data to front end.<br>
    * Without a visit identifier, the visits of the first visit type
    * overriding the visit date, using places and not archived are sent.<br>
    * With a visit identifier, only that visit is sent, and with a place
    * identifier, that visit place's dataset too.
    *
    * @param call Service call
    * @param user Authenticated user
    * @param expat Requested expatriate's relocation
    * @param visitId Visit row identifier
    * @param placeId Visit place row identifier
    *
    * @throws IOException Stream in/out error
    */
   private void fetchData(
         final IHttpServiceCall call,
         final IStaffUser user,
         final IExpatriate expat,
         final int visitId,
         final int placeId) throws IOException {
      /* There's no way to fetch a visit place out of its visit! */
      if (placeId > 0 && visitId <= 0) {
         call.sendError(404);
         return;
      }

      /* ------------------ */
      /* Embedded Services. */
      /* ------------------ */
      final WebActivator activator = this.getActivator();
      final Logger log = this.getLogger();
      final IExpatriateService expatService = activator.getExpatriateService();
      final ILocaleService ls = activator.getLocaleService();

      /* ------------------------------------------------------- */
      /* Without a visit, use the default visit type with places. */
      /* ------------------------------------------------------- */
      IVisitType visitType = null;
      // Without a visit id, the visit type comes from a search for one that overrides the visit
      // date, uses places and is not archived; if none is found the answer is 503.
      if (visitId <= 0) {
         visitType =
            expatService.findVisitType(
               type ->
                  type.isOverridingVisitDate() &&
                  type.isUsingPlaces() &&
                  !type.isArchived()
            );
         if (visitType == null) {
            call.sendError(503);
            return;
         }
      }
      List<IExpatriateVisit> visits;
      List<ILocomotionType> locomotionTypes;
      try {
         // visitType is null here when a visit id was given, and the list is then narrowed to that
         // visit below.
         visits =
            expatService.getVisits(
               expat,
               visitType
            );

         // Transportation types are fetched on every GET so the client can label the
         // refTransportation ids.
         locomotionTypes = expatService.getLocomotionTypeList();
      }
      catch (final FetchException | RuntimeException eex) {
         log.error(
            "[{}] cannot fetch visits," +
            " for expat({}) with visit_type({}).",
            user.getPrincipal(),
            expat.getId(),
            visitType != null ? visitType.getId() : null,
            eex
         );
         call.sendError(500);
         return;
      }

      /* ----------- */
      /* Filtering. */
      /* ----------- */
      IExpatriateVisitPlace p = null;
      // The list is copied only when it must be filtered or sorted, so removeIf and sort never
      // change the list the service returned. A single visit with no visit id is sent as is.
      if (visits.size() > 1 || visitId > 0) {
         visits = new ArrayList<>(visits);
         if (visitId > 0) {
            // Keeps only the requested visit; if none is left, the visit is not among the
            // expatriate's visits and the answer is 404.
            visits.removeIf(
               candidate ->
               candidate.getId() != visitId
            );
            if (visits.isEmpty()) {
               call.sendError(404);
               return;
            }
            final IExpatriateVisit v = visits.get(0);
            // The response then describes the requested visit's own type rather than the default
            // one.
            visitType = v.getVisitType();
            if (placeId > 0) {
               /* -------------- */
               /* Linear search. */
               /* -------------- */
               for (final IExpatriateVisitPlace place : v.getPlaces()) {
                  if (place.getId() == placeId) {
                     p = place;
                     break;
                  }
               }
               if (p == null) {
                  call.sendError(404);
                  return;
               }
            }
         }
         else {
            /* Sort visits by identifier. */
            visits.sort(Comparator.comparingInt(IRow::getId));
         }
      }

      // HEAD runs every lookup and check of GET, so it returns the same error statuses. It then
      // stops after setting the JSON content type and writes no body.
      if (call.isHead()) {
         this.setJsonContentType(call);
         call.close();
         return;
      }

      // The generator is closed by try-with-resources, which ends the response body even if a
      // write throws.
      try (JsonGenerator json = this.createJsonGenerator(call)) {
         json.writeStartObject();
         // The visit type is written as an object keyed by its decimal id, e.g.
         // {"visitType":{"12":{"id":12,...}}}, and is left out when no type is known.
         if (visitType != null) {
            json.writeObjectFieldStart("visitType");
            json.writeObjectFieldStart(Integer.toString(visitType.getId(), 10));

            json.writeNumberField("id", visitType.getId());
            /* ----------- */
            /* Text data. */
            /* ----------- */
            JsonIO.writeOptionalText(
               json,
               "name",
               visitType.getName()
            );
            // localeName is the type's text for the user from the locale service, sent next to its
            // raw name.
            JsonIO.writeOptionalText(
               json,
               "localeName",
               ls.getText(user, visitType)
            );
            /* -------------- */
            /* Flags values. */
            /* -------------- */
            JsonIO.writeOptionalBoolean(
               json,
               "overridingVisitDate",
               visitType.isOverridingVisitDate()
            );
            JsonIO.writeOptionalBoolean(
               json,
               "usingPlaces",
               visitType.isUsingPlaces()
            );
            JsonIO.writeOptionalBoolean(
               json,
               "archived",
               visitType.isArchived()
            );

            json.writeEndObject();
            json.writeEndObject();
         }
         // One object per remaining visit: just the requested one, or every visit returned for the
         // default type.
         json.writeArrayFieldStart("visit");
         for (final IExpatriateVisit visit : visits) {
            json.writeStartObject();
            json.writeNumberField(
               "id",
               visit.getId()
            );
            JsonIO.writeLocalDate(
               json,
               "date",
               visit.getVisitDate()
            );
            JsonIO.writeLocalTime(
               json,
               "time",
               visit.getVisitTime()
            );
            JsonIO.writeOptionalId(
               json,
               "type",
               visit.getVisitType()
            );
            JsonIO.writeOptionalId(
               json,
               "supplier",
               visit.getSupplierId()
            );
            JsonIO.writeOptionalText(
               json,
               "subject",
               visit.getSubject()
            );
            JsonIO.writeOptionalBoolean(
               json,
               "cancelled",
               visit.isCancelled()
            );
            JsonIO.writeOptionalBoolean(
               json,
               "completed",
               visit.isCompleted()
            );
            JsonIO.writeOptionalId(
               json,
               "refTransportation",
               visit.getRefTransportation()
            );

            json.writeEndObject();
         }
         json.writeEndArray();

         json.writeArrayFieldStart("transportationTypes");
         for (final ILocomotionType locomotionType : locomotionTypes) {
            json.writeStartObject();
            json.writeNumberField(
               "id",
               locomotionType.getId()
            );
            JsonIO.writeOptionalText(
               json,
               "label",
               locomotionType.getLabel()
            );
            json.writeEndObject();
         }
         json.writeEndArray();

         // The place array holds at most the one requested place, and appears only when a place id
         // was given and found.
         if (p != null) {
            /* ---------------------------------------------------- */
            /* Push exclusively a visit place's dataset to client. */
            /* ---------------------------------------------------- */
            json.writeArrayFieldStart("place");

            json.writeStartObject();
            json.writeNumberField(
               "id",
               p.getId()
            );

            JsonIO.writeLocalDate(
               json,
               "date",
               p.getVisitDate()
            );
            JsonIO.writeLocalTime(
               json,
               "time",
               p.getVisitTime()
            );
            JsonIO.writeOptionalId(
               json,
               "supplier",
               p.getSupplier()
            );
            JsonIO.writeOptionalText(
               json,
               "realEstateAgent",
               p.getRealEstateAgent()
            );
            JsonIO.writeOptionalText(
               json,
               "contactTel",
               p.getContactTel()
            );
            JsonIO.writeOptionalText(
               json,
               "summary",
               p.getSummary()
            );
            JsonIO.writeOptionalText(
               json,
               "remarks",
               p.getRemarks()
            );
            JsonIO.writeOptionalText(
               json,
               "address",
               p.getAddressLine()
            );
            JsonIO.writeOptionalText(
               json,
               "city",
               p.getCityLine()
            );
            JsonIO.writeOptionalText(
               json,
               "postcode",
               p.getPostCodeLine()
            );
            // The advert URL is sent in its external string form, or as null when absent.
            JsonIO.writeOptionalText(
               json,
               "urlAd",
               (p.getAdvertUrl() != null ? p.getAdvertUrl().toExternalForm() : null)
            );
            JsonIO.writeDecimal(
               json,
               "surface",
               p.getSurface()
            );
            JsonIO.writeDecimal(
               json,
               "price",
               p.getPrice()
            );
            JsonIO.writeOptionalText(
               json,
               "floor",
               p.getFloor()
            );
            JsonIO.writeOptionalBoolean(
               json,
               "hasElevator",
               p.hasElevator()
            );
            JsonIO.writeOptionalBoolean(
               json,
               "isOffMarket",
               p.isOffMarket()
            );

            json.writeEndObject();

            json.writeEndArray();
         }
         json.writeEndObject();
      }
   }
}
