/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.locale;

import java.util.Locale;
import java.util.Set;

/**
 * A named table of translated texts.
 */
public interface IDictionary {
  String getDictionaryName();

  Set<String> getDictionaryKeys();

  Set<Locale> getTextLocales();

  long getLastModified();
}
