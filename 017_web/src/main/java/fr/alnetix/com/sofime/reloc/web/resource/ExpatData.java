/*
 * Returns one expatriate's detail as JSON for GET or HEAD at the expat route followed by a numeric
 * id. The id comes from the context address, and the caller must be an updatable user; an expat
 * user may read only their own id. A last-modified value built from expatriate, directory and user
 * timestamps allows a 304 before any fetch. The body is written by
 * ActiveExpatData.writeExpatFields, with GDPR status only for expat callers.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprStatus;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * {@link IExpatUser Expat} API resource.
 *
 */
public final class ExpatData extends AbstractResource implements IAddressableService {

  /**
   * {@link IAddress Route} reference: <i>/api/expat/</i>.
   */
  public static final String ROUTE_URI = "/api/expat/";

  /**
   * {@link IServiceDescriptor Local service descriptor} id: <i>expat</i>.
   */
  public static final String ROUTE_ID = "expat";

  /**
   * Route pattern capturing the expatriate identifier.
   */
  private static final Pattern ROUTE_PATTERN =
      Pattern.compile("^" + ROUTE_URI + "(?<expat>[0-9]{1,9})$");

  /**
   * Constructor.
   *
   * @param activator Reference to the activator bundle
   *          {@link AbstractResource Service} reference.
   */
  public ExpatData(final WebActivator activator) {
    super(activator, ROUTE_URI);
  }

  /** {@inheritDoc} */
  @Override
  public void serviceCall(final IHttpServiceCall call) throws IOException {
    /*
     * HTTP method routing
     */
    if (!call.allowMethods(
        IHttpServiceCall.HTTP_METHOD_HEAD, ///
        IHttpServiceCall.HTTP_METHOD_GET)) return;

    final int expatId;
    {
      int id = -1;
      final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
      // A non-matching path leaves id at -1, and any parsed value not above zero also gives 404.
      // The pattern allows at most nine digits, so a matched value stays below the int limit.
      if (m.matches()) id = toSafeUInt32(m.group("expat"));
      if (id <= 0) {
        call.sendError(404);
        return;
      }
      expatId = id;
    }

    /*
     * User guard: available to User/Expat analyst only (with caution).
     */
    final IUpdatableUser user = requireUpdatableUser(call);
    if (user == null) return;
    // Only expat users are limited to their own id; other updatable users may read any expatriate.
    if ((user instanceof IExpatUser) && (expatId != user.getId())) {
      call.sendError(403);
      return;
    }

    final WebActivator activator = getActivator();
    final IExpatriateService expatService = activator.getExpatriateService();
    final IExpatDirectory expatDirectory = activator.getExpatDirectory();
    final IGdprService gdprService = activator.getGdprService();
    final Logger log = getLogger();

    /*
     * Last modified.
     */
    @SuppressWarnings("boxing")
    final long lastModified = activator.getLastModified(call, expatService.getExpatriatesLastModified(user), //
        expatDirectory.getLastModified(), //
        user.getLastModified() //
    );
    // The header is set before the 304 check, so it appears on 304, HEAD and GET responses alike.
    call.setLastModified(lastModified);

    final long ifModifiedSince = call.getIfModifiedSince();
    // A 304 is sent only when caching is not disabled and the client's date is at least
    // lastModified; an equal date also counts. HEAD requests are covered too, since this check
    // comes first.
    if (!cacheDisabled(call) && (ifModifiedSince >= lastModified)) {
      call.setHttpStatusCode(304);
      call.close();
      return;
    }

    if (call.isHead()) {
      setJsonContentType(call);
      call.close();
      return;
    }

    /*
     * The reading language is the user's one (if specified) or the browser preferred one.
     */
    Locale locale = user.getLocale();
    // French is the fallback passed to negotiation when the user has no locale of their own.
    if (locale == null) locale = negotiateLocale(call, Locale.FRENCH);

    final IExpatriateDetail expatriate;
    IGdprStatus gdprStatus = null;
    try {
      expatriate = expatService.getExpatriate(user, expatId);

      if (user instanceof IExpatUser) {
        // gdprStatus stays null for non-expat callers and is passed on as null to the writer.
        gdprStatus = gdprService.getStatus((IExpatUser) user, locale);
      }
    }
    catch (final FetchException | RuntimeException e) {
      log.error("Failed to fetch expatriate: {}/{}", user.getPrincipal(), expatId, e);
      call.sendError(500);
      return;
    }
    // A missing expatriate gives 404, even though the GDPR status may already have been fetched.
    if (expatriate == null) {
      call.sendError(404);
      return;
    }

    /*
     * Output generation...
     */
    try (final JsonGenerator json = createJsonGenerator(call)) {
      json.writeStartObject();

      json.writeObjectFieldStart("expat");
      ActiveExpatData.writeExpatFields(json, expatriate, null, gdprStatus);
      json.writeEndObject();

      json.writeEndObject(); // root
    }
  }

}
