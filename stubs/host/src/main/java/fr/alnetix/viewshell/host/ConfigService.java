/* Stand-in for the platform host, which cannot be had: the platform configuration service. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers "user" and "http", the home folder, the session timeout and a small table of media
 * types by file extension.
 */
final class ConfigService implements IConfigService {
  /** Extension, media type; the first extension of a type is its canonical one. */
  private static final String[][] TYPES = {
    {"html", "text/html"}, {"htm", "text/html"}, {"css", "text/css"}, {"js", "text/javascript"},
    {"mjs", "text/javascript"}, {"json", "application/json"}, {"map", "application/json"},
    {"txt", "text/plain"}, {"csv", "text/csv"}, {"xml", "application/xml"},
    {"pdf", "application/pdf"}, {"png", "image/png"}, {"jpg", "image/jpeg"},
    {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"svg", "image/svg+xml"},
    {"ico", "image/x-icon"}, {"webp", "image/webp"}, {"bmp", "image/bmp"},
    {"tif", "image/tiff"}, {"tiff", "image/tiff"}, {"heic", "image/heic"},
    {"doc", "application/msword"},
    {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
    {"xls", "application/vnd.ms-excel"},
    {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
    {"ppt", "application/vnd.ms-powerpoint"},
    {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
    {"odt", "application/vnd.oasis.opendocument.text"},
    {"ods", "application/vnd.oasis.opendocument.spreadsheet"}, {"rtf", "application/rtf"},
    {"zip", "application/zip"}, {"eml", "message/rfc822"},
    {"msg", "application/vnd.ms-outlook"}, {"eot", "application/vnd.ms-fontobject"},
    {"ttf", "font/ttf"}, {"otf", "font/otf"}, {"woff", "font/woff"}, {"woff2", "font/woff2"},
    {"mp3", "audio/mpeg"}, {"mp4", "video/mp4"},
  };
  private static final Map<String, String> BY_EXTENSION = new HashMap<>();
  private static final Map<String, String> EXTENSION_OF = new HashMap<>();

  static {
    for (String[] t : TYPES) {
      BY_EXTENSION.put(t[0], t[1]);
      EXTENSION_OF.putIfAbsent(t[1], t[0]);
    }
  }

  private final Logger userLogger = LoggerFactory.getLogger("user");
  private final Logger httpLogger = LoggerFactory.getLogger("http");
  private final String homePath;
  private final long sessionTimeout;

  ConfigService(String homePath, long sessionTimeout) {
    this.homePath = homePath;
    this.sessionTimeout = sessionTimeout;
  }

  @Override
  public Logger getUserLogger() {
    return userLogger;
  }

  @Override
  public Logger getHttpLogger() {
    return httpLogger;
  }

  @Override
  public String getHomePath() {
    return homePath;
  }

  @Override
  public long getServerSessionTimeout() {
    return sessionTimeout;
  }

  /** Throws IllegalArgumentException for a string that is not "type/subtype". */
  @Override
  public IMediaType getMediaType(String mimeType) {
    return MediaType.parse(mimeType);
  }

  /** application/octet-stream for an unknown extension. */
  @Override
  public IMediaType getMediaTypeForFile(String fileName) {
    return MediaType.parse(typeForFile(fileName));
  }

  /** Without the dot; "data" for an unknown type. */
  @Override
  public String getFileExtension(IMediaType mediaType) {
    String ext = mediaType == null ? null
        : EXTENSION_OF.get((mediaType.getType() + '/' + mediaType.getSubtype()).toLowerCase(Locale.ROOT));
    return ext != null ? ext : "data";
  }

  static String typeForFile(String fileName) {
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    String type = dot < 0 ? null : BY_EXTENSION.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    return type != null ? type : "application/octet-stream";
  }
}
