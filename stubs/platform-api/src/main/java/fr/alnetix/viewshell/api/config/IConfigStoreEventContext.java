/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.config;

/**
 * Context of a config store change event.
 */
public interface IConfigStoreEventContext {
}
