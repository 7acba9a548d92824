/*
 * Serves a staff member's JPEG thumbnail avatar, addressed by numeric id, to a caller that
 * requireUpdatableUser accepts. The id comes from the context address, and the staff directory
 * supplies the record. The staff entry writes its own image bytes to the response stream.
 * If-Modified-Since is answered with 304 unless caching is disabled for the call.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Staff member's avatar endpoint.
 */
public final class StaffAvatar extends AbstractResource implements IAddressableService {
 
	/**
	 * Resolved URI for staff member's avatar.
	 */
	public final static String ROUTE_URI = "/api/staff/avatar/";
	
	/**
	 * Context resource identifier.
	 */
	public final static String ROUTE_ID = "staffAvatar";

	/**
	 * Extract staff database identifier from request address.
	 */
	private static final Pattern ROUTE_PATTERN = Pattern.compile( "^/api/staff/avatar/(?<staff>[0-9]{1,9})$" );

	
// --- C --- 

	public StaffAvatar(
		final WebActivator activator) {

		super( activator, ROUTE_URI );
	}
 
 
// --- OVERRIDE IAddressableService --- 
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serviceCall(
		final IHttpServiceCall call) 
		throws IOException {
		
		if ( ! call.allowMethods( IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET ) ) return;
		
		// extract staff ID from context path
		int staffId = -1;
		// The pattern allows 1 to 9 digits, so '/api/staff/avatar/42' yields the group '42'. An
		// address that does not match leaves -1, which is answered with 404.
		Matcher m = ROUTE_PATTERN.matcher( call.getContextAddress() );
		if ( m.matches() ) {
			staffId = toSafeUInt32( m.group( "staff" ) );
		}

		if ( staffId < 1 ) {
			// not found
			call.sendError( 404 );
			return;
		}
		
		IUpdatableUser user = requireUpdatableUser( call );
		if ( user == null ) return;
		
		WebActivator activator = getActivator();
		
		IStaffUser staff = activator.getStaffDirectory().getUser( staffId );
		
		// A staff member without a thumbnail avatar gets the same 404 as an unknown id.
		if ( staff == null || ! staff.hasAvatar( IImageProcessor.ImageFormat.thumb ) ) {
			call.sendError( 404 );
			return;
		}
		
		getLogger();
		
		long lastModified = activator.getLastModified( call, staff.getLastModified() );
		
		call.setLastModified( lastModified );

		String mimetype = "image/jpeg";
		// The content type is set before the conditional checks, so it is already in place for the
		// 304 and HEAD replies.
		call.setContentType( mimetype );

		long ifModifiedSince = call.getIfModifiedSince();
		if ( ! cacheDisabled( call ) && ifModifiedSince >= lastModified ) {
			// not modified
			call.setHttpStatusCode( 304 );
			call.close();
			return;
		}
		
		if ( call.isHead() ) {
			call.close();
			
		} else {
			try ( OutputStream stream = call.getResponseStream() ) {
				staff.writeAvatarTo( stream, IImageProcessor.ImageFormat.thumb );
			}
		}
	}
}
