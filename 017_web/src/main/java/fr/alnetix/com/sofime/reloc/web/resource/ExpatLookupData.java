/*
 * Looks up the expatriate id that belongs to a mail address and answers GET or HEAD with JSON. The
 * path is parsed and validated before authentication, so an unsupported lookup gets a 404 whatever
 * the user. A last-modified time built from the directory and the user lets a client whose copy is
 * current receive a 304. Otherwise the service performs the lookup and the response reports the
 * field, the value and the matching id or null.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class ExpatLookupData
    extends AbstractResource
    implements IAddressableService {

    public static final String ROUTE_URI = "/api/expat/lookup/*";
    public static final String ROUTE_ID = "expatLookup";
    private static final Pattern ROUTE_PATTERN =
        Pattern.compile("^/api/expat/lookup/*(?<field>(?:mail))/(?<value>.++)$");

    public ExpatLookupData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        if (!call.allowMethods(
            IHttpServiceCall.HTTP_METHOD_HEAD,
            IHttpServiceCall.HTTP_METHOD_GET)) {
            return;
        }

        String field = null;
        String value = null;
        final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
        if (m.matches()) {
            try {
                field = m.group("field");
                value = m.group("value");
            } catch (RuntimeException e) {
            }
        }

        // Sends a 404 when the path did not match, when the field is not mail, or when no value
        // was captured.
        if (!("mail".equals(field) && ((null != value) && !value.isEmpty()))) {
            call.sendError(404);
            return;
        }

        final IUpdatableUser user = this.requireUpdatableUser(call);
        if (user == null) {
            return;
        }

        final WebActivator activator = this.getActivator();
        final IExpatDirectory xpd = activator.getExpatDirectory();
        final IExpatriateService xps = activator.getExpatriateService();
        final Logger log = this.getLogger();
        // The activator combines the directory and user timestamps into a single value, and that
        // value is sent as Last-Modified.
        final long lastModified = activator.getLastModified(call,
            xpd.getLastModified(),
            user.getLastModified());
        call.setLastModified(lastModified);

        /*
         * If-Modified-Since
         */
        final long ifModifiedSince = call.getIfModifiedSince();
        // The body is rebuilt when caching is disabled for this call or when the client's
        // If-Modified-Since time is older than lastModified; otherwise the response is a bare 304.
        if (this.cacheDisabled(call) || (ifModifiedSince < lastModified)) {
            if (call.isHead()) {
                this.setJsonContentType(call);
                call.close();
                return;
            }

            final int expatId;
            try {
                // The lookup happens only on this uncached GET path; a HEAD request returns before
                // it runs.
                expatId = xps.getExpatMailId(value);
            } catch (FetchException | RuntimeException e) {
                log.error("Failed to lookup mail ID: {}/{}",
                    user.getPrincipal(),
                    value,
                    e);
                call.sendError(500);
                return;
            }

            try (final JsonGenerator json = this.createJsonGenerator(call)) {
                json.writeStartObject();
                json.writeObjectFieldStart("expat");
                json.writeStringField("field", field);
                json.writeStringField("value", value);
                // Only a positive id counts as a match. For example, 42 writes "match":42, while 0
                // or a negative value writes "match":null.
                if (expatId > 0) {
                    json.writeNumberField("match", expatId);
                } else {
                    json.writeNullField("match");
                }
                json.writeEndObject();
                json.writeEndObject();
            }
        } else {
            call.setHttpStatusCode(304);
            call.close();
        }
    }
}
