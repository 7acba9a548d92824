/* Stand-in for the platform host, which cannot be had: the platform theme service. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.fs.IFileSystem;
import fr.alnetix.viewshell.api.fs.IPath;
import fr.alnetix.viewshell.api.themes.IThemeService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * The theme folder as a file system: "/ftl/relocation/home.ftl" is that file of the folder.
 */
final class ThemeService implements IThemeService, IFileSystem {
  private final Path root;

  ThemeService(Path root) {
    this.root = root;
  }

  @Override
  public IFileSystem getThemeFileSystem() {
    return this;
  }

  /** Last modified is 0 for a missing file. */
  @Override
  public IPath getPath(String path) {
    Path file = resolve(path);
    return () -> {
      try {
        return file != null && Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
      } catch (IOException e) {
        return 0L;
      }
    };
  }

  /** The file of an absolute theme path, or null when the path leaves the theme folder. */
  Path resolve(String path) {
    String rel = path.startsWith("/") ? path.substring(1) : path;
    try {
      Path file = root.resolve(rel).normalize();
      return file.startsWith(root) ? file : null;
    } catch (InvalidPathException e) {
      return null;
    }
  }

  Path getRoot() {
    return root;
  }
}
