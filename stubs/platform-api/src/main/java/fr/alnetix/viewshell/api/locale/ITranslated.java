/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.locale;

import java.util.Locale;
import java.util.Set;

/**
 * A text with translations.
 */
public interface ITranslated {
  Set<Locale> getTextLocales();

  String getLocalText(Locale locale);

  String getGlobalText();
}
