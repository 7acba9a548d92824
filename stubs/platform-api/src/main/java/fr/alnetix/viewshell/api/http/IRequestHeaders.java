/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

import java.util.List;
import java.util.Locale;

/**
 * Request headers; iterates over the header names.
 */
public interface IRequestHeaders extends Iterable<String> {
  List<String> getHeaders(String name);

  /** Accept-Language in preference order. */
  List<Locale> getAcceptableLocales();
}
