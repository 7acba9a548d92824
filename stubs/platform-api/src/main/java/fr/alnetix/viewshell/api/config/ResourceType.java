/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.config;

import fr.alnetix.viewshell.api.fs.IMediaType;

/**
 * Kinds of resources.
 */
public enum ResourceType {
  JSON("application", "json");

  private final IMediaType mediaType;

  ResourceType(String type, String subtype) {
    this.mediaType = new IMediaType() {
      @Override
      public String getType() {
        return type;
      }

      @Override
      public String getSubtype() {
        return subtype;
      }

      @Override
      public boolean isAnyType() {
        return false;
      }

      @Override
      public boolean isAnySubtype() {
        return false;
      }

      @Override
      public String toString() {
        return type + '/' + subtype;
      }
    };
  }

  public IMediaType getMediaType() {
    return mediaType;
  }
}
