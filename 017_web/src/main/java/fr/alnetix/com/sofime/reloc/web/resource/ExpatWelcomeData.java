/*
 * Handles a POST from a signed-in expatriate that either resets all welcome stages or marks one
 * stage as done. The JSON body is read first: when "reset" is true, "stageDone" is ignored;
 * otherwise "stageDone" must name a constant of the welcome stage enum. A body that cannot be
 * parsed is only logged as a warning, and the check that follows turns it into 400. After the
 * service update, the reply is 205 with no body.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IWelcomeStage;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;

/**
 * The service to update welcome stages of a relocated expat.
 * 
 */
public final class ExpatWelcomeData extends AbstractResource 
        implements IAddressableService {

    /**
     * The URI to access services.
     */
    static public final String ROUTE_URI = "/api/expat/welcome";

    /**
     * The identifier of the service route.
     */
    static public final String ROUTE_ID = "welcomeExpat";

    /**
     * Constructor.
     * 
     * @param activator the owner.
     */
    public ExpatWelcomeData(WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {
        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_POST)) {
            return;
        }

        // Requires authenticated user.
        final IExpatUser user = requireExpatUser(call);
        if (user == null) {
            return;
        }

        final WebActivator activator = getActivator();

        // Gets expatriate service.
        final IExpatriateService expatService = activator.getExpatriateService();

        final Logger log = getLogger();
        IWelcomeStage.Stage stageDone = null;
        // These start values mean that a failure anywhere in parsing leaves no reset and no stage,
        // which the check after the try block rejects.
        boolean doReset = false;

        // Parses HTTP request.
        try {
            final JsonNode rq = createJsonObjectModel(call);

            doReset = JsonIO.readBoolean(rq, "reset");

            if (!doReset) {
                // A missing field, a field that is not text, or an unknown name all throw here and
                // end in the warning below; for example "stageDone":5 yields a null text value,
                // which valueOf rejects.
                stageDone = IWelcomeStage.Stage.valueOf(rq.get("stageDone").textValue());
            }

        } catch (IOException | RuntimeException e) {
            log.warn("[{}] bad request: {}", user.getPrincipal(), e.toString());
        }

        // This test is the only path from a bad body to 400, because the catch above only logs.
        if (!doReset && stageDone == null) {
            call.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }

        // Updates stage.
        try {
            if (doReset) {
                expatService.resetWelcomeStages(user);
            } else {
                expatService.markWelcomeStageDone(user, stageDone);
            }

        } catch (ItemStoreException | RuntimeException e) {
            log.error("Failed to update welcome stage: {}", user.getPrincipal(), e);

            call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
            return;
        }

        // Writes response.
        call.setHttpStatusCode(HttpURLConnection.HTTP_RESET);
        call.noCache();
        call.close();
    }
}
