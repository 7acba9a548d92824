/*
 * Ends the user's session on a HEAD or GET to the sign-off address and redirects the browser to
 * the sign-on page. The constructor registers the handler under SIGNOFF_URI through the base
 * resource.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpAttributes;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;

/**
 * Sign off page.
 */
public final class SignOff extends AbstractResource implements IAddressableService {
 
	/**
	 * Resolved URI for signoff.
	 */
	public final static String SIGNOFF_URI = "/signoff";

	
// --- C --- 

	public SignOff(
		final WebActivator activator) {

		super( activator, SIGNOFF_URI );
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
		
		call.noCache();
		
		IHttpAttributes attributes = call.getAttributes();
		// The session is destroyed before the redirect is sent, so the sign-on page handles the
		// next request without the old session.
		attributes.destroySession();
		call.sendRedirect( call.createUri( SignOn.SIGNON_URI ) );
	}
}
