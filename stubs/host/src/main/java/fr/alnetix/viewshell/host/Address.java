/* Stand-in for the platform host, which cannot be had: a parsed context address. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.http.IAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "/api/docs/generic/12/thumb": path items [api, docs, generic, 12], file name "thumb";
 * "/api/docs/generic/": a collection, path items [api, docs, generic], no file name.
 */
final class Address implements IAddress {
  private final boolean collection;
  private final List<String> pathItems;
  private final String fileName;

  Address(String contextAddress) {
    collection = contextAddress.endsWith("/");
    List<String> items = new ArrayList<>();
    for (String s : contextAddress.split("/")) {
      if (!s.isEmpty()) {
        items.add(s);
      }
    }
    fileName = collection || items.isEmpty() ? null : items.remove(items.size() - 1);
    pathItems = Collections.unmodifiableList(items);
  }

  @Override
  public boolean isCollection() {
    return collection;
  }

  @Override
  public List<String> getPathItems() {
    return pathItems;
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  @Override
  public String getFileBaseName() {
    if (fileName == null) {
      return null;
    }
    int dot = fileName.lastIndexOf('.');
    return dot < 0 ? fileName : fileName.substring(0, dot);
  }

  @Override
  public String getFileExtension() {
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  @Override
  public String toString() {
    return String.join("/", pathItems) + (fileName == null ? "/" : "/" + fileName);
  }
}
