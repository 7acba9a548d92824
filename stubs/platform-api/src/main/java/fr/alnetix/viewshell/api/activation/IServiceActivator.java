/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.activation;

/**
 * The object a bundle's @ActivationServices names; closed when the bundle stops.
 */
public interface IServiceActivator {
  void close();

  /**
   * Default methods, not abstract: reports' activator overrides them, the other activators
   * (final classes) do not all implement them.
   */
  default boolean isActive() {
    return !isClosed();
  }

  default boolean isClosed() {
    return false;
  }
}
