package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web service providing a staff directory description in JSON format.
 * In particular, it delivers the SF and CT staff entries and the HR staff entries of the user's client.
 */
public final class StaffData extends AbstractResource implements IAddressableService {

	/**
	 * Webservice URI.
	 */
	public static final String ROUTE_URI = "/api/staff/";
	
	/**
	 * Context resource identifier.
	 */
	public final static String ROUTE_ID = "staffData";
	
	/**
	 * Extract staff database identifier from request address.
	 */
	private static final Pattern ROUTE_PATTERN = Pattern.compile( "^/api/staff/(?<staff>[0-9]{1,9})$" );
	
	
// --- C --- 
	
	public StaffData(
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

		if ( ! call.allowMethods( IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET ) ) return;
		
		// extract staff id from context path
		int staffId = -1;
		Matcher m = ROUTE_PATTERN.matcher( call.getContextAddress() );
		if ( m.matches() ) {
			staffId = toSafeUInt32( m.group( "staff" ) );
		}

		// Both a non-matching address (-1) and id 0 give 404, before authentication.
		if ( staffId <= 0 ) {
			// not found
			call.sendError( 404 );
			return;
		}

		// Callers may only read the directory under their own staff id; any other id gives 403.
		IStaffUser user = requireStaffUser( call );
		if ( user == null ) return;
		
		// user is authenticated
		if ( user.getId() != staffId ) {
			// staff account id mismatch
			call.sendError( 403 );
			return;
		}
		
		// The HR list below is selected by the user's client, so HR users without one are refused.
		if ( user.getProfile() == IStaffUser.Profile.HR && !user.hasClientReference() ) {
			// client id required for HR
			call.sendError( 403 );
			return;
		}
		
		WebActivator activator = getActivator();

		IStaffDirectory directory = activator.getStaffDirectory();
		
		// all SF staff
		List<IStaffUser> sofime = directory.getStaffUsers( IStaffUser.Profile.SF, null );
		// all CT staff
		List<IStaffUser> consultant = directory.getStaffUsers( IStaffUser.Profile.CT, null );
		// HR staff of the user's client
		List<IStaffUser> client = directory.getStaffUsers( IStaffUser.Profile.HR, user.getClient() );

		// The directory and the user's own timestamps are combined, so a change to either
		// invalidates cached copies.
		long lastModified = activator.getLastModified( 
			call, 
			directory.getLastModified(),
			user.getLastModified()
		);

		call.setLastModified( lastModified );

		long ifModifiedSince = call.getIfModifiedSince();
		if ( ! cacheDisabled( call ) && ifModifiedSince >= lastModified ) {
			// not modified
			call.setHttpStatusCode( 304 );
			call.close();
			return;
		}

		if ( call.isHead() ) {
			setJsonContentType( call );
			call.close();
			
		} else {
			// stream content
			try ( JsonGenerator json = createJsonGenerator( call ) ) {
				json.writeStartObject();
				// The keys are the profile names, giving { "SF": [...], "CT": [...], "HR": [...]
				// }.
				writeStaffList( json, IStaffUser.Profile.SF, sofime );
				writeStaffList( json, IStaffUser.Profile.CT, consultant );
				writeStaffList( json, IStaffUser.Profile.HR, client );
				json.writeEndObject();
			}
		}
	}
	
	private static void writeStaffList(
		final JsonGenerator json,
		final IStaffUser.Profile profile,
		final List<IStaffUser> list) 
		throws IOException {
		
		json.writeArrayFieldStart( profile.name() );
		for ( IStaffUser it: list ) {
			json.writeStartObject();
			writeStaffFields( json, it );
			json.writeEndObject();
		}
		json.writeEndArray();
	}
	
	/**
	 * Package-visible so the same field layout can be written for any staff entry.
	 */
	static void writeStaffFields(
		final JsonGenerator json,
		final IStaffUser staff) 
		throws IOException {
		
		json.writeNumberField( "id", staff.getId() );

		JsonIO.writeOptionalText( json, "sn", staff.getSurName() );
		JsonIO.writeOptionalText( json, "gn", staff.getGivenName() );
		JsonIO.writeOptionalText( json, "cn", staff.getCommonName() );

		JsonIO.writeOptionalText( json, "mail", staff.getMail() );
		JsonIO.writeOptionalText( json, "tel", staff.getTel() ); 
		JsonIO.writeOptionalText( json, "address", staff.getAddress() ); 

		JsonIO.writeOptionalBoolean( json, "visibleToClients", staff.isVisibleToClients() );
		JsonIO.writeOptionalBoolean( json, "archived", ! staff.isActive() );	// note: inverted logic
	}
}
