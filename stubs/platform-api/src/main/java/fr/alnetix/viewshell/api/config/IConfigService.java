/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.config;

import fr.alnetix.viewshell.api.fs.IMediaType;

import org.slf4j.Logger;

/**
 * Platform configuration.
 */
public interface IConfigService {
  Logger getUserLogger();

  Logger getHttpLogger();

  String getHomePath();

  /** Seconds. */
  long getServerSessionTimeout();

  IMediaType getMediaType(String mimeType);

  IMediaType getMediaTypeForFile(String fileName);

  /** Without the dot. */
  String getFileExtension(IMediaType mediaType);
}
