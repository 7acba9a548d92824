/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.fs;

/**
 * A file in a platform file system.
 */
public interface IPath {
  /** Epoch milliseconds. */
  long getLastModified();
}
