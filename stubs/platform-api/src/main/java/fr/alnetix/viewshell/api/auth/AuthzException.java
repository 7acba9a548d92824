/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.auth;

/**
 * The user is not allowed to do what was asked.
 */
public class AuthzException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AuthzException(IUser user, String message) {
    super(message);
  }

  public AuthzException(IUser user, String message, Throwable cause) {
    super(message, cause);
  }
}
