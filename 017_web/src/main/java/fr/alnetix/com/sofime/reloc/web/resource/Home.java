/*
 * Renders the home page from the "home.ftl" template for HEAD or GET on the root collection
 * address only. For an expatriate user the validated services are fetched first, so a fetch
 * failure ends the call with 500 before any header is set. Last-Modified takes the template's, the
 * texts' and the user's timestamps, and a current client copy gets 304. The template then receives
 * the services and a showHomeSearch flag, and its output is merged straight into the response
 * writer.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IValidatedService;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.themes.ITemplateData;
import fr.alnetix.viewshell.api.themes.ITemplateFile;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public final class Home extends AbstractResource implements IAddressableService {

    public static final String HOME_URI = "/";

    public static final String ROUTE_ID = "home";

    public Home(final WebActivator activator) {
        super(activator, HOME_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
            return;
        }
        // Only the root collection itself is served; any other path under this route gets 404.
        if (!call.getAddress().isCollection()) {
            call.sendError(404);
            return;
        }

        final WebActivator activator = getActivator();
        final Logger log = activator.getHttpLogger();
        final IUpdatableUser user = requireUpdatableUser(call);

        // A null user ends the call here with nothing more written by this method.
        if (user == null) {
            return;
        }

        List<IValidatedService> validatedServices = null;

        // Users who are not expatriates leave validatedServices null, so the template receives
        // neither validatedServices nor showHomeSearch.
        if (user instanceof IExpatUser) {

            final IExpatriateService expatService = activator.getExpatriateService();

            try {
                validatedServices = expatService.getValidatedServices((IExpatUser) user);

            } catch (FetchException | RuntimeException e) {

                log.error("[{}] Failed to fetch validated expat services.", user.getPrincipal(), e);
                call.sendError(500);
                return;
            }
        }

        defineContentSecurityPolicy(call);
        defineDocumentMode(call);
        call.setContentType("text/html");

        // A missing template throws NullPointerException with the message "template" instead of
        // rendering a blank page.
        final ITemplateFile tFile = Objects.requireNonNull(getTemplate("home.ftl"), "template");

        final long lastModified = activator.getLastModified(call, activator.getLastModified(tFile),
                activator.getTextLastModified(), user.getLastModified());
        call.setLastModified(lastModified);

        final long ifModifiedSince = call.getIfModifiedSince();

        if (ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        if (call.isHead()) {
            call.close();
            return;
        }

        final ITemplateData tData = createDataContext(tFile, call);

        // showHomeSearch is put at most once, at the first service whose relocation service has
        // either home search or temporary home search; when none does, the key is absent.
        if (validatedServices != null && !validatedServices.isEmpty()) {

            tData.put("validatedServices", validatedServices);

            for (final IValidatedService vs : validatedServices) {

                final IRelocationService rs = vs.getRelocationService();

                if (rs.isHomeSearch() || rs.isTempHomeSearch()) {

                    tData.put("showHomeSearch", true);
                    break;
                }
            }
        }

        try (BufferedWriter out = call.getResponseWriter()) {

            tFile.merge(tData, out);
        }
    }
}
