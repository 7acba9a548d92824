/*
 * Wraps one JDK HttpClient with its own CookieManager, so each Session object carries an
 * independent server session. signedOn posts the sign-on form and checks the redirect before
 * handing the session back. Every request helper funnels into send, which prefixes
 * Application.base(), sets Content-Type when one is given, adds the XHR header for /api/ and
 * /locale/ paths and applies a two-minute timeout. drop builds on upload and reads a cache id from
 * the Location header. parse turns a String body into a Jackson tree using the shared mapper.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One browser: its own cookies (so its own session), no redirect followed. Calls under /api and
 * /locale are sent as XHR (X-Requested-With), as the front end sends them.
 */
final class Session {
  /**
   * One mapper serves every parse call, across all sessions.
   */
  static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Redirects are never followed, so tests can assert the 302 and its Location themselves. The
   * cookie manager keeps the session cookie set by sign-on for later calls on the same object.
   */
  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();

  /** A session signed on with the given sign-on name and password (the sample's). */
  static Session signedOn(String principal, String password) throws Exception {
    Session session = new Session();
    HttpResponse<String> answer = session.form("/signon", Map.of("principal", principal, "credentials", password));
    // Sign-on answers 302 whether or not it succeeds, and a refusal is told apart by a Location
    // containing "fail" (for example /signon?fail=authentication), so both the status and the
    // target are checked. A missing Location counts as empty and passes the second check.
    if (answer.statusCode() != 302 || answer.headers().firstValue("Location").orElse("").contains("fail")) {
      throw new IllegalStateException("sign-on refused for " + principal + ": " + answer.statusCode());
    }
    return session;
  }

  HttpResponse<String> get(String path) throws Exception {
    return send("GET", path, BodyPublishers.noBody(), null);
  }

  HttpResponse<String> delete(String path) throws Exception {
    return send("DELETE", path, BodyPublishers.noBody(), null);
  }

  /** A urlencoded form. */
  HttpResponse<String> form(String path, Map<String, String> fields) throws Exception {
    // Each key and value is URL-encoded in UTF-8, and the pairs are joined with "&". Map.of gives
    // no fixed iteration order, so field order in the body may vary; the server reads the fields
    // by name.
    String body = fields.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
            + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    return send("POST", path, BodyPublishers.ofString(body), "application/x-www-form-urlencoded");
  }

  /** A JSON body sent with the given method. */
  HttpResponse<String> json(String method, String path, String json) throws Exception {
    return send(method, path, BodyPublishers.ofString(json), "application/json");
  }

  /** A GET whose body is kept as bytes (images, files). */
  HttpResponse<byte[]> bytes(String path) throws Exception {
    return send("GET", path, BodyPublishers.noBody(), null, HttpResponse.BodyHandlers.ofByteArray());
  }

  /** A multipart/form-data POST of one file part. */
  HttpResponse<String> upload(String path, String field, String fileName, String type, byte[] data) throws Exception {
    // The part header names the form field and the file name and gives the part's type. The fixed
    // boundary must not occur inside data, and the closing delimiter is the same boundary followed
    // by "--".
    String head = "--b0undary\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
        + "\"\r\nContent-Type: " + type + "\r\n\r\n";
    // concat sends the header, the raw bytes and the trailer as one body without turning the bytes
    // into a string, so binary content goes through unchanged.
    return send("POST", path, BodyPublishers.concat(BodyPublishers.ofString(head), BodyPublishers.ofByteArray(data),
        BodyPublishers.ofString("\r\n--b0undary--\r\n")), "multipart/form-data; boundary=b0undary");
  }

  /** Uploads one file into the drop area (J14) and returns its cache id. */
  String drop(String field, String fileName, String type, byte[] data) throws Exception {
    HttpResponse<String> answer = upload("/api/drop/", field, fileName, type, data);
    // The drop area answers 204 with the cached file's address in Location; any other status ends
    // the test here.
    if (answer.statusCode() != 204) {
      throw new IllegalStateException("drop refused: " + answer.statusCode());
    }
    String location = answer.headers().firstValue("Location").orElseThrow();
    // The cache id is the last path segment of Location, so ".../drop/abc" gives "abc".
    // orElseThrow above fails first if the header is absent.
    return location.substring(location.lastIndexOf('/') + 1);
  }

  HttpResponse<String> send(String method, String path, BodyPublisher body, String contentType) throws Exception {
    return send(method, path, body, contentType, HttpResponse.BodyHandlers.ofString());
  }

  <T> HttpResponse<T> send(String method, String path, BodyPublisher body, String contentType,
      HttpResponse.BodyHandler<T> handler) throws Exception {
    // The path is appended to Application.base() as is, so callers pass it with a leading "/".
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(Application.base() + path)).method(method, body)
        .timeout(Duration.ofMinutes(2));
    if (contentType != null) {
      request.header("Content-Type", contentType);
    }
    // Only API and locale calls carry the XHR marker, matching what the front end sends.
    if (path.startsWith("/api/") || path.startsWith("/locale/")) {
      request.header("X-Requested-With", "XMLHttpRequest");
    }
    return client.send(request.build(), handler);
  }

  /**
   * Reads the whole body as JSON; a body that is not JSON, such as an HTML page, makes readTree
   * throw.
   */
  static JsonNode parse(HttpResponse<String> answer) throws Exception {
    return JSON.readTree(answer.body());
  }
}
