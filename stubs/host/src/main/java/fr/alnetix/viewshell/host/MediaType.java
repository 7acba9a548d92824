/* Stand-in for the platform host, which cannot be had: media and content types. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.fs.IMediaType;
import fr.alnetix.viewshell.api.http.IContentType;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Objects;

/**
 * A media type, optionally with a charset (then used as a content type). toString() gives
 * "type/subtype"; toHeader() adds the charset.
 */
final class MediaType implements IContentType {
  private final String type;
  private final String subtype;
  private final Charset charset;

  MediaType(String type, String subtype, Charset charset) {
    this.type = type.toLowerCase(Locale.ROOT);
    this.subtype = subtype.toLowerCase(Locale.ROOT);
    this.charset = charset;
  }

  /** Parses "type/subtype[; param=value…]"; only the charset parameter is kept. */
  static MediaType parse(String value) {
    if (value == null) {
      throw new IllegalArgumentException("null media type");
    }
    String[] parts = value.split(";");
    String[] ts = parts[0].trim().split("/");
    if (ts.length != 2 || ts[0].isBlank() || ts[1].isBlank()) {
      throw new IllegalArgumentException("not a media type: " + value);
    }
    Charset charset = null;
    for (int i = 1; i < parts.length; i++) {
      String p = parts[i].trim();
      if (p.regionMatches(true, 0, "charset=", 0, 8)) {
        charset = Charset.forName(p.substring(8).replace("\"", "").trim());
      }
    }
    return new MediaType(ts[0].trim(), ts[1].trim(), charset);
  }

  static MediaType of(IMediaType mediaType, Charset charset) {
    return new MediaType(mediaType.getType(), mediaType.getSubtype(), charset);
  }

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
    return "*".equals(type);
  }

  @Override
  public boolean isAnySubtype() {
    return "*".equals(subtype);
  }

  /** The Content-Type header value. */
  String toHeader() {
    return charset == null ? toString() : toString() + "; charset=" + charset.name();
  }

  /** The Content-Type header value of any media type. */
  static String toHeader(IMediaType mediaType) {
    return mediaType instanceof MediaType ? ((MediaType) mediaType).toHeader() : mediaType.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MediaType && ((MediaType) o).type.equals(type)
        && ((MediaType) o).subtype.equals(subtype) && Objects.equals(((MediaType) o).charset, charset);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, subtype, charset);
  }

  @Override
  public String toString() {
    return type + '/' + subtype;
  }
}
