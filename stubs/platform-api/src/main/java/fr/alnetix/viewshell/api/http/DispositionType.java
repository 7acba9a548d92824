/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

/**
 * Content-Disposition types.
 */
public enum DispositionType {
  inline, attachment
}
