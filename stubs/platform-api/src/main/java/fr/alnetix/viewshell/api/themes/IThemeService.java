/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

import fr.alnetix.viewshell.api.fs.IFileSystem;

/**
 * Themes.
 */
public interface IThemeService {
  IFileSystem getThemeFileSystem();
}
