/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

/**
 * A hash in a template data model.
 */
public interface ITemplateHash<K, V> {
  void put(K key, V value);
}
