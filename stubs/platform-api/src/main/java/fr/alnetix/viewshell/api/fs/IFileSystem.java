/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.fs;

/**
 * A platform file system.
 */
public interface IFileSystem {
  /** An absolute path, e.g. "/ftl/relocation/home.ftl". */
  IPath getPath(String path);
}
