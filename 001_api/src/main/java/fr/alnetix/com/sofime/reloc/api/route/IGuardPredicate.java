/*
 * Yes-or-no test applied to an HTTP service call.
 */
package fr.alnetix.com.sofime.reloc.api.route;

import fr.alnetix.viewshell.api.http.IHttpServiceCall;

@FunctionalInterface
public interface IGuardPredicate {

	boolean guard(IHttpServiceCall call);
}
