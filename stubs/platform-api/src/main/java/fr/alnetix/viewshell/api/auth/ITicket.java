/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.auth;

/**
 * An authentication ticket.
 */
public interface ITicket {
  IUser getAuthenticatedUser() throws TicketExpiryException, TicketTokenException;

  String getTicketToken();

  long getTicketExpiryTime();

  void invalidate() throws TicketTokenException;
}
