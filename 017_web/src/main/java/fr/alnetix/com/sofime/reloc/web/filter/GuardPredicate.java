/*
 * Decides which context addresses need authentication. Any address that starts with one of the
 * listed prefixes is exempt, and all other addresses are guarded. The match is a plain prefix
 * test, so "/statusX" is exempt just as "/status" is. Under /api/, only "/api/l20n/text.json" is
 * exempt.
 */
package fr.alnetix.com.sofime.reloc.web.filter;

import fr.alnetix.com.sofime.reloc.api.route.IGuardPredicate;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GuardPredicate implements IGuardPredicate {

	public static final String DIRECT_PATH = "/direct/";
	public static final String API_PATH = "/api/";
	public static final String DYNAMIC_PATH = "/active/";
	
	// address prefixes that need no authentication
	private final List<String> _unfilteredPaths = Collections.unmodifiableList(Arrays.asList(
					"/status" ,
					"/iforgot" ,
					"/api/l20n/text.json" ,
					"/signon" ,
					"/signoff" ,
					"/theme/" ,
					DIRECT_PATH
	));

	public GuardPredicate() {
	}
	
	@Override
	public boolean guard(final IHttpServiceCall call) {
	
		final String addr = call.getContextAddress();
		// The first prefix that matches ends the loop with false, so the order of the list does
		// not change the result.
		for (String startOfUnfilteredPath : _unfilteredPaths) {
			if (addr.startsWith(startOfUnfilteredPath)) {
				return false;
			}
		}
		// true tells AuthFilter to require a ticket for this address.
		return true;
	}

}
