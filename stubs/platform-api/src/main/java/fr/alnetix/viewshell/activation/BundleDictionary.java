/* Stand-in for the platform (fr.alnetix.viewshell), which cannot be had. */
package fr.alnetix.viewshell.activation;

import fr.alnetix.viewshell.api.locale.IDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dictionary read from the bundle entries {@code /dictionary/<name>_<locale>.properties}
 * (UTF-8, locale like {@code fr_FR}). Without entries, the dictionary is empty.
 */
public final class BundleDictionary implements IDictionary {
  private static final Logger LOG = LoggerFactory.getLogger(BundleDictionary.class);

  private final String name;
  private final Bundle bundle;
  private final Map<Locale, Map<String, String>> texts = new LinkedHashMap<>();
  private final Set<String> keys = new LinkedHashSet<>();

  public BundleDictionary(Bundle bundle, String name) {
    this.name = name;
    this.bundle = bundle;
    Enumeration<URL> entries = bundle.findEntries("dictionary", name + "_*.properties", false);
    while (entries != null && entries.hasMoreElements()) {
      URL entry = entries.nextElement();
      String path = entry.getPath();
      String file = path.substring(path.lastIndexOf('/') + 1);
      String tag = file.substring(name.length() + 1, file.length() - ".properties".length());
      Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
      Properties properties = new Properties();
      try (InputStream in = entry.openStream();
          Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        properties.load(reader);
      } catch (IOException e) {
        LOG.error("Cannot read dictionary {}", entry, e);
        continue;
      }
      Map<String, String> localeTexts = texts.computeIfAbsent(locale, l -> new LinkedHashMap<>());
      for (String key : properties.stringPropertyNames()) {
        localeTexts.put(key, properties.getProperty(key));
        keys.add(key);
      }
    }
  }

  /** The text of the key for exactly this locale, or null. */
  public String getText(Locale locale, String key) {
    return getTexts(locale).get(key);
  }

  /** All texts of exactly this locale (key to text); empty when none. */
  public Map<String, String> getTexts(Locale locale) {
    Map<String, String> localeTexts = texts.get(locale);
    return localeTexts == null ? Collections.emptyMap() : Collections.unmodifiableMap(localeTexts);
  }

  @Override
  public String getDictionaryName() {
    return name;
  }

  @Override
  public Set<String> getDictionaryKeys() {
    return Collections.unmodifiableSet(keys);
  }

  @Override
  public Set<Locale> getTextLocales() {
    return Collections.unmodifiableSet(texts.keySet());
  }

  @Override
  public long getLastModified() {
    return bundle.getLastModified();
  }

  @Override
  public String toString() {
    return name + texts.keySet();
  }
}
