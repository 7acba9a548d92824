/*
 * Serves the sign-on form and processes its submission. serviceCall first requires a session, and
 * if some authentication service already yields a ticket, it redirects away. Otherwise GET and
 * HEAD render signon.ftl, while POST goes to processForm. processForm tries each password service
 * in turn and stores the first ticket's token in the session. It then replaces the session and
 * redirects through redirectIfAuthenticated, or it sends the browser back to the form with a fail
 * parameter. Every redirect from this page goes through redirectWithHashUri, which carries a
 * client-side fragment across the redirect.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.api.identity.IAuthnAuditor;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.auth.IPasswordAuthnService;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpAttributes;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;
import fr.alnetix.viewshell.api.themes.ITemplateData;
import fr.alnetix.viewshell.api.themes.ITemplateFile;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Sign on page.
 */
public final class SignOn extends AbstractResource implements IAddressableService {
 
	/**
	 * Resolved URI for signon.
	 */
	public final static String SIGNON_URI = "/signon";

	private static final Pattern VIEWPORT_INFO_PATTERN = Pattern.compile( "^[0-9]++(?:\\.[0-9]++)?x[0-9]++(?:\\.[0-9]++)?$" );

	
// --- C --- 

	public SignOn(
		final WebActivator activator) {

		super( activator, SIGNON_URI );
	}
 
 
// --- OVERRIDE IAddressableService --- 

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serviceCall(
		final IHttpServiceCall call) 
		throws IOException {

		if ( ! call.allowMethods( IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_POST ) ) return;
		
		IHttpAttributes attributes = call.getAttributes();
		attributes.requireSession();
		
		// Passing null makes redirectIfAuthenticated look up a ticket itself, so an already
		// signed-on user is sent on rather than shown the form.
		if ( redirectIfAuthenticated( call, null ) ) return;
		
		if ( call.isPost() ) {
			processForm( call );
			
		} else {
			WebActivator activator = getActivator();
			
			ITemplateFile tFile = Objects.requireNonNull( getTemplate( "signon.ftl" ), "template" );
			
			ILocaleService ls = activator.getLocaleService();
			Locale locale = negotiateLocale( call, Locale.FRENCH );
			IDictionary dict = activator.getDictionary();
			
			// The page's modification time combines the template's time and the text resources'
			// time, so a change to either one invalidates a browser copy. A request whose
			// If-Modified-Since is at least that value gets 304.
			long lastModified = activator.getLastModified( 
				call, 
				activator.getLastModified( tFile ),
				activator.getTextLastModified()
			);
		
			call.setLastModified( lastModified );
			call.noCache();
			
			long ifModifiedSince = call.getIfModifiedSince();
			if ( ifModifiedSince >= lastModified ) {
				call.setHttpStatusCode( 304 );
				call.close();
				return;
			}
			
			defineDocumentMode( call );
			call.setContentType( "text/html" );
			
			if ( call.isHead() ) {
				call.setHttpStatusCode( 204 );
				call.close();
				
			} else {
				// stream page content
				ITemplateData tData = createDataContext( tFile, call );

				tData.put( "fail", call.getParameter( "fail" )  );
				
				// These names must match the parameters read in processForm, so the template
				// builds its form fields from them.
				tData.put( "paramUsername", "principal" );
				tData.put( "paramPassword", "credentials" );
				
				for ( String k: new String[]{ "appName", "signOnTitle", "signOnSubtitle" } ) {
					tData.put( k, ls.getText( locale, dict, k ) );
				}
				
				try {
					tFile.merge( tData, call.getResponseWriter() );
					
				} finally {
					call.close();
				}
			}
		}
	}
	
	/**
	 * Try to authenticate user with POSTed username and password, or redirect back to the form if authentication fails.
	 * @param call {@link IHttpServiceCall} to process.
	 * @throws IOException 
	 */
	private void processForm(
		final IHttpServiceCall call)
		throws IOException {

		getLogger();
		
		IHttpAttributes attributes = call.getAttributes();
		
		String username = call.getParameter( "principal" );
		String password = call.getParameter( "credentials" );
		
		ITicket ticket = null;
		String fail = null;
		
		WebActivator activator = getActivator();
		
		if ( username != null
			&& ! username.isEmpty()
			&& password != null
			&& ! password.isEmpty() ) {
			
			// Services are tried in the order returned, and the first non-null ticket wins. Its
			// token is stored under that service's own ticket key, and the loop stops.
			for ( IPasswordAuthnService authn: activator.getPasswordAuthnServices() ) {
				
				ticket = authn.authenticate( username, password.toCharArray() );
				
				if ( ticket != null ) {
					if ( authn instanceof IAuthnAuditor ) {
						((IAuthnAuditor)authn).auditAuthentication( ticket, call );
					}
					attributes.putSessionAttribute( authn.getTicketKey(), ticket.getTicketToken() );
					break;
				}
			}
		}
		
		// On success the session id is replaced only after the token has been stored. On failure,
		// such as a wrong password, the browser returns to this page with ?fail=authentication
		// added.
		if ( ticket != null ) {
			// replace session id
			attributes.replaceSession();
			// redirect to initial or home page
			redirectIfAuthenticated( call, ticket );
			
		} else {
			if ( fail == null ) fail = "authentication";
			
			String redirectUri = call.createUri( call.getContextAddress() ) + "?fail=" + fail;

			redirectWithHashUri( call, redirectUri );
		}
	}
	
	/**
	 * When no ticket is given, asks each authentication service in order for one. If a ticket is
	 * found, it redirects to the InitialURI session attribute, which is removed so it is used
	 * once, or else to the home address chosen for the user. Returns true exactly when a redirect
	 * was sent.
	 */
	private boolean redirectIfAuthenticated(
		final IHttpServiceCall call,
		ITicket ticket) 
		throws IOException {

		IHttpAttributes attributes = call.getAttributes();
		attributes.requireSession();
		
		WebActivator activator = getActivator();
		
		if ( ticket == null ) {
			for ( IAuthnService authn: activator.getAuthnServices() ) {
				ticket = authn.getTicketFor( call );

				if ( ticket != null ) break;
			}
		}
		
		if ( ticket != null ) {
			String contextAddress = attributes.getSessionAttributeAs( "InitialURI", String.class );
			if ( contextAddress == null ) {
				contextAddress = activator.selectHomeAddress( ticket.getAuthenticatedUser() );
				
			} else {
				attributes.removeSessionAttribute( "InitialURI" );
			}
			
			String redirectUri = call.createUri( contextAddress ).toString();
			
			redirectWithHashUri( call, redirectUri );
		}
		
		return ticket != null;
	}
	
	public static void redirectWithHashUri(
		final IHttpServiceCall call,
		String redirectUri) 
		throws IOException {
		
		// Appends the hashUri parameter only if it starts with '#' and is 2 to 255 characters
		// long. For example, '#docs' is appended, but a lone '#' or a 256-character value is
		// dropped.
		String hashUri = call.getParameter( "hashUri" );
		
		if ( hashUri != null ) {
			int len = hashUri.length();
			// only a non-empty fragment of bounded length is appended
			if ( len > 1 && len < 256 && hashUri.charAt(0) == '#' ) {
				redirectUri += hashUri;
			}
		}
		
		call.sendRedirect( redirectUri );
	}
}
