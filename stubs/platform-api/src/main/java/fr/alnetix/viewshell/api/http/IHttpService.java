/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

/**
 * The platform HTTP service.
 */
public interface IHttpService {
  /** Floor for Last-Modified values. */
  long getLastModifiedMinValue();
}
