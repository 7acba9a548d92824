/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

/**
 * A template data model.
 */
public interface ITemplateData {
  void put(String key, Object value);

  /** Creates a nested hash under the key and returns it. */
  <K, V> ITemplateHash<K, V> createHash(String key);
}
