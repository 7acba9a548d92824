/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.config;

/**
 * A bundle's persistent settings.
 */
public interface IConfigStore {
  /** Null when absent. */
  String getString(String key);

  void setString(String key, String value);

  /** False when absent. */
  boolean getBoolean(String key);

  boolean getBoolean(String key, boolean defaultValue);

  int getInt(String key, int defaultValue);

  void store();

  void setAutoStoreEnabled(boolean enabled);
}
