/*
 * Single-method callback that audits an authentication for the target user's ticket within an HTTP
 * service call.
 */
package fr.alnetix.com.sofime.reloc.api.identity;

import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

public interface IAuthnAuditor {
	public void	auditAuthentication(ITicket targetUser, IHttpServiceCall serviceCall);
}
