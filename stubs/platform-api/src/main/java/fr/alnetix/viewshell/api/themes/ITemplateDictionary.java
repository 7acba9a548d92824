/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

/**
 * A dictionary as seen by templates.
 */
public interface ITemplateDictionary {
}
