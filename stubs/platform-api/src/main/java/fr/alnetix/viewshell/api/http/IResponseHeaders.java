/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

/**
 * Response headers.
 */
public interface IResponseHeaders {
  String getHeader(String name);

  void setHeader(String name, String value);
}
