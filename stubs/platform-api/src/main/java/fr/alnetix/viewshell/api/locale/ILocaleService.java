/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.locale;

import fr.alnetix.viewshell.api.themes.ITemplateDictionary;

import java.util.Locale;
import java.util.Set;

/**
 * Locale negotiation and texts.
 */
public interface ILocaleService {
  String getText(Locale locale, IDictionary dictionary, String key);

  String getText(ILocalized context, ITranslated translated);

  /** A member of the available locales, or null. */
  Locale negotiateLocale(Locale requested, Set<Locale> available);

  ITemplateDictionary toTemplateDictionary(IDictionary dictionary, Locale locale);
}
