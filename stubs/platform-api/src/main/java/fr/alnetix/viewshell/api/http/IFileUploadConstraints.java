/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

/**
 * Limits applied when parsing an upload.
 */
public interface IFileUploadConstraints {
  /** Bytes. */
  void setFileUploadSizeLimit(long limit);
}
