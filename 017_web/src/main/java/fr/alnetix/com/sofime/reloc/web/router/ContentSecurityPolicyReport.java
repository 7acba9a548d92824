/*
 * Accepts POSTed Content Security Policy violation reports, parses each body into a JSON tree and
 * writes it pretty-printed to the log at warn level. A body that cannot be parsed gets a 400
 * response, and a logged report gets a 204 with no body.
 */
package fr.alnetix.com.sofime.reloc.web.router;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;

import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.resource.AbstractResource;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Service call receiving Content Security Policy violation reports and logging them.
 */
public final class ContentSecurityPolicyReport extends AbstractResource implements IAddressableService {
    public static final String ROUTE_URI = "/direct/csp";

    /**
     * Built once in the constructor and reused by every request's writer, so reports keep the same
     * indentation without a printer being allocated per call.
     */
    private final DefaultPrettyPrinter _pp;

    public ContentSecurityPolicyReport(WebActivator activator) {
        super(activator, ROUTE_URI);
        _pp = new DefaultPrettyPrinter();
    }

    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_POST)) {
            return;
        }

        final Logger log = getLogger();

        // Stays null both when parsing throws and when parsing yields nothing, so the single null
        // check below answers 400 in either case.
        JsonNode report = null;
        try {
            report = createJsonObjectModel(call);
        } catch (IOException | RuntimeException e) {
            log.warn("Cannot parse report: {}", Objects.toString(e));
        }

        if (report == null) {
            call.sendError(400);
            return;
        }

        final ObjectWriter writer = getActivator().getSharedJsonMapper().writer(_pp);
        final String json = writer.writeValueAsString(report);

        log.warn(json);

        // 204 tells the sender the report was accepted while returning no body.
        call.setHttpStatusCode(204);
        call.close();
    }

}
