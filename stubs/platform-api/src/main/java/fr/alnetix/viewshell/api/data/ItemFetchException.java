/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.data;

import fr.alnetix.viewshell.api.connector.FetchException;

/**
 * Reading an item failed.
 */
public class ItemFetchException extends FetchException {
  private static final long serialVersionUID = 1L;

  public ItemFetchException(Object ref, String message, Throwable cause) {
    super(message, cause);
  }
}
