/*
 * Lets an HR staff user read and update their own account through the collection address only.
 * Access for both branches depends on requireStaffUser with the HR profile. GET writes a JSON
 * object holding the account fields and an array of the clients the user can access. PUT parses a
 * JSON body, normalises it in update and passes it to the staff directory.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Web service to serve and update HR account data.
 */
public final class StaffAccountHRData extends AbstractResource implements IAddressableService {

	/**
	 * Webservice URI.
	 */
	public static final String ROUTE_URI = "/api/hr/account/";
	
	/**
	 * Context resource identifier.
	 */
	public final static String ROUTE_ID = "accountHR";
	
	
// --- C --- 
	
	public StaffAccountHRData(
		final WebActivator activator) {

		super( activator, ROUTE_URI );
	}

	
// --- OVERRIDE IAddressableService
 
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serviceCall(
		final IHttpServiceCall call) 
		throws IOException {

		if ( ! call.allowMethods( IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_PUT ) ) return;
		
		IAddress address = call.getAddress();
		if ( ! address.isCollection() ) {
			// not a collection
			call.sendError( 404 );
			return;
		}

		// A null result ends handling here, and this method writes no further response.
		IStaffUser user = requireStaffUser( call, IStaffUser.Profile.HR );
		if ( user == null ) return;
		
		if ( call.isPut() ) {
			update( call, user );
			
		} else {
			// get
			WebActivator activator = getActivator();
			activator.getExpatriateService();

			getLogger();
			
			call.noCache();

			if ( call.isHead() ) {
				setJsonContentType( call );
				call.close();
				
			} else {
				// stream page content
				try ( JsonGenerator json = createJsonGenerator( call ) ) {
					// The body has the shape
					// {"account":{sn,gn,workMail,workTel},"clients":[{id,name,tel,...}]}. Optional
					// fields go through the JsonIO helpers, while each client's id and name are
					// always written.
					json.writeStartObject();
					
					json.writeObjectFieldStart( "account" );
					JsonIO.writeOptionalText( json, "sn", user.getSurName() );
					JsonIO.writeOptionalText( json, "gn", user.getGivenName() );

					JsonIO.writeOptionalText( json, "workMail", user.getMail() );
					JsonIO.writeOptionalText( json, "workTel", user.getTel() );
					json.writeEndObject();
					
					json.writeArrayFieldStart( "clients" );
					for ( IClient client: user.getAccessibleClients() ) {
						json.writeStartObject();
						json.writeNumberField( "id", client.getId() );
						json.writeStringField( "name", client.getName() );
						
						JsonIO.writeOptionalText( json, "tel", client.getTel() );
						
						JsonIO.writeOptionalText( json, "postalAddress", client.getPostalAddress() );
						JsonIO.writeOptionalText( json, "invoiceAddress", client.getInvoiceAddress() );
						
						JsonIO.writeOptionalBoolean( json, "usingOrderForms", client.isUsingOrderForms() );
						json.writeEndObject();
					}
					json.writeEndArray();
					
					json.writeEndObject();
				}
			}
		}
	}
	
	private void update(
		final IHttpServiceCall call,
		final IStaffUser user) 
		throws IOException {

		JsonNode rq = createJsonObjectModel( call );
		
		WebActivator activator = getActivator();
		IExpatriateService expatService = activator.getExpatriateService();
		IStaffDirectory directory = activator.getStaffDirectory();
		
		String sn;
		String gn;

		String workMail;
		String workTel;

		try {
			// Any exception while reading fields yields 400 without touching the directory. This
			// includes a missing sn or gn, which requireNonNull turns into an exception.
			sn = Objects.requireNonNull( JsonIO.readText( rq, "sn" ), "sn" ).trim();
			gn = Objects.requireNonNull( JsonIO.readText( rq, "gn" ), "gn" ).trim();
			
			workMail = JsonIO.readText( rq, "workMail" );
			// An unacceptable mail address is dropped to null rather than rejected, so the rest of
			// the update still goes ahead.
			if ( ! expatService.isAcceptableMail( workMail ) ) workMail = null;
			
			workTel = JsonIO.readText( rq, "workTel" );
			if ( workTel != null && ! workTel.isEmpty() ) {
				// Keeps only digits, dots, plus signs, parentheses and spaces, so '+33 (0)1-23-45'
				// becomes '+33 (0)12345'. A value left empty, such as 'abc', becomes null at the
				// next step.
				workTel = workTel.replaceAll( "[^0-9.+() ]", "" );	
			}
			
			if ( workTel != null && workTel.isEmpty() ) workTel = null;
					
		} catch ( Exception x ) {
			call.sendError( 400 );
			return;
		}
		
		Logger log = getLogger();
		
		try {
 			// An authorisation failure maps to 403. Store and runtime failures are logged with the
 			// user's principal and profile and map to 500. Success returns 205 with no body.
 			directory.updateAccountHR( user, 
 				sn, 
 				gn, 
 				workMail, 
 				workTel
 			);
			
		} catch ( AuthzException x ) {
			// authorisation error
			call.sendError( 403 );
			return;

		} catch ( ItemStoreException|RuntimeException x ) {
			log.error( "[{}] Failed to update {} staff account.", 
				user.getPrincipal(),
				user.getProfile(),
				x );

			call.sendError( 500 );
			return;
		}
		
		// success
		call.setHttpStatusCode( 205 );
		call.noCache();
		call.close();
	}
}
