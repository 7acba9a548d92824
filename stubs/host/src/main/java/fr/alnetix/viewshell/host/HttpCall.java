/* Stand-in for the platform host, which cannot be had: one HTTP call, over the servlet API. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.fs.IMediaType;
import fr.alnetix.viewshell.api.http.DispositionType;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IContentType;
import fr.alnetix.viewshell.api.http.IFileUploadConstraints;
import fr.alnetix.viewshell.api.http.IFormPart;
import fr.alnetix.viewshell.api.http.IHttpAttributes;
import fr.alnetix.viewshell.api.http.IHttpService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.http.IRequestHeaders;
import fr.alnetix.viewshell.api.http.IResponseHeaders;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextRequest;
import org.eclipse.jetty.http.HttpStatus;

/**
 * An IHttpServiceCall over a servlet request and response. Bodies always go through the servlet
 * output stream. The call is complete after close(), sendError(), sendRedirect(), sendText() or
 * sendData(); the host completes it when the service returns.
 */
final class HttpCall implements IHttpServiceCall, IHttpAttributes, IRequestHeaders,
    IFileUploadConstraints {
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final String contextAddress;
  private final IHttpService httpService;
  private final Path uploadDir;
  private final Map<String, Object> callAttributes = new HashMap<>();
  private final List<IAuthnService> authnServices = new ArrayList<>();
  private IAddress address;
  private DispositionType dispositionType = DispositionType.attachment;
  private long uploadSizeLimit = -1;
  private List<IFormPart> formParts;
  private BufferedWriter writer;
  private boolean complete;

  HttpCall(HttpServletRequest request, HttpServletResponse response, String contextAddress,
      IHttpService httpService, Path uploadDir) {
    this.request = request;
    this.response = response;
    this.contextAddress = contextAddress;
    this.httpService = httpService;
    this.uploadDir = uploadDir;
    InetAddress remote;
    try {
      remote = InetAddress.getByName(request.getRemoteAddr());
    } catch (UnknownHostException e) {
      remote = InetAddress.getLoopbackAddress();
    }
    callAttributes.put("REMOTE_ADDR", remote);
  }

  boolean isComplete() {
    return complete;
  }

  /** Completes the response unless the service did. */
  void finish() throws IOException {
    close();
  }

  // ---- request

  @Override
  public IHttpService getHttpService() {
    return httpService;
  }

  @Override
  public IAddress getAddress() {
    if (address == null) {
      address = new Address(contextAddress);
    }
    return address;
  }

  @Override
  public String getContextAddress() {
    return contextAddress;
  }

  @Override
  public String getUri() {
    return request.getRequestURI();
  }

  @Override
  public String createUri(CharSequence contextAddress) {
    return request.getContextPath() + contextAddress;
  }

  @Override
  public String createAddress(String contextAddress) {
    return request.getContextPath() + contextAddress;
  }

  @Override
  public String getHttpMethod() {
    return request.getMethod();
  }

  @Override
  public boolean isGet() {
    return HTTP_METHOD_GET.equals(request.getMethod());
  }

  @Override
  public boolean isHead() {
    return HTTP_METHOD_HEAD.equals(request.getMethod());
  }

  @Override
  public boolean isPost() {
    return HTTP_METHOD_POST.equals(request.getMethod());
  }

  @Override
  public boolean isPut() {
    return HTTP_METHOD_PUT.equals(request.getMethod());
  }

  @Override
  public boolean isDelete() {
    return HTTP_METHOD_DELETE.equals(request.getMethod());
  }

  /** On false, the 405 answer with Allow is sent. */
  @Override
  public boolean allowMethods(String... methods) throws IOException {
    for (String m : methods) {
      if (m.equals(request.getMethod())) {
        return true;
      }
    }
    response.setHeader("Allow", String.join(", ", methods));
    sendError(405);
    return false;
  }

  /** Query string and urlencoded body parameters (not those of multipart bodies). */
  @Override
  public String getParameter(String name) {
    return request.getParameter(name);
  }

  @Override
  public String getHeader(String name) {
    return request.getHeader(name);
  }

  @Override
  public IRequestHeaders getRequestHeaders() {
    return this;
  }

  @Override
  public Iterator<String> iterator() {
    return Collections.list(request.getHeaderNames()).iterator();
  }

  @Override
  public List<String> getHeaders(String name) {
    return Collections.list(request.getHeaders(name));
  }

  /** Accept-Language in preference order; empty without the header. */
  @Override
  public List<Locale> getAcceptableLocales() {
    if (request.getHeader("Accept-Language") == null) {
      return Collections.emptyList();
    }
    return Collections.list(request.getLocales());
  }

  /** -1 without (or with a bad) If-Modified-Since. */
  @Override
  public long getIfModifiedSince() {
    try {
      return request.getDateHeader("If-Modified-Since");
    } catch (IllegalArgumentException e) {
      return -1;
    }
  }

  @Override
  public InputStream getRequestStream() throws IOException {
    return request.getInputStream();
  }

  @Override
  public IHttpAttributes getAttributes() {
    return this;
  }

  @Override
  public List<IAuthnService> getAuthnServices() {
    return authnServices;
  }

  // ---- uploads

  @Override
  public boolean isFileUpload() {
    String ct = request.getContentType();
    return ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
  }

  @Override
  public IFileUploadConstraints getFileUploadConstraints() {
    return this;
  }

  /** Bytes; applies to the parts parsed by a later listFileUploadItems(). */
  @Override
  public void setFileUploadSizeLimit(long limit) {
    uploadSizeLimit = limit;
  }

  /** Parses the multipart body; a part over the size limit throws UploadException (413). */
  @Override
  public List<IFormPart> listFileUploadItems() throws IOException {
    if (formParts != null) {
      return formParts;
    }
    if (!isFileUpload()) {
      throw new UploadException(400, "not a multipart/form-data request");
    }
    request.setAttribute(ServletContextRequest.MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(
        uploadDir.toString(), uploadSizeLimit, -1, 1024 * 1024));
    List<IFormPart> list = new ArrayList<>();
    try {
      for (Part part : request.getParts()) {
        list.add(new FormPart(part));
      }
    } catch (ServletException | RuntimeException e) {
      // Jetty's parser says "max file size exceeded: <limit>" deep in the causes.
      int status = 400;
      for (Throwable t = e; t != null; t = t.getCause()) {
        if (String.valueOf(t.getMessage()).contains("exceeded")) {
          status = 413;
        }
      }
      throw new UploadException(status, String.valueOf(e.getMessage()));
    }
    formParts = Collections.unmodifiableList(list);
    return formParts;
  }

  /** A failed upload parse, with the status to answer. */
  static final class UploadException extends IOException {
    private static final long serialVersionUID = 1L;
    final int status;

    UploadException(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private static final class FormPart implements IFormPart {
    private final Part part;

    FormPart(Part part) {
      this.part = part;
    }

    @Override
    public boolean isFormField() {
      return part.getSubmittedFileName() == null;
    }

    @Override
    public String getFieldName() {
      return part.getName();
    }

    @Override
    public String getFileName() {
      return part.getSubmittedFileName();
    }

    @Override
    public IMediaType getContentType() {
      String ct = part.getContentType();
      if (ct == null) {
        return MediaType.parse(isFormField() ? "text/plain" : "application/octet-stream");
      }
      try {
        return MediaType.parse(ct);
      } catch (IllegalArgumentException e) {
        return MediaType.parse("application/octet-stream");
      }
    }

    @Override
    public byte[] getBytes() {
      try (InputStream in = part.getInputStream()) {
        return in.readAllBytes();
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read part " + part.getName(), e);
      }
    }
  }

  // ---- attributes and session

  @Override
  public Object getCallAttribute(String name) {
    return callAttributes.get(name);
  }

  @Override
  public <T> T getCallAttributeAs(String name, Class<T> type) {
    Object value = callAttributes.get(name);
    return type.isInstance(value) ? type.cast(value) : null;
  }

  @Override
  public void putCallAttribute(String name, Object value) {
    callAttributes.put(name, value);
  }

  @Override
  public boolean hasSession() {
    return request.getSession(false) != null;
  }

  @Override
  public Object requireSession() {
    return request.getSession(true);
  }

  @Override
  public void destroySession() {
    HttpSession session = request.getSession(false);
    if (session != null) {
      try {
        session.invalidate();
      } catch (IllegalStateException e) {
        // already invalid
      }
    }
  }

  @Override
  public void replaceSession() {
    request.getSession(true);
    request.changeSessionId();
  }

  /** 0 without a session. */
  @Override
  public long getSessionCreationTime() {
    HttpSession session = request.getSession(false);
    try {
      return session == null ? 0L : session.getCreationTime();
    } catch (IllegalStateException e) {
      return 0L;
    }
  }

  @Override
  public <T> T getSessionAttributeAs(String name, Class<T> type) {
    HttpSession session = request.getSession(false);
    Object value;
    try {
      value = session == null ? null : session.getAttribute(name);
    } catch (IllegalStateException e) {
      value = null;
    }
    return type.isInstance(value) ? type.cast(value) : null;
  }

  @Override
  public void putSessionAttribute(String name, Object value) throws IOException {
    try {
      request.getSession(true).setAttribute(name, value);
    } catch (IllegalStateException e) {
      throw new IOException("Session invalid", e);
    }
  }

  @Override
  public void removeSessionAttribute(String name) {
    HttpSession session = request.getSession(false);
    if (session != null) {
      try {
        session.removeAttribute(name);
      } catch (IllegalStateException e) {
        // already invalid
      }
    }
  }

  @Override
  public void addAuthnService(IAuthnService service) {
    authnServices.add(service);
  }

  // ---- response

  @Override
  public IResponseHeaders getResponseHeaders() {
    return new IResponseHeaders() {
      @Override
      public String getHeader(String name) {
        return response.getHeader(name);
      }

      @Override
      public void setHeader(String name, String value) {
        response.setHeader(name, value);
      }
    };
  }

  @Override
  public void setHttpStatusCode(int code) {
    response.setStatus(code);
  }

  @Override
  public void setHeader(String name, String value) {
    response.setHeader(name, value);
  }

  /** Second precision. */
  @Override
  public void setLastModified(long time) {
    response.setDateHeader("Last-Modified", Math.floorDiv(time, 1000L) * 1000L);
  }

  @Override
  public void noCache() {
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0L);
  }

  @Override
  public void setContentType(String contentType) {
    response.setContentType(contentType);
  }

  @Override
  public void setContentType(IMediaType contentType) {
    response.setContentType(MediaType.toHeader(contentType));
  }

  @Override
  public IContentType createContentType(String contentType) {
    return MediaType.parse(contentType);
  }

  @Override
  public IContentType createContentType(IMediaType mediaType, Charset charset) {
    return MediaType.of(mediaType, charset);
  }

  @Override
  public void setContentLanguage(Locale locale) {
    response.setHeader("Content-Language", locale.toLanguageTag());
  }

  @Override
  public void setDispositionType(DispositionType type) {
    dispositionType = type;
  }

  @Override
  public OutputStream getResponseStream() throws IOException {
    return response.getOutputStream();
  }

  /** Sets Content-Type and Content-Disposition (the disposition type set before, with the name). */
  @Override
  public OutputStream getResponseStream(String fileName, IContentType contentType) throws IOException {
    setContentType(contentType);
    if (fileName == null) {
      response.setHeader("Content-Disposition", dispositionType.name());
      return response.getOutputStream();
    }
    String ascii = fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
    String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    response.setHeader("Content-Disposition", dispositionType.name() + "; filename=\"" + ascii
        + "\"; filename*=UTF-8''" + encoded);
    return response.getOutputStream();
  }

  /** UTF-8; added as the charset of a content type without one. */
  @Override
  public BufferedWriter getResponseWriter() throws IOException {
    String ct = response.getContentType();
    if (ct != null && !ct.toLowerCase(Locale.ROOT).contains("charset=")) {
      response.setContentType(ct + "; charset=UTF-8");
    }
    if (writer == null) {
      writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
    }
    return writer;
  }

  /** Answers the status with a short text/plain body, and completes the call. */
  @Override
  public void sendError(int code) throws IOException {
    if (complete || response.isCommitted()) {
      close();
      return;
    }
    response.resetBuffer();
    writer = null;
    response.setStatus(code);
    if (code == 204 || code == 304) {
      close();
      return;
    }
    response.setContentType("text/plain; charset=UTF-8");
    write((code + " " + HttpStatus.getMessage(code) + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /** 302 with Location. */
  @Override
  public void sendRedirect(String uri) throws IOException {
    if (complete || response.isCommitted()) {
      close();
      return;
    }
    response.resetBuffer();
    writer = null;
    response.setStatus(302);
    response.setHeader("Location", uri);
    close();
  }

  /** text/plain, UTF-8. */
  @Override
  public void sendText(CharSequence text) throws IOException {
    response.setContentType("text/plain; charset=UTF-8");
    write(text.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void sendData(InputStream in) throws IOException {
    try (InputStream data = in) {
      data.transferTo(response.getOutputStream());
    }
    close();
  }

  private void write(byte[] body) throws IOException {
    response.setContentLength(body.length);
    response.getOutputStream().write(body);
    close();
  }

  /** Completes the response. */
  @Override
  public void close() throws IOException {
    if (complete) {
      return;
    }
    complete = true;
    if (writer != null) {
      writer.close();
    } else {
      response.getOutputStream().close();
    }
  }
}
