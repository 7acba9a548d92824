/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.fs;

/**
 * A media type; toString() gives "type/subtype".
 */
public interface IMediaType {
  String getType();

  String getSubtype();

  boolean isAnyType();

  boolean isAnySubtype();
}
