/*
 * Handles PUT and DELETE calls that add or withdraw document requests for an expatriate. Both read
 * a JSON body with "refExpat" and a "documentTypeList" array, and pass the caller's authenticated
 * ticket to the expatriate document service once per array element. PUT requests each element's
 * "refType" for the expatriate, and DELETE withdraws each element's "id". A store failure on any
 * element is rethrown unchecked and ends the call.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.regex.Pattern;

public class SfRequestExpatDocument extends AbstractResource
implements IAddressableService {
   /**
    * Resource path.
    */
   public static final String ROUTE_URI = "/api/doc/request/*";
   /**
    * Route identifier.
    */
   public static final String ROUTE_ID = "sfRequestDocuments";
   /**
    * Pattern to extract parameters from URL path.
    */
   private static final Pattern ROUTE_PATTERN = Pattern.compile(
      "^" +
      SfRequestExpatDocument.ROUTE_URI +
      "(?<staff>[0-9]{1,9})/(?<expat>[0-9]{1,9})/??(?<docId>[0-9]{1,9})??$"
   );

   /**
    * Create a new instance.
    *
    * @param activator Service container
    */
   public SfRequestExpatDocument(final WebActivator activator) {
      super(activator, SfRequestExpatDocument.ROUTE_URI);
   }

   @Override
   public void serviceCall(final IHttpServiceCall call) throws IOException {
      // Only PUT and DELETE continue; any other method returns here.
      if (! call.allowMethods(IHttpServiceCall.HTTP_METHOD_PUT, IHttpServiceCall.HTTP_METHOD_DELETE)) {
         return;
      }
      this.toSafeUInt32(call.getAddress().getFileName());
      this.getActivator();

      // The two checks are exclusive, so exactly one handler runs.
      if (call.isPut()) {
         this.requestDocumentForExpat(call);
      }
      if (call.isDelete()) {
         this.unRequestDocumentForExpat(call);
      }
   }

   private void requestDocumentForExpat(final IHttpServiceCall call) throws IOException {

      /* ------------------ */
      /* Embedded Services. */
      /* ------------------ */
      final WebActivator activator = this.getActivator();
      activator.getHttpLogger();
      final IExpatDocumentService ds = activator.getExpatDocumentService();

      this.getAuthenticatedUser(call);
      // The ticket, not a staff user object, identifies the caller to the document service.
      final ITicket ticket = this.getAuthenticatedTicket(call);

      /* -------- */
      /* Inputs. */
      /* -------- */
      final JsonNode json = createJsonObjectModel(call);
      final JsonNode ndRefExpat = json.get("refExpat");
      final JsonNode ndDocumentTypeList = json.get("documentTypeList");

      // Only a JSON integer counts: a missing field or a string such as "12" gives 0.
      final int refExpat = ndRefExpat != null && ndRefExpat.isInt() ? ndRefExpat.asInt() : 0;
      // A missing or non-array list skips the loop, and the call is still closed.
      if (ndDocumentTypeList instanceof ArrayNode) {
         for (final JsonNode documentType : ndDocumentTypeList) {
            try {
               // An ItemStoreException is wrapped in a RuntimeException, so it leaves serviceCall:
               // later elements are skipped and close is not reached.
               ds.requestExpatDocument(ticket, refExpat, JsonIO.readId(documentType, "refType"));
            } catch (ItemStoreException e) {
               throw new RuntimeException(e);
            }
         }
      }

      call.close();
   }

   private void unRequestDocumentForExpat(final IHttpServiceCall call) throws IOException {

      /* ------------------ */
      /* Embedded Services. */
      /* ------------------ */
      final WebActivator activator = this.getActivator();
      activator.getHttpLogger();
      final IExpatDocumentService ds = activator.getExpatDocumentService();

      this.getAuthenticatedUser(call);
      final ITicket ticket = this.getAuthenticatedTicket(call);

      /* -------- */
      /* Inputs. */
      /* -------- */
      final JsonNode json = createJsonObjectModel(call);
      final JsonNode ndRefExpat = json.get("refExpat");
      final JsonNode ndDocumentTypeList = json.get("documentTypeList");

      final int refExpat = ndRefExpat != null && ndRefExpat.isInt() ? ndRefExpat.asInt() : 0;
      if (ndDocumentTypeList instanceof ArrayNode) {
         for (final JsonNode documentType : ndDocumentTypeList) {
            try {
               // Elements are matched by their own "id" here, not by "refType" as on PUT.
               ds.unRequestExpatDocument(ticket, JsonIO.readId(documentType, "id"));
            } catch (ItemStoreException e) {
               throw new RuntimeException(e);
            }
         }
      }
   }
}
