/* Stand-in for the platform host, which cannot be had: address spaces of HTTP services. */
package fr.alnetix.viewshell.host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An address space "<pathPattern>[::<glob>(:<glob>)*]". The path pattern is exact ("/status"),
 * a directory ("/api/md/": itself and one segment below) or a subtree ("/api/docs/*": all below).
 * Globs, when given, must match the file name (the last segment) of the address.
 */
final class AddressSpace {
  private static final int EXACT = 2;
  private static final int DIRECTORY = 1;
  private static final int SUBTREE = 0;

  private final String text;
  private final String base;
  private final int kind;
  private final List<Pattern> globs = new ArrayList<>();

  AddressSpace(String text) {
    this.text = text;
    String path = text;
    int sep = text.indexOf("::");
    if (sep >= 0) {
      path = text.substring(0, sep);
      for (String glob : text.substring(sep + 2).split(":")) {
        if (!glob.isEmpty()) {
          globs.add(toPattern(glob));
        }
      }
    }
    if (path.endsWith("/*")) {
      kind = SUBTREE;
      base = path.substring(0, path.length() - 1);
    } else if (path.endsWith("/")) {
      kind = DIRECTORY;
      base = path;
    } else {
      kind = EXACT;
      base = path;
    }
  }

  private static Pattern toPattern(String glob) {
    StringBuilder re = new StringBuilder();
    for (char c : glob.toCharArray()) {
      if (c == '*') {
        re.append("[^/]*");
      } else if (c == '?') {
        re.append("[^/]");
      } else {
        re.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(re.toString());
  }

  /** Whether the context address (starting with "/") is in this space. */
  boolean matches(String address) {
    boolean path;
    switch (kind) {
      case EXACT:
        path = address.equals(base);
        break;
      case DIRECTORY:
        path = address.equals(base)
            || address.startsWith(base) && address.indexOf('/', base.length()) < 0;
        break;
      default:
        path = address.startsWith(base) || address.equals(base.substring(0, base.length() - 1));
    }
    if (!path || globs.isEmpty()) {
      return path;
    }
    String fileName = address.endsWith("/") ? null : address.substring(address.lastIndexOf('/') + 1);
    if (fileName != null) {
      for (Pattern glob : globs) {
        if (glob.matcher(fileName).matches()) {
          return true;
        }
      }
    }
    return false;
  }

  /** Larger is more specific: longer path first, then exact, directory, subtree. */
  int specificity() {
    return base.length() * 4 + kind;
  }

  @Override
  public String toString() {
    return text;
  }
}
