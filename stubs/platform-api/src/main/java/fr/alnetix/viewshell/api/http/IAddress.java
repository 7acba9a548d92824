/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

import java.util.List;

/**
 * A parsed context address.
 */
public interface IAddress {
  /** The address ends with "/". */
  boolean isCollection();

  /** The directory segments, the file name excluded. */
  List<String> getPathItems();

  /** The last segment; null for a collection. */
  String getFileName();

  String getFileBaseName();

  /** Never null. */
  String getFileExtension();
}
