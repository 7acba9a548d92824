/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.activation;

/**
 * A service declaration or registration descriptor (type plus properties).
 *
 * @param <T> the service type
 */
public interface IServiceDefinition<T> {
  /** Adds a service property; returns this definition. */
  IServiceDefinition<T> with(String key, String value);
}
