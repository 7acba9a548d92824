/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.auth;

/**
 * A ticket token is invalid.
 */
public class TicketTokenException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public TicketTokenException(String message) {
    super(message);
  }

  public TicketTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
