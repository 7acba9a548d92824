/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api;

/**
 * An event passed to a listener.
 *
 * @param <T> the event context
 */
public interface Event<T> {
}
