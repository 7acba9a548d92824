/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

/**
 * Template functions working on the HTTP call.
 */
public interface IHttpTemplateFunction {
  /** Data model key of the IHttpServiceCall. */
  String KEY_HTTP_SERVICE_CALL = "httpServiceCall";
}
