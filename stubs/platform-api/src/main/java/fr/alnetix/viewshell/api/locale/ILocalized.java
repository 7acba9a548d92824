/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.locale;

import java.time.ZoneId;
import java.util.Locale;

/**
 * Something with a locale and a time zone.
 */
public interface ILocalized {
  Locale getLocale();

  ZoneId getZoneId();
}
