/* Stand-in for the platform host, which cannot be had: the platform locale service. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.activation.BundleDictionary;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;
import fr.alnetix.viewshell.api.locale.ILocalized;
import fr.alnetix.viewshell.api.locale.ITranslated;
import fr.alnetix.viewshell.api.themes.ITemplateDictionary;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Texts of the platform locales fr_FR and en_GB; en_GB is the fallback locale.
 */
final class LocaleService implements ILocaleService {
  static final Locale FALLBACK = Locale.UK;
  static final Set<Locale> LOCALES = Collections.unmodifiableSet(new LinkedHashSet<>(
      List.of(Locale.FRANCE, Locale.UK)));

  /** The exact locale, then one of the same language, then en_GB; null when none has the key. */
  @Override
  public String getText(Locale locale, IDictionary dictionary, String key) {
    if (!(dictionary instanceof BundleDictionary) || key == null) {
      return null;
    }
    BundleDictionary dict = (BundleDictionary) dictionary;
    if (locale != null) {
      String text = dict.getText(locale, key);
      if (text != null) {
        return text;
      }
      for (Locale l : dict.getTextLocales()) {
        if (l.getLanguage().equals(locale.getLanguage())) {
          text = dict.getText(l, key);
          if (text != null) {
            return text;
          }
        }
      }
    }
    return dict.getText(FALLBACK, key);
  }

  /** The local text for the best of the text's locales, else its global text. */
  @Override
  public String getText(ILocalized context, ITranslated translated) {
    if (translated == null) {
      return null;
    }
    Locale requested = context == null ? null : context.getLocale();
    Locale best = requested == null ? null : negotiateLocale(requested, translated.getTextLocales());
    String text = best == null ? null : translated.getLocalText(best);
    return text != null ? text : translated.getGlobalText();
  }

  /**
   * The requested locale when available, else an available one of the same language (the bare
   * language first), else null. A null set means the platform locales.
   */
  @Override
  public Locale negotiateLocale(Locale requested, Set<Locale> available) {
    Set<Locale> set = available == null ? LOCALES : available;
    if (requested == null) {
      return null;
    }
    if (set.contains(requested)) {
      return requested;
    }
    Locale language = new Locale(requested.getLanguage());
    if (set.contains(language)) {
      return language;
    }
    for (Locale l : set) {
      if (l != null && l.getLanguage().equals(requested.getLanguage())) {
        return l;
      }
    }
    return null;
  }

  /** A map of key to text (with the getText fallbacks), which templates see as a hash. */
  @Override
  public ITemplateDictionary toTemplateDictionary(IDictionary dictionary, Locale locale) {
    Map<String, String> texts = new LinkedHashMap<>();
    if (dictionary != null) {
      for (String key : dictionary.getDictionaryKeys()) {
        String text = getText(locale, dictionary, key);
        if (text != null) {
          texts.put(key, text);
        }
      }
    }
    return new TemplateDictionary(texts);
  }

  /** A dictionary for templates: a read-only map. */
  static final class TemplateDictionary extends AbstractMap<String, String>
      implements ITemplateDictionary {
    private final Map<String, String> texts;

    TemplateDictionary(Map<String, String> texts) {
      this.texts = Collections.unmodifiableMap(texts);
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
      return texts.entrySet();
    }

    @Override
    public String get(Object key) {
      return texts.get(key);
    }
  }
}
