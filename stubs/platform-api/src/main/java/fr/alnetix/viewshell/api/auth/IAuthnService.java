/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.auth;

import fr.alnetix.viewshell.api.http.IHttpServiceCall;

/**
 * An authentication service.
 */
public interface IAuthnService {
  /** The ticket carried by the call, or null. */
  ITicket getTicketFor(IHttpServiceCall call);

  /** The ticket for a ticket token. */
  ITicket authenticate(String token) throws TicketTokenException;
}
