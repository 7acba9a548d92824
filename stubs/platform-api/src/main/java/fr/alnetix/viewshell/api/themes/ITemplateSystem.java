/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

/**
 * A template engine.
 */
public interface ITemplateSystem {
  String getName();

  ITemplatePackage getTemplatePackage(String name);
}
