/* Stand-in for the platform host, which cannot be had: HTTP on an embedded Jetty. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IFilteringService;
import fr.alnetix.viewshell.api.http.IHttpService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the registered IAddressableServices under /relocation. Each call goes through the
 * matching IFilteringServices, highest ranking first (false stops), then to the service whose
 * address space matches best (404 when none); /theme/… are files of the theme folder.
 */
final class HttpHost implements IHttpService {
  static final String MOUNT = "/relocation";
  private static final String THEME = "/theme/";
  private static final Logger LOG = LoggerFactory.getLogger(HttpHost.class);

  private final ServiceTracker<IAddressableService, Tracked<IAddressableService>> services;
  private final ServiceTracker<IFilteringService, Tracked<IFilteringService>> filters;
  private final ThemeService theme;
  private final Path uploadDir;
  private final long startTime = System.currentTimeMillis() / 1000L * 1000L;
  private final Server server;

  HttpHost(BundleContext context, int port, int sessionTimeout, ThemeService theme, Path uploadDir) {
    this.theme = theme;
    this.uploadDir = uploadDir;
    services = new ServiceTracker<>(context, IAddressableService.class, null) {
      @Override
      public Tracked<IAddressableService> addingService(ServiceReference<IAddressableService> ref) {
        IAddressableService s = context.getService(ref);
        return s == null ? null : new Tracked<>(s, new AddressSpace(s.getAddressSpace()));
      }
    };
    filters = new ServiceTracker<>(context, IFilteringService.class, null) {
      @Override
      public Tracked<IFilteringService> addingService(ServiceReference<IFilteringService> ref) {
        IFilteringService s = context.getService(ref);
        return s == null ? null : new Tracked<>(s, new AddressSpace(s.getAddressSpace()));
      }
    };
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler handler = new ServletContextHandler(MOUNT, ServletContextHandler.SESSIONS);
    handler.getSessionHandler().setMaxInactiveInterval(sessionTimeout);
    handler.getSessionHandler().setHttpOnly(true);
    handler.addServlet(new ServletHolder(new Dispatcher()), "/*");
    server.setHandler(handler);
  }

  void start() throws Exception {
    services.open();
    filters.open();
    server.start();
  }

  void stop() throws Exception {
    server.stop();
    filters.close();
    services.close();
  }

  int getPort() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @Override
  public long getLastModifiedMinValue() {
    return startTime;
  }

  private static final class Tracked<S> {
    final S service;
    final AddressSpace space;

    Tracked(S service, AddressSpace space) {
      this.service = service;
      this.space = space;
    }
  }

  /** The tracked services, highest ranking first (getTracked() is in that order). */
  private static <S> List<Tracked<S>> byRanking(ServiceTracker<S, Tracked<S>> tracker) {
    return new ArrayList<>(tracker.getTracked().values());
  }

  private final class Dispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String address = request.getPathInfo() == null ? "/" : request.getPathInfo();
      HttpCall call = new HttpCall(request, response, address, HttpHost.this, uploadDir);
      try {
        dispatch(call, address);
        call.finish();
      } catch (IOException | RuntimeException | LinkageError e) {
        if (e instanceof HttpCall.UploadException && !response.isCommitted()) {
          LOG.warn("{} {}: {}", request.getMethod(), request.getRequestURI(), e.getMessage());
          // The rest of a refused upload is not read, so the connection is not kept for another call.
          response.setHeader("Connection", "close");
          call.sendError(((HttpCall.UploadException) e).status);
          return;
        }
        LOG.error("{} {} failed", request.getMethod(), request.getRequestURI(), e);
        if (!response.isCommitted()) {
          call.sendError(500);
        } else {
          call.finish();
        }
      }
    }

    private void dispatch(HttpCall call, String address) throws IOException {
      for (Tracked<IFilteringService> f : byRanking(filters)) {
        if (f.space.matches(address) && (!f.service.filter(call) || call.isComplete())) {
          return;
        }
      }
      if (address.startsWith(THEME)) {
        serveThemeFile(call, address.substring(THEME.length() - 1));
        return;
      }
      Tracked<IAddressableService> best = null;
      for (Tracked<IAddressableService> s : byRanking(services)) {
        if (s.space.matches(address) && (best == null || s.space.specificity() > best.space.specificity())) {
          best = s;
        }
      }
      if (best == null) {
        call.sendError(404);
        return;
      }
      best.service.serviceCall(call);
    }

    /** GET and HEAD of a file of the theme folder, with Last-Modified and 304. */
    private void serveThemeFile(HttpCall call, String path) throws IOException {
      if (!call.allowMethods(HttpCall.HTTP_METHOD_GET, HttpCall.HTTP_METHOD_HEAD)) {
        return;
      }
      Path file = theme.resolve(path);
      // The templates are not served.
      if (file == null || !Files.isRegularFile(file)
          || file.startsWith(theme.getRoot().resolve(TemplateSystem.NAME))) {
        call.sendError(404);
        return;
      }
      long lastModified = Files.getLastModifiedTime(file).toMillis() / 1000L * 1000L;
      if (call.getIfModifiedSince() >= lastModified) {
        call.setHttpStatusCode(304);
        call.close();
        return;
      }
      call.setLastModified(lastModified);
      call.setContentType(ConfigService.typeForFile(file.getFileName().toString()));
      call.setHeader("Content-Length", Long.toString(Files.size(file)));
      if (call.isHead()) {
        call.close();
        return;
      }
      try (InputStream in = Files.newInputStream(file)) {
        call.sendData(in);
      }
    }
  }
}
