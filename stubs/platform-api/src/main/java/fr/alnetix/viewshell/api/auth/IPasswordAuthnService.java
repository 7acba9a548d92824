/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.auth;

/**
 * An authentication service checking passwords.
 */
public interface IPasswordAuthnService extends IAuthnService {
  /** A ticket, or null when the credentials are wrong. */
  ITicket authenticate(String principal, char[] password);

  /** The session attribute name holding the ticket token. */
  String getTicketKey();
}
