/*
 * Handles new auto-mail requests at one collection address. GET and HEAD return JSON holding the
 * default remarks example, with conditional caching keyed on the request and user timestamps. POST
 * reads an expatriate id and comments from the JSON body, creates a request through the mail
 * service and answers 201. Both paths first pass the same checks: the method filter, the
 * collection address, the staff profile and the mail service's availability.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.automail.IRequestRemarksExample;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * Resource de gestion des demandes de nouveau message.
 *
 */
public final class SfAutoMailRequestData extends AbstractResource implements
        IAddressableService {

    public static final String ROUTE_URI = "/api/sf/am/outbox/request/";

    public static final String ROUTE_ID = "sfAutoMailOutboxRequest";


    public SfAutoMailRequestData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(new String[] {
                IHttpServiceCall.HTTP_METHOD_POST,
                IHttpServiceCall.HTTP_METHOD_GET,
                IHttpServiceCall.HTTP_METHOD_HEAD })) {
            return;
        }

        // Only the collection address itself is served; any address below it gets 404.
        if (!call.getAddress().isCollection()) {
            call.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final IStaffUser user = requireStaffUser(call,
                EnumSet.of(IStaffUser.Profile.SF, IStaffUser.Profile.CT));
        // A null user ends the call without this method writing anything more.
        if (user == null) {
            return;
        }

        final WebActivator activator = this.getActivator();
        final IAutoMailService ams = activator.getAutoMailService();
        if (ams == null) {
            call.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        // POST branches off before the cache check, so creating a request never answers 304.
        if (call.isPost()) {
            this.post(call, ams, user);
            return;
        }

        final Logger log = this.getLogger();
        // Only the requests timestamp and the user timestamp decide freshness here.
        final long lastModified = activator.getLastModified(call,
                ams.getRequestsLastModified(),
                user.getLastModified());

        call.setLastModified(lastModified);
        final long ifModifiedSince = call.getIfModifiedSince();
        if (!this.cacheDisabled(call) && ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(HttpServletResponse.SC_NOT_MODIFIED);
            call.close();
            return;
        }

        /** Special Optimisation for HTTP HEAD REQUEST */
        if (call.isHead()) {
            // HEAD sets the JSON content type so its headers match what GET would send, then
            // closes without a body.
            this.setJsonContentType(call);
            call.close();
            return;
        }

        final IRequestRemarksExample defaultRequestExample = ams
                .getDefaultRequestExample();

        try (JsonGenerator json = this.createJsonGenerator(call)) {

            // The body is always an object with one key, for example {"remarksExample":"..."}, and
            // that key is null when the service has no default example.
            json.writeStartObject();
            if (defaultRequestExample != null) {
                json.writeStringField("remarksExample",
                        defaultRequestExample.getRemarks());

            } else {
                json.writeNullField("remarksExample");
            }
            json.writeEndObject();
        }

    }

    /**
     * Reads "expat" and "comments" from the body and checks that the expatriate is visible to this
     * user before creating anything. It maps an authorization failure to 403, and store, fetch or
     * runtime failures to a logged 500.
     */
    private void post(
            final IHttpServiceCall call,
            final IAutoMailService ams,
            final IStaffUser user) throws IOException {

        final JsonNode rq = this.createJsonObjectModel(call);
        final int expatId = JsonIO.readId(rq, "expat");
        final String comments = JsonIO.readText(rq, "comments");

        int generatedId = 0;
        try {
            final IExpatriate expat = this.getActivator()
                    .getExpatriateService()
                    .getExpatriate(user, expatId);
            // An unknown or invisible expatriate gets 404, and no request is created.
            if (expat == null) {
                call.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            generatedId = ams.createAutoMailRequest(user, expat, comments);

        } catch (final AuthzException e) {
            call.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;

        } catch (StoreException | FetchException | RuntimeException e) {
            this.getLogger()
                    .error("[{}] Failed to create automail request for "
                                    + "expat({}).",
                            new Object[] { user.getPrincipal(), expatId, e });
            call.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // The status is 201 even when no id comes back; only a positive id adds a Location header,
        // so id 42 gives a URI ending in "/api/sf/am/outbox/request/42".
        call.setHttpStatusCode(HttpServletResponse.SC_CREATED);
        if (generatedId > 0) {
            call.setHeader("Location", call
                    .createUri("/api/sf/am/outbox/request/" + generatedId)
                    .toString());
        }
        // Marks the creation response as not cacheable before closing it.
        call.noCache();
        call.close();
    }

}
