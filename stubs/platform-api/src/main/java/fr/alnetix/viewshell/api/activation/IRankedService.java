/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.activation;

/**
 * A service together with its ranking.
 *
 * @param <T> the service type
 */
public interface IRankedService<T> {
  T getService();
}
