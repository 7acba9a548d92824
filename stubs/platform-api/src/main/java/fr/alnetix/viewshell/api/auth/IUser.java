/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.auth;

import fr.alnetix.viewshell.api.locale.ILocalized;

/**
 * A user of a directory.
 */
public interface IUser extends ILocalized {
  String getPrincipal();

  String getSurName();

  String getGivenName();

  /** Given name and surname, whichever are present; null when neither is. */
  default String getCommonName() {
    final String givenName = getGivenName();
    final String surName = getSurName();
    if (givenName == null || givenName.isEmpty()) {
      return surName;
    }
    if (surName == null || surName.isEmpty()) {
      return givenName;
    }
    return givenName + ' ' + surName;
  }

  String getMail();

  boolean isActive();

  long getLastModified();

  IDirectoryService getDirectoryService();
}
