/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.data;

import fr.alnetix.viewshell.api.connector.StoreException;

/**
 * Writing an item failed.
 */
public class ItemStoreException extends StoreException {
  private static final long serialVersionUID = 1L;

  public ItemStoreException(Object ref, String message) {
    super(message);
  }

  public ItemStoreException(Object ref, String message, Throwable cause) {
    super(message, cause);
  }
}
