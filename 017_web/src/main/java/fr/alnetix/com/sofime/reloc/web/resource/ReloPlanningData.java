/*
 * Serves staff users the planning data for relocations: labels for the date ranges, the
 * expatriates in current relocations, and visit events. The path segments choose the date range,
 * an expatriate and a visit type. serviceCall parses and validates the path, requires a staff
 * user, resolves the optional visit type filter and applies last-modified caching. It then fetches
 * both lists, mapping authorization failures to 403 and other failures to 500, and writes a JSON
 * object holding the ranges, expats and events arrays. Visit times are also formatted with a
 * locale pattern from the dictionary when one is defined.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSummaryHR;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitHR;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class ReloPlanningData extends AbstractResource
  implements IAddressableService {
  public static final String ROUTE_URI = "/api/relocation/planning/*";
  public static final String ROUTE_ID = "reloPlanning";

  /**
   * The range must be b, f or -, and the expatriate and type segments must each be "-" or 1 to 9
   * digits, so a numeric value always fits in an int. For example,
   * "/api/relocation/planning/f/-/3" gives range f, expat "-" and type 3.
   */
  private static final Pattern ROUTE_PATTERN = Pattern
      .compile("^/api/relocation/planning/*(?<range>[bf\\-])/(?<expat>(?:-|[0-9]{1,9}))/(?<type>(?:-|[0-9]{1,9}))$");

  public ReloPlanningData(final WebActivator activator) {
    super(activator, ROUTE_URI);
  }

  @Override
  public void serviceCall(final IHttpServiceCall call) throws IOException {
    if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET))
      return;

    // The -1 sentinels survive when the address is a collection or the path does not match, and
    // the check below turns them into a 404.
    int expatId = -1;
    int typeId = -1;
    boolean withPast = false;
    boolean withFuture = false;
    if (!call.getAddress().isCollection()) {
      final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
      if (m.matches()) {
        final String range = m.group("range");
        // "f" selects future visits only and "b" past visits only; the regex leaves "-" as the
        // only other value, which selects both.
        switch (range) {
        case "f":
          withFuture = true;
          break;
        case "b":
          withPast = true;
          break;
        default:
          withFuture = true;
          withPast = true;
        }

        final String strExpat = m.group("expat");
        // "-" maps to 0. For the type segment, 0 means that no visit type filter is applied below.
        expatId = "-".equals(strExpat) ? 0 : toSafeUInt32(strExpat);

        final String strType = m.group("type");
        typeId = "-".equals(strType) ? 0 : toSafeUInt32(strType);
      }
    }

    // Also catches a negative result from toSafeUInt32, treating it like a path that does not
    // match.
    if (expatId < 0 || typeId < 0) {
      call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
      return;
    }

    final IStaffUser user = requireStaffUser(call);
    if (user == null)
      return;

    final Logger log = getLogger();
    final WebActivator activator = getActivator();
    final IExpatriateService expatService = activator.getExpatriateService();

    // A positive type id must name an existing visit type, otherwise the reply is 404; a type id
    // of 0 leaves the filter null.
    final IVisitType visitTypeFilter = typeId > 0 ? expatService.getVisitType(typeId) : null;
    if (typeId > 0 && visitTypeFilter == null) {
      call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
      return;
    }

    // The stamp combines the expatriates visible to this user with the user's own stamp, so a 304
    // is never based on data another user sees.
    final long lastModified = activator.getLastModified(call,
        expatService.getExpatriatesLastModified(user), user.getLastModified());
    call.setLastModified(lastModified);

    // check for cached response, don't send any payload in this case
    final long ifModifiedSince = call.getIfModifiedSince();
    if (!cacheDisabled(call) && ifModifiedSince >= lastModified) {
      call.setHttpStatusCode(HttpURLConnection.HTTP_NOT_MODIFIED);
      call.close();
      return;
    }

    if (call.isHead()) {
      setJsonContentType(call);
      call.close();
      return;
    }

    List<IExpatriateSummaryHR> expats;
    List<IExpatriateVisitHR> visits;
    final ILocaleService ls = activator.getLocaleService();
    final IDictionary dict = activator.getDictionary();
    final Locale locale = user.getLocale();
    // Both lists are fetched before any output, so a failure can still send a clean error status.
    // The exception is logged with the user's principal before the 500 is sent.
    try {
      expats = expatService.getCurrentRelocationsHR(user);
      visits = expatService.getExpatVisitsHR(user, withFuture, withPast, visitTypeFilter, expatId);
    } catch (final AuthzException e) {
      call.sendError(HttpURLConnection.HTTP_FORBIDDEN);
      return;
    } catch (FetchException | RuntimeException e) {
      log.error("[{}] Failed to fetch relocation lists.", user.getPrincipal(), e);
      call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
      return;
    }

    // tf stays null when the dictionary has no appointmentTimePattern, and each event then omits
    // localeTime.
    DateTimeFormatter tf = null;
    final String tfPattern = ls.getText(locale, dict, "appointmentTimePattern");
    if (tfPattern != null)
      tf = DateTimeFormatter.ofPattern(tfPattern, locale);

    try (final JsonGenerator json = createJsonGenerator(call)) {
      json.writeStartObject();

      json.writeArrayFieldStart("ranges");
      // A LinkedHashMap keeps insertion order, so the ranges array always lists f, b and - in that
      // order, each paired with its localized label.
      final Map<String, String> ranges = new LinkedHashMap<>(4);
      ranges.put("f", ls.getText(locale, dict, "reloEventDateRangeFuture"));
      ranges.put("b", ls.getText(locale, dict, "reloEventDateRangePast"));
      ranges.put("-", ls.getText(locale, dict, "reloEventDateRangeAll"));
      for (final String k : ranges.keySet()) {
        json.writeStartObject();
        json.writeStringField("k", k);
        json.writeStringField("v", ranges.get(k));
        json.writeEndObject();
      }
      json.writeEndArray();

      json.writeArrayFieldStart("expats");
      for (final IExpatriateSummaryHR r : expats) {
        json.writeStartObject();
        json.writeNumberField("id", r.getId());
        json.writeStringField("cn", r.getCommonName());
        json.writeStringField("sn", r.getSurName());
        json.writeStringField("gn", r.getGivenName());
        json.writeEndObject();
      }
      json.writeEndArray();

      json.writeArrayFieldStart("events");
      for (final IExpatriateVisitHR v : visits) {
        json.writeStartObject();
        json.writeNumberField("id", v.getId());
        json.writeNumberField("expat", v.getExpatriateId());
        json.writeNumberField("client", v.getClientId());
        json.writeNumberField("type", v.getVisitTypeId());
        JsonIO.writeLocalDate(json, "date", v.getVisitDate());
        final LocalTime visitTime = v.getVisitTime();
        // An event's time and localeTime appear only when the visit has a time, and localeTime
        // also needs the formatter built above.
        if (visitTime != null) {
          JsonIO.writeLocalTime(json, "time", visitTime);
          if (tf != null)
            json.writeStringField("localeTime", tf.format(visitTime));
        }
        JsonIO.writeOptionalText(json, "subject", v.getSubject());
        JsonIO.writeOptionalBoolean(json, "cancelled", v.isCancelled());
        JsonIO.writeOptionalBoolean(json, "completed", v.isCompleted());
        json.writeEndObject();
      }
      json.writeEndArray();

      json.writeEndObject();
    }
  }
}
