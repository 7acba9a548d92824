/*
 * Handles PUT requests that change one aspect of an expatriate's visit. The body's "dataset" field
 * picks which one: date and time, address, supplier or remarks. The visit id comes from the path,
 * and the user must hold the SF or CT staff profile. The body is validated before exactly one
 * staff-service update runs. Refused authorization becomes 403, storage or runtime failures are
 * logged and become 500, and success answers 205 with no body.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Update of visits dates, addresses, suppliers, etc. of
 * an expatriate's relocation.
 */
public final class SfExpatVisitData extends AbstractResource
      implements IAddressableService {
   /**
    * Static context path.
    */
   public static final String ROUTE_URI = "/api/sf/appointment/*";
   /**
    * Route identifier.
    */
   public static final String ROUTE_ID = "sfExpatAppointment";
   /**
    * Pattern to extract parameters from URL path.
    */
   private static final Pattern ROUTE_PATTERN = Pattern.compile(
         "^" +
         SfExpatVisitData.ROUTE_URI.substring(0, SfExpatVisitData.ROUTE_URI.length() - 1) +
         "(?<visit>[0-9]{1,9})$"
   );
   /**
    * Type of data to update, and criteria for request processing.
    */
   private enum Dataset {
      /**
       * Date and/or Time.
       */
      datetime,
      /**
       * Address, City, etc.
       */
      address,
      /**
       * Linked Supplier.
       */
      supplier,
      /**
       * Remarks.
       */
      remarks
   }
   /* ***************************************************************** */

   /**
    * Create a new instance.
    *
    * @param activator Service container
    */
   public SfExpatVisitData(final WebActivator activator) {
      // Passes the wildcard route to the base resource; ROUTE_PATTERN reuses the same string
      // without its trailing star, so the two stay in step.
      super(activator, SfExpatVisitData.ROUTE_URI);
   }

   @Override
   public void serviceCall(final IHttpServiceCall call) throws IOException {
      // Only PUT continues; for any other method the call returns at once.
      if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_PUT)) {
         return;
      }

      int visitId = -1;
      // The pattern is the route prefix followed by one to nine digits, so
      // "/api/sf/appointment/42" yields visit 42. Extra segments or ten digits fail to match and
      // leave the id at -1.
      final Matcher m = SfExpatVisitData.ROUTE_PATTERN.matcher(call.getContextAddress());
      if (m.matches()) {
         visitId = this.toSafeUInt32(m.group("visit"));
      }
      // A non-matching path and an id of 0 both fall below 1 and get 404.
      if (visitId < 1) {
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

      /* -------------------------------- */
      /* >> Request JSON Data Objects << */
      /* -------------------------------- */
      final JsonNode rq = this.createJsonObjectModel(call);
      // valueOf is case-sensitive and throws on a null or unknown name; both are
      // RuntimeExceptions, so "Remarks", "foo" or a missing field all leave dataset null.
      Dataset dataset = null;
      try {
         dataset = Dataset.valueOf(JsonIO.readText(rq, "dataset"));
      }
      catch (final RuntimeException rex) {
         /* unknown or missing dataset: rejected below */
      }

      if (dataset == null) {
         call.sendError(400);
         return;
      }

      /* ----------------------------------------------------------- */
      /* To avoid time data without date data, validate time first. */
      /* ----------------------------------------------------------- */
      final LocalDate date = JsonIO.readLocalDate(rq, "date");
      final LocalTime time = JsonIO.readLocalTime(rq, "time");
      // A time without a date gives 400; a date without a time passes.
      if (time != null && date == null) {
         call.sendError(400);
         return;
      }

      /* ---------- */
      /* Variables. */
      /* ---------- */
      final String address = JsonIO.readText(rq, "address");
      final String city = JsonIO.readText(rq, "city");
      final String postcode = JsonIO.readText(rq, "postcode");
      final int supplierId = JsonIO.readId(rq, "supplier");
      final String remarks = JsonIO.readText(rq, "remarks");

      /* ------------------ */
      /* Embedded Services. */
      /* ------------------ */
      final WebActivator activator = this.getActivator();
      final Logger log = this.getLogger();
      final IStaffService staffService = activator.getStaffService();

      /* ------------------ */
      /* Store on database. */
      /* ------------------ */
      try {
         // Exactly one update runs per request, so changing both address and remarks takes two
         // calls.
         switch (dataset) {
         case datetime:
            staffService.updateVisitTime(
               user,
               visitId,
               date,
               time
            );
            break;
         case address:
            staffService.updateVisitAddress(
               user,
               visitId,
               address,
               city,
               postcode
            );
            break;
         case supplier:
            staffService.updateVisitSupplier(
               user,
               visitId,
               supplierId
            );
            break;

         case remarks:
            staffService.updateVisitRemarks(
               user,
               visitId,
               remarks
            );
            break;

         // Reached only by a Dataset constant added without a matching case here; it answers 500
         // and logs the value.
         default:
            call.sendError(500);
            log.error("unexpected case: {}", dataset);
            return;
         }
      }
      catch (final AuthzException ex) {
         call.sendError(403);
         return;
      }
      catch (final ItemStoreException | RuntimeException eex) {
         log.error(
            "[{}] Failed to update {}.",
            user.getPrincipal(),
            dataset,
            eex
         );
         call.sendError(500);
         return;
      }

      // 205 Reset Content reports success and tells the client to reset its view; no body is
      // written.
      call.setHttpStatusCode(205);
      call.close();
   }
}
