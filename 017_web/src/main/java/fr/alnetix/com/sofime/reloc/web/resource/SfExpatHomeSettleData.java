/*
 * Serves HEAD, GET and PUT requests for one expatriate's home-settling record, addressed by a
 * positive numeric id taken from the address's file name. Each request first resolves an SF or CT
 * staff user and rejects CT users who cannot access the expat. It then loads the record and
 * indexes the home-search relocation services by the suppliers attached to them, narrowed to the
 * record's chosen service when one is set. A PUT hands that supplier-to-services index to
 * doUpdate, which picks a service and writes the record. GET and HEAD go through Last-Modified
 * revalidation, and GET then streams a JSON object with supplier, energy class and rent guarantee
 * lookups plus the record's current fields.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IHousingEnergyClass;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentGuarantee;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IHomeSettle;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

public final class SfExpatHomeSettleData extends AbstractResource implements IAddressableService {

   /**
    * ROUTE_URI is the path prefix given to the superclass; the expat id is the segment after it,
    * as returned by getFileName().
    */
   public static final String
         ROUTE_URI = "/api/sf/expat/home/settle/",
         ROUTE_ID = "sfExpatHomeSettle";

   public SfExpatHomeSettleData(WebActivator activator) {

      super(activator, ROUTE_URI);
   }

   @Override
   public void serviceCall(IHttpServiceCall call) throws IOException {

      // Only HEAD, GET and PUT go further; on any other method the call returns here without
      // touching the record.
      if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET,
            IHttpServiceCall.HTTP_METHOD_PUT)) {
         return;
      }

      final int expatId;
      {
         // A result below 1 is treated as no such record, so id 0 (or whatever the helper yields
         // for a non-numeric segment) gives 404 before the user is resolved.
         final int r = toSafeUInt32(call.getAddress().getFileName());
         expatId = r;
         if (r < 1) {
            call.sendError(404);
            return;
         }
      }

      // Only SF and CT profiles are accepted; a null user means the request was rejected and this
      // method writes nothing further.
      final IStaffUser user = requireStaffUser(call, EnumSet.of(IStaffUser.Profile.SF, IStaffUser.Profile.CT));

      if (user == null) {
         return;
      }

      final WebActivator activator = getActivator();

      final Logger log = getLogger();
      final IStaffService staffService = activator.getStaffService();
      final ISupplierService supplierService = activator.getSupplierService();
      final IExpatriateService expatriateService = activator.getExpatriateService();
      final IHomeSettle expatHomeSettle;
      final List<ISupplier> accessibleSuppliers;
      final List<IHousingEnergyClass> housingEnergyClasses;
      final List<IRentGuarantee> rentGuarantees;

      // All data access and, for PUT, the whole of doUpdate run inside this try, so a
      // FetchException or any RuntimeException from either is logged and becomes a 500.
      try { // *** fetch data ***

         // - check access to this expat
         final TIntCollection accessibleExpats = staffService.fetchAccessibleExpatIds(user);

         // The accessible-expat list only restricts CT users. Example: a CT user with accessible
         // ids {3, 7} asking for 5 gets 403, while an SF user asking for 5 gets through.
         if (!accessibleExpats.contains(expatId) && IStaffUser.Profile.CT == user.getProfile()) {

            call.sendError(403);
            return;
         }

         {
            // A null record means this expat has no home-settle data, which is sent as 404.
            final IHomeSettle r = staffService.fetchExpatHomeSettle(user, expatId);
            expatHomeSettle = r;
            if (r == null) {
               call.sendError(404);
               return;
            }
         }

         // - load home_search services
         final TIntObjectMap<SortedSet<IRelocationService>> servicesBySupplier;
         final TIntSet suppliers;

         servicesBySupplier = new TIntObjectHashMap<>();
         suppliers = new TIntHashSet();

         // When the record already names a service (id > 0), only that service is kept, so a PUT
         // can only choose a supplier attached to it; with id 0, every home-search service
         // contributes.
         final List<IRelocationService> hsServices = expatriateService.listServices(IRelocationService::isHomeSearch);

         for (final IRelocationService svc : hsServices) {

            if (expatHomeSettle.getHomeSearchServiceId() > 0) {

               if (svc.getId() != expatHomeSettle.getHomeSearchServiceId()) {
                  continue;
               }
            }

            final TIntCollection supplierIds = svc.getSupplierIds();

            if (!supplierIds.isEmpty()) {

               suppliers.addAll(supplierIds);

               final TIntIterator its = supplierIds.iterator();

               while (its.hasNext()) {

                  final int supplierId = its.next();

                  // One supplier may sit under several services. Each supplier gets a TreeSet, so
                  // its services are held in natural order and doUpdate's first() is repeatable.
                  SortedSet<IRelocationService> services = servicesBySupplier.get(supplierId);

                  if (services == null) {

                     services = new TreeSet<>();
                     servicesBySupplier.put(supplierId, services);
                  }

                  services.add(svc);
               }
            }
         }

         // Only suppliers attached to a kept home-search service are listed; these are the choices
         // sent to the client.
         accessibleSuppliers =
               supplierService.listSuppliers((supplier) -> {
                  return suppliers.contains(supplier.getId());
               });

         housingEnergyClasses = expatriateService.listHousingEnergyClasses();
         rentGuarantees = expatriateService.listRentGuarantees();

         // doUpdate writes its own response, so a PUT never reaches the caching or JSON output
         // below.
         if (call.isPut()) {
            doUpdate(call, user, expatHomeSettle, servicesBySupplier);
            return;
         }

      } catch (FetchException | RuntimeException ex) {

         log.error("[{}] Data access fault.", user.getPrincipal(), ex);
         call.sendError(500);
         return;
      }

      // The activator derives Last-Modified from the call, the record's timestamp and the
      // services' timestamp.
      final long lastModified = activator.getLastModified(call,
            expatHomeSettle.getLastModified(), expatriateService.getServicesLastModified());

      call.setLastModified(lastModified);

      // This is set before the 304 check, so both the 304 and the full response carry it.
      mustRevalidate(call, 0);

      final long ifModifiedSince = call.getIfModifiedSince();

      // With caching enabled, a client whose If-Modified-Since is at or after lastModified gets a
      // bodiless 304. For example, lastModified 1000 with If-Modified-Since 1000 counts as not
      // modified.
      if (!cacheDisabled(call) && ifModifiedSince >= lastModified) {

         call.setHttpStatusCode(304);
         call.close();
         return;
      }

      // HEAD returns only headers, with the same JSON content type that GET would send.
      if (call.isHead()) {
         setJsonContentType(call);
         call.close();
         return;
      }

      // Each lookup is an object keyed by the decimal id string, e.g. supplier 12 is written under
      // "12", followed by a "fields" object holding the record.
      try (final JsonGenerator json = createJsonGenerator(call)) {

         json.writeStartObject();

         json.writeObjectFieldStart("supplier");

         for (final ISupplier supplier : accessibleSuppliers) {

            json.writeObjectFieldStart(Integer.toString(supplier.getId(), 10));

            json.writeNumberField("id", supplier.getId());
            json.writeStringField("name", supplier.getName());

            JsonIO.writeOptionalId(json, "type", supplier.getType());
            JsonIO.writeOptionalBoolean(json, "archived", supplier.isArchived());

            json.writeEndObject(); // supplier.[id]
         }

         json.writeEndObject(); // supplier

         json.writeObjectFieldStart("energyClasses");

         for (final IHousingEnergyClass energyClass : housingEnergyClasses) {
            json.writeObjectFieldStart(Integer.toString(energyClass.getId(), 10));
            json.writeNumberField("id", energyClass.getId());
            json.writeStringField("name", energyClass.getLabel());
            json.writeEndObject(); // energyClasses.[id]
         }

         json.writeEndObject(); // energyClasses

         json.writeObjectFieldStart("rentGuarantees");

         for (final IRentGuarantee rentGuarantee : rentGuarantees) {
            json.writeObjectFieldStart(Integer.toString(rentGuarantee.getId(), 10));
            json.writeNumberField("id", rentGuarantee.getId());
            json.writeStringField("name", rentGuarantee.getLabel());
            json.writeEndObject(); // rentGuarantees.[id]
         }

         json.writeEndObject(); // rentGuarantees

         // * home settle fields
         json.writeObjectFieldStart("fields");

         JsonIO.writeOptionalText(json, "addressFinal", expatHomeSettle.getAddressFinal());

         JsonIO.writeOptionalId(json, "homeSearchSupplier", expatHomeSettle.getHomeSearchSupplierId());
         JsonIO.writeOptionalId(json, "homeSearchService", expatHomeSettle.getHomeSearchServiceId());

         JsonIO.writeOptionalText(json, "floor", expatHomeSettle.getFloor());
         JsonIO.writeOptionalText(json, "digicode1", expatHomeSettle.getDigicode1());
         JsonIO.writeOptionalText(json, "digicode2", expatHomeSettle.getDigicode2());

         JsonIO.writeDecimal(json, "surface", expatHomeSettle.getSurface());

         JsonIO.writeOptionalText(json, "insurance", expatHomeSettle.getInsurance());
         JsonIO.writeOptionalText(json, "internet", expatHomeSettle.getInternet());
         JsonIO.writeOptionalText(json, "electricity", expatHomeSettle.getElectricity());
         JsonIO.writeOptionalText(json, "gasContract", expatHomeSettle.getGasContract());

         JsonIO.writeOptionalBoolean(json, "furnished", expatHomeSettle.isFurnished());
         JsonIO.writeOptionalBoolean(json, "unfurnished", expatHomeSettle.isUnfurnished());
         JsonIO.writeOptionalBoolean(json, "horsMarche", expatHomeSettle.isHorsMarche());

         JsonIO.writeOptionalBoolean(json, "rentTypeCodeCivil", expatHomeSettle.isRentTypeCodeCivil());
         JsonIO.writeOptionalBoolean(json, "rentTypeLoiAlur", expatHomeSettle.isRentTypeLoiAlur());
         JsonIO.writeOptionalBoolean(json, "rentTypeHighIncome", expatHomeSettle.isRentTypeHighIncome());
         JsonIO.writeDecimal(json, "rentPrice", expatHomeSettle.getRentPrice());
         JsonIO.writeDecimal(json, "deposit", expatHomeSettle.getDeposit());

         // housingMgr and the other text and decimal keys here are the same names that doUpdate
         // reads back from a PUT body.
         JsonIO.writeOptionalText(json, "housingMgr", expatHomeSettle.getHousingManager());
         JsonIO.writeOptionalText(json, "remarks", expatHomeSettle.getRemarks());

         JsonIO.writeLocalDate(json, "arrival", expatHomeSettle.getArrival());
         JsonIO.writeLocalDate(json, "moving", expatHomeSettle.getMoving());

         json.writeEndObject(); // home settle fields

         json.writeEndObject(); // data
      }
   }

   /**
    * Parses the PUT body and resolves the chosen supplier to one of its home-search services, then
    * passes every field to updateExpatHomeSettle. It replies 400 when the supplier has no usable
    * service, 403 on AuthzException, 500 on ItemStoreException and 205 on success.
    * servicesBySupplier must be the index built in serviceCall.
    */
   private void doUpdate(final IHttpServiceCall call,
         final IStaffUser user,
         final IHomeSettle expatHomeSettle,
         final TIntObjectMap<SortedSet<IRelocationService>> servicesBySupplier)
               throws IOException {

      final Logger log = getLogger();
      final WebActivator activator = getActivator();
      final IStaffService staffService = activator.getStaffService();
      final ISupplierService supplierService = activator.getSupplierService();

      final JsonNode rq = createJsonObjectModel(call);

      final ISupplier homeSearchSupplier;
      final IRelocationService homeSearchService;

      // When getSupplier returns null, both the supplier and the service are passed to the update
      // as null.
      final ISupplier supplier = supplierService.getSupplier(JsonIO.readId(rq, "homeSearchSupplier"));
      IRelocationService service = null;

      if (supplier != null) {

         // A supplier absent from the index, i.e. not attached to any kept home-search service,
         // gets null here and ends in 400.
         final SortedSet<IRelocationService> srvs = servicesBySupplier.get(supplier.getId());

         if (srvs != null && !srvs.isEmpty()) {

            // The record's current service is preferred if this supplier offers it; otherwise the
            // first in TreeSet order is taken. Example: a record with service 9 and a set
            // containing 9 picks 9, while a record with service 0 picks srvs.first().
            if (expatHomeSettle.getHomeSearchServiceId() > 0) {

               for (final IRelocationService it : srvs) {

                  if (it.getId() == expatHomeSettle.getHomeSearchServiceId()) {
                     service = it;
                     break;
                  }
               }
            }

            if (service == null) {

               service = srvs.first();
            }
         }

         if (service == null) {

            log.warn("[{}] expat({}): cannot select home_search service for supplier({}).",
                  user.getPrincipal(),
                  expatHomeSettle.getId(),
                  supplier.getId());

            call.sendError(400);
            return;
         }

         // Having several candidate services is only logged; the choice made above stands.
         if (srvs.size() > 1) {

            log.warn("[{}] expat({}): supplier({}) associated with multiple home_search services, using service({}).",
                  user.getPrincipal(),
                  expatHomeSettle.getId(),
                  supplier.getId(),
                  service.getId());
         }

         homeSearchSupplier = supplier;
         homeSearchService = service;

      } else {
         homeSearchSupplier = null;
         homeSearchService = null;
      }

      try {

         // Arguments must follow updateExpatHomeSettle's parameter order, and many are same-typed
         // text or boolean values, so a swap still compiles. An energyClass or rentGuarantee of 0
         // is passed as null, so 0 never reaches the service as an id.
         staffService.updateExpatHomeSettle(user,
               expatHomeSettle.getId(),
               JsonIO.readText(rq, "addressFinal"),
               homeSearchSupplier,
               homeSearchService,
               JsonIO.readDecimal(rq, "surface"),
               JsonIO.readDecimal(rq, "rentPrice"),
               JsonIO.readDecimal(rq, "deposit"),
               JsonIO.readText(rq, "housingMgr"),
               JsonIO.readText(rq, "floor"),
               JsonIO.readText(rq, "digicode1"),
               JsonIO.readText(rq, "digicode2"),
               JsonIO.readBoolean(rq, "furnished"),
               JsonIO.readBoolean(rq, "unfurnished"),
               JsonIO.readBoolean(rq, "horsMarche"),
               JsonIO.readBoolean(rq, "rentTypeCodeCivil"),
               JsonIO.readBoolean(rq, "rentTypeLoiAlur"),
               JsonIO.readBoolean(rq, "rentTypeHighIncome"),
               JsonIO.readText(rq, "insurance"),
               JsonIO.readText(rq, "electricity"),
               JsonIO.readText(rq, "gasContract"),
               JsonIO.readText(rq, "internet"),
               JsonIO.readText(rq, "remarks"),
               JsonIO.readLocalDate(rq, "settlingDate"),
               JsonIO.readBoolean(rq, "publicTransportationAt15"),
               JsonIO.readBoolean(rq, "pmrAccess"),
               JsonIO.readBoolean(rq, "bikePoint"),
               JsonIO.readText(rq, "commuteTime"),
               JsonIO.readInt(rq, "energyClass") != 0 ? (Integer) JsonIO.readInt(rq, "energyClass") : null,
               JsonIO.readInt(rq, "rentGuarantee") != 0 ? (Integer) JsonIO.readInt(rq, "rentGuarantee") : null);

      } catch (final AuthzException ex) {
         call.sendError(403);
         return;

      } catch (final ItemStoreException ex) {

         log.error("[{}] expat({}): update failed.", user.getPrincipal(), expatHomeSettle.getId(), ex);
         call.sendError(500);
         return;
      }

      // 205 Reset Content tells the client to reset its document view, and noCache keeps this
      // response out of caches.
      call.noCache();
      call.setHttpStatusCode(205);
      call.close();
   }
}
