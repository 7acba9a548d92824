/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

import fr.alnetix.viewshell.api.fs.IMediaType;

/**
 * A part of a multipart/form-data request.
 */
public interface IFormPart {
  boolean isFormField();

  String getFieldName();

  String getFileName();

  IMediaType getContentType();

  byte[] getBytes();
}
