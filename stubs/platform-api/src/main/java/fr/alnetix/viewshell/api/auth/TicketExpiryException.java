/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.auth;

/**
 * The ticket has expired.
 */
public class TicketExpiryException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public TicketExpiryException(ITicket ticket) {
    super("Ticket expired");
  }
}
