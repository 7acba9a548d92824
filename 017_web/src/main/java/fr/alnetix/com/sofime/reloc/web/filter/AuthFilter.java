/*
 * Gates every request behind authentication. For calls the guard predicate marks as protected, it
 * opens a session and asks each authentication service from WebActivator for a ticket. The first
 * service that returns a ticket is attached to the call, which then proceeds. Otherwise AJAX calls
 * get a 403, and other calls are redirected to /signon after their address is stored in the
 * session.
 */
package fr.alnetix.com.sofime.reloc.web.filter;

import fr.alnetix.com.sofime.reloc.api.route.IGuardPredicate;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.resource.AbstractResource;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.http.IFilteringService;
import fr.alnetix.viewshell.api.http.IHttpAttributes;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.Objects;

public final class AuthFilter implements IFilteringService {
	
	private final WebActivator _activator;
	private final IGuardPredicate _guardPredicate;

	public AuthFilter(final WebActivator activator, final IGuardPredicate guardPredicate) {
	
		_activator = Objects.requireNonNull(activator, "activator");
		_guardPredicate = Objects.requireNonNull(guardPredicate, "guardPredicate");
	}
	
	@Override
	public String toString() {
		return getAddressSpace();
	}

	@Override
	public String getAddressSpace() {
		// The root wildcard registers this filter for the whole address space.
		return "/*";
	}

	@Override
	public boolean filter(final IHttpServiceCall call) throws IOException {
		
		// A false guard means the address is on the unprotected list, such as /signon. Returning
		// true lets the call continue with no session and no ticket check.
		if (! _guardPredicate.guard(call)) {
			return true; // no need to check
		}
		final IHttpAttributes attributes = call.getAttributes();
		attributes.requireSession();
		// Services are tried in the order getAuthnServices returns them, and the first ticket
		// wins. If the list is empty, no ticket is found and the call falls through to rejection.
		for (IAuthnService authn : _activator.getAuthnServices()) {
			final ITicket ticket = authn.getTicketFor(call);
			if (ticket != null) {
				attributes.addAuthnService(authn);
				return true;
			}
		}
		// Scripted calls get a plain 403 because a redirect to a sign-on page would not help them.
		if (AbstractResource.isAjaxRequest(call)) {
			call.sendError(403);
		} else {
			rememberInitialUri(attributes, call.getContextAddress());
			call.sendRedirect(call.createAddress("/signon"));
		}
		// Returning false stops the call here, since the response is already an error or a
		// redirect.
		return false;
	}

	private static void rememberInitialUri(final IHttpAttributes attributes, final String addr)
					throws IOException {
		
		// For example, "/reports/list" is stored as InitialURI, while "/", "/api/x" and
		// "/active/y" are not, so those addresses are never recorded as a return target.
		if ("/".equals(addr) ||
			addr.startsWith("/api/") ||
			addr.startsWith("/active/")) {
			
			return;
		}
		attributes.putSessionAttribute("InitialURI", addr);
	}

}
