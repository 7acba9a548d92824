/*
 * Returns one legal notice as JSON for HEAD or GET on an item address, where the file name is the
 * key passed to the legal service. An updatable user is required. A missing legal service gives
 * 503, and an unknown notice or a collection address gives 404. The notice text is localized for
 * the user, so Last-Modified takes both the notices' and the user's timestamps. Unlike the other
 * resources here, the 304 answer is skipped whenever cacheDisabled is true for the call.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.legal.ILegalNotice;
import fr.alnetix.com.sofime.reloc.api.legal.ILegalService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.io.IOException;

public final class LegalData extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/md/legal/";

    public static final String ROUTE_ID = "legalData";

    public LegalData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
            return;
        }

        final IAddress address = call.getAddress();

        if (address.isCollection()) {
            call.sendError(404);
            return;
        }

        final IUpdatableUser user = requireUpdatableUser(call);

        if (user == null) {
            return;
        }

        final WebActivator activator = getActivator();
        final ILocaleService ls = activator.getLocaleService();
        final ILegalService legalService = activator.getLegalService();

        // The legal service can be absent, which is reported as a temporary unavailability instead
        // of a missing notice.
        if (legalService == null) {
            call.sendError(503);
            return;
        }

        final ILegalNotice legalNotice = legalService.getLegalNotice(address.getFileName());

        if (legalNotice == null) {
            call.sendError(404);
            return;
        }

        // The user's timestamp is included because the text below is rendered through the locale
        // service for that user.
        final long lastModified = activator.getLastModified(call, legalService.getLegalNoticesLastModified(),
                user.getLastModified());
        call.setLastModified(lastModified);

        final long ifModifiedSince = call.getIfModifiedSince();

        // When caching is disabled the full body is always sent, even if the client's date is at
        // or after lastModified.
        if (!cacheDisabled(call) && ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        try (JsonGenerator json = createJsonGenerator(call)) {

            json.writeStartObject();

            json.writeObjectFieldStart("legalNotice");
            json.writeNumberField("id", legalNotice.getId());
            json.writeStringField("name", legalNotice.getName());
            json.writeStringField("text", ls.getText(user, legalNotice));
            json.writeEndObject();

            json.writeEndObject();
        }

    }
}
