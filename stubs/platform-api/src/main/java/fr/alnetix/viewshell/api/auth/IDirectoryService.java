/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.auth;

import java.util.UUID;

import org.osgi.framework.Version;

/**
 * A user directory.
 */
public interface IDirectoryService {
  IUser getUser(String principal);

  UUID getAttachId();

  Version getAttachVersion();
}
