/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

/**
 * A package of templates.
 */
public interface ITemplatePackage {
  String getPackageName();

  ITemplateSystem getSystem();

  /** Null when missing. */
  ITemplateFile getTemplate(String name);
}
