/*
 * Handles GET and PUT for an expatriate's immigration data, addressed by a numeric id taken from
 * the address's file name. A PUT reads from the JSON body the visa, residence-permit, prefecture
 * and consulate dates, identity numbers and statuses for the expat, the spouse and two children,
 * plus a list of assigned services. It passes all of them to updateExpatImmigration and answers
 * 205. A GET writes an empty JSON object. Requests need a staff user from requireStaffUser, and
 * SfService carries each service entry from the body into the update.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfServicePrototype;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class SfExpatImmigrationData extends AbstractResource implements IAddressableService {
   /**
    * ROUTE_URI is the path prefix given to the superclass; the expat id is the segment after it.
    */
   public static final String 
   ROUTE_URI = "/api/expat/sfImmigrationData/",
   ROUTE_ID = "sfImmigrationData";

	public SfExpatImmigrationData(WebActivator activator) {
		super(activator, ROUTE_URI);
	}
	
	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {
		
		// Only PUT and GET go further; HEAD is not in this list.
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_PUT, IHttpServiceCall.HTTP_METHOD_GET)) {
			return;
		}
		
	      final int expatId;
	      {
	         // expatId is whatever toSafeUInt32 yields for the last segment, and it is passed
	         // straight to the update.
	         final int r = toSafeUInt32(call.getAddress().getFileName());
	         expatId = r; 
	      }
	      // No profile set is passed here; a null user means the request was rejected and nothing
	      // more is written.
	      final IStaffUser user = requireStaffUser(call);
	      if (user == null) {
	         return;
	      }
	      final WebActivator activator = getActivator();
		
		
		if (call.isPut()) {
			update(call,user, expatId);
		}
		
		// PUT and GET are checked separately, and a FetchException from sendData is rethrown
		// unchecked.
		if (call.isGet()) {
			try {
				sendData(call, user);
			} catch (FetchException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Any exception while reading the body or updating is rethrown as a RuntimeException, so the
	 * 205 at the end is sent only after a successful update.
	 */
	private void update(IHttpServiceCall call, IStaffUser user, int expatId) throws IOException {
		
		
		// parameters
	      final JsonNode rq = createJsonObjectModel(call);
	      
	      //store param
	      WebActivator activator = getActivator();
	      IExpatriateService expatService = activator.getExpatriateService();
	      try {
	    	  final LocalDate datePrefecture = JsonIO.readLocalDate(rq, "datePrefecture");
	    	  final LocalDate dateConsulate = JsonIO.readLocalDate(rq, "dateConsulate");
		      final LocalDate datePrefectureFamily = JsonIO.readLocalDate(rq, "datePrefectureFamily");
		      final LocalDate dateConsulateFamily = JsonIO.readLocalDate(rq, "dateConsulateFamily");
	    	  final LocalDate dateStartVisa = JsonIO.readLocalDate(rq, "dateStartVisa");
	    	  final LocalDate dateEndVisa = JsonIO.readLocalDate(rq, "dateEndVisa");
	    	  final LocalDate dateEndVisaSpouse = JsonIO.readLocalDate(rq, "dateEndVisaSpouse");
	    	  final LocalDate dateEndResPermit = JsonIO.readLocalDate(rq, "dateEndResPermit");
	    	  // Text fields are trimmed before storage, which requires readText to return a
	    	  // non-null string for each of these keys.
	    	  final String prefecture = JsonIO.readText(rq, "prefecture").trim();
	    	  final String expatForeignNumber = JsonIO.readText(rq, "expatForeignNumber").trim();
	    	  final String immigId = JsonIO.readText(rq, "immigId").trim();
	    	  final String anefPass = JsonIO.readText(rq, "anefPass").trim();
	    	  final String immigTelExpat = JsonIO.readText(rq, "expatTel").trim();
	    	  
	    	  // serviceFamilyActive decides whether the spouse and child text fields below are
	    	  // read from the body or passed as null.
	    	  final Boolean serviceFamilyActive = JsonIO.readBoolean(rq, "serviceFamilyActive");
	    	  final Boolean DCEMActive = JsonIO.readBoolean(rq, "DCEMActive");
	    	  // Statuses use 0 to mean none: for example, a paperlessStatus of 0 becomes null and
	    	  // 3 stays 3.
	    	  Integer paperlessStatus = JsonIO.readInt(rq, "paperlessStatus");
	    	  paperlessStatus = paperlessStatus != 0 ? paperlessStatus : null;
	    	  Integer immigrationStatusExpat = JsonIO.readInt(rq, "immigrationStatusExpat");
	    	  immigrationStatusExpat = immigrationStatusExpat != 0 ? immigrationStatusExpat : null;
	    	  Integer immigrationStatusSpouse = JsonIO.readInt(rq, "immigrationStatusSpouse");
	    	  immigrationStatusSpouse = immigrationStatusSpouse != 0 ? immigrationStatusSpouse : null;
	    	  Integer immigrationStatusChildren = JsonIO.readInt(rq, "immigrationStatusChildren");
	    	  immigrationStatusChildren = immigrationStatusChildren != 0 ? immigrationStatusChildren : null;

	    	  // Family
	    	  final String spouseForeignNumber = serviceFamilyActive ? JsonIO.readText(rq, "spouseForeignNumber").trim() : null;
	    	  final String spouseAnefPass = serviceFamilyActive ? JsonIO.readText(rq, "spouseAnefPass").trim() : null;
	    	  final String spouseImmigId = serviceFamilyActive ? JsonIO.readText(rq, "spouseImmigId").trim() : null;
	    	  final String spouseTel = serviceFamilyActive ? JsonIO.readText(rq, "spouseTel").trim() : null;
	             
	    	  // This date is read whether or not serviceFamilyActive is set, unlike the spouse
	    	  // text fields around it.
	    	  final LocalDate dateSpouseEndResPermit = JsonIO.readLocalDate(rq, "dateSpouseEndResPermit");

	    	  final String child1ForeignNumber = serviceFamilyActive ? JsonIO.readText(rq, "child1ForeignNumber").trim() : null;
	    	  final String child1AnefPass = serviceFamilyActive ? JsonIO.readText(rq, "child1AnefPass").trim() : null;
	    	  final String child1ImmigId = serviceFamilyActive ? JsonIO.readText(rq, "child1ImmigId").trim() : null;
	    	  final String child1Tel = serviceFamilyActive ? JsonIO.readText(rq, "child1Tel").trim() : null;
	    	  final String child2ForeignNumber = serviceFamilyActive ? JsonIO.readText(rq, "child2ForeignNumber").trim() : null;
	    	  final String child2AnefPass = serviceFamilyActive ? JsonIO.readText(rq, "child2AnefPass").trim() : null;
	    	  final String child2ImmigId = serviceFamilyActive ? JsonIO.readText(rq, "child2ImmigId").trim() : null;
	    	  final String child2Tel = serviceFamilyActive ? JsonIO.readText(rq, "child2Tel").trim() : null;
	          // update sofime services
	          
	          final List<IExpatriateSfServicePrototype> sofimeServices = new ArrayList<>();
	          
	          // Only an array under "services" is read, and anything else leaves the list empty.
	          // Each element becomes an SfService with serviceId as its id, managerId as refStaff,
	          // refService -1 and all three flags false.
	          final JsonNode ndServices = rq.get("services");
	          if (ndServices instanceof ArrayNode) {
	             for (final JsonNode service : ndServices) {
	                    sofimeServices.add(new SfService(JsonIO.readId(service, "serviceId"), JsonIO.readInt(service, "managerId"), -1,false,false,false));
	             }
	          }
	          
	          // Arguments must follow updateExpatImmigration's parameter order; the family flags
	          // and the remaining visa and family dates come after the services list.
	          expatService.updateExpatImmigration(user,
	                expatId,
	                dateStartVisa,
	                dateEndVisa,
	                dateEndResPermit,
	                dateConsulate,
	                datePrefecture,
	                prefecture,
	                expatForeignNumber,
	                immigId,
	                anefPass,
	                immigTelExpat,
	                spouseForeignNumber,
	                spouseAnefPass,
	                spouseImmigId,
	                spouseTel,
	                dateSpouseEndResPermit,
	                paperlessStatus,
	                immigrationStatusExpat,
	                immigrationStatusSpouse,
	                immigrationStatusChildren,
	                child1ForeignNumber,
	                child1AnefPass,
	                child1ImmigId,
	                child1Tel,
	                child2ForeignNumber,
	                child2AnefPass,
	                child2ImmigId,
	                child2Tel,
	                sofimeServices,
	                serviceFamilyActive,
	                DCEMActive,
	                dateEndVisaSpouse,
	                datePrefectureFamily,
	                dateConsulateFamily);

	          
	      }catch(Exception e) {
	    	  throw new RuntimeException(e);
	      }
		
		
		
		// 205 with no body signals success and is reached only when nothing above threw.
		call.setHttpStatusCode(205);
	    call.close();
	}
	
	/**
	 * Answers GET with an empty JSON object, {}.
	 */
	private void sendData(IHttpServiceCall call, IStaffUser user) throws IOException, FetchException {
		WebActivator activator = getActivator();
		IExpatriateService expatService = activator.getExpatriateService();
		try (final JsonGenerator json = createJsonGenerator(call)) {
			
		      // empty payload
		      json.writeStartObject();
		      
		      json.writeEndObject();
		}
		
	}

	/**
	 * Immutable holder for one service entry: the constructor sets every field once, and the
	 * getters return them unchanged, with create, validate and remove exposed as isCreated,
	 * isValidated and isRemoved.
	 */
	static final class SfService implements IExpatriateSfServicePrototype {
	      
	      private final int _id;
	      private final int _refStaff;
	      private final int _refService; 
	      private final boolean _create;
	      private final boolean _validate;
	      private final boolean _remove;
	      
	      
	      SfService(int id, int refStaff, int refService, boolean create, boolean validate, boolean remove) {
	         _id = id;
	         _refStaff = refStaff;
	         _refService = refService;
	         _create = create;
	         _validate = validate;
	         _remove = remove;
	      }
	      

	      @Override
	      public int getId() {
	         return _id;
	      }

	      @Override
	      public int getRefStaff() {
	         return _refStaff;
	      }

	      @Override
	      public int getRefService() {
	         return _refService;
	      }

	      @Override
	      public boolean isCreated() {
	         return _create;
	      }

	      @Override
	      public boolean isValidated() {
	         return _validate;
	      }

	      @Override
	      public boolean isRemoved() {
	         return _remove;
	      }
	      
	      
	   }

	
}
