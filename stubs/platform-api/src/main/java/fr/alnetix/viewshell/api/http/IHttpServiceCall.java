/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.http;

import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

/**
 * One HTTP request and its response.
 */
public interface IHttpServiceCall {
  String HTTP_METHOD_GET = "GET";
  String HTTP_METHOD_HEAD = "HEAD";
  String HTTP_METHOD_POST = "POST";
  String HTTP_METHOD_PUT = "PUT";
  String HTTP_METHOD_DELETE = "DELETE";

  IHttpService getHttpService();

  IAddress getAddress();

  /** The path below the application mount, starting with "/". */
  String getContextAddress();

  String getUri();

  /** Context address to absolute path. */
  String createUri(CharSequence contextAddress);

  String createAddress(String contextAddress);

  String getHttpMethod();

  boolean isGet();

  boolean isHead();

  boolean isPost();

  boolean isPut();

  boolean isDelete();

  /** False when the method is not allowed; the 405 answer is then sent already. */
  boolean allowMethods(String... methods) throws IOException;

  String getParameter(String name);

  String getHeader(String name);

  IRequestHeaders getRequestHeaders();

  IResponseHeaders getResponseHeaders();

  /** Milliseconds; below any Last-Modified when absent. */
  long getIfModifiedSince();

  InputStream getRequestStream() throws IOException;

  IHttpAttributes getAttributes();

  List<IAuthnService> getAuthnServices();

  boolean isFileUpload();

  IFileUploadConstraints getFileUploadConstraints();

  List<IFormPart> listFileUploadItems() throws IOException;

  void setHttpStatusCode(int code);

  void setHeader(String name, String value);

  void setLastModified(long time);

  void noCache();

  void setContentType(String contentType);

  void setContentType(IMediaType contentType);

  IContentType createContentType(String contentType);

  IContentType createContentType(IMediaType mediaType, Charset charset);

  void setContentLanguage(Locale locale);

  void setDispositionType(DispositionType type);

  OutputStream getResponseStream() throws IOException;

  OutputStream getResponseStream(String fileName, IContentType contentType) throws IOException;

  BufferedWriter getResponseWriter() throws IOException;

  void sendError(int code) throws IOException;

  void sendRedirect(String uri) throws IOException;

  void sendText(CharSequence text) throws IOException;

  void sendData(InputStream in) throws IOException;

  void close() throws IOException;
}
