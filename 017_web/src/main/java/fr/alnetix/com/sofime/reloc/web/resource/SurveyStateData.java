/*
 * Handles PUT requests in which an expatriate user marks a survey as no longer done. The path
 * carries the expat id and optionally a survey id, and the expat id must equal the calling user's
 * id or the reply is 403. An unknown survey gives 404, and a body without a "done" boolean gives
 * 400. The survey service is called only when done is false, and the reply carries no body: 205
 * when the service reports a change, 204 otherwise.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Implements API to set survey "done/undone" state from expatriate-user interface.
 */
public final class SurveyStateData extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/survey/state/*";
    public static final String ROUTE_ID = "surveyState";
    /**
     * The expat id is required for a match and the survey id is optional; both are limited to nine
     * digits.
     */
    private static final Pattern ROUTE_PATTERN = Pattern
            .compile("^/api/survey/state/*(?:(?<expat>[0-9]{1,9})(?:/(?<survey>[0-9]{1,9}))?)?$");

    /**
     * Creates a new {@code SurveyStateData} instance.
     * 
     * @param activator
     *            The activator.
     */
    public SurveyStateData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_PUT)) {
            return;
        }

        int expatId = -1;
        int surveyId = -1;

        // Any runtime failure while parsing leaves the ids at -1 instead of aborting the request.
        try {
            final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
            if (m.matches()) {
                String strExpatId = m.group("expat");
                if (strExpatId != null) {
                    expatId = toSafeUInt32(strExpatId);
                }
                String strSurveyId = m.group("survey");
                if (strSurveyId != null) {
                    surveyId = toSafeUInt32(strSurveyId);
                }
            }
        } catch (RuntimeException ignored) {
            /* leave surveyId == -1 */
        }

        // The path is parsed before the user is required, so the id comparison below can run right
        // after authentication.
        final IExpatUser user = requireExpatUser(call);

        if (user == null) {
            return;
        }

        // If no expat id was parsed, the user's id is compared with -1.
        if (user.getId() != expatId) {
            call.sendError(403);
            return;
        }

        final WebActivator activator = getActivator();
        final ISurveyService surveyService = activator.getSurveyService();
        final Logger log = getLogger();

        ISurvey survey = null;
        // A survey id of 0 or none leaves survey null, and it is passed to markUnfinished as null.
        if (surveyId > 0) {
            survey = surveyService.getSurvey(surveyId);
            if (survey == null) {
                call.sendError(404);
                return;    
            }
        }
        
        final JsonNode rq = createJsonObjectModel(call);
        final Boolean done = JsonIO.readNullableBoolean(rq, "done");
        
        if (done == null) {
            /* missing 'done' parameter */
            call.sendError(400);
            return;    
        }
        
        // Because of the short-circuit, done true never calls the service and ends in 204; done
        // false with the service returning true gives 205, and with it returning false gives 204.
        boolean updated;
        try {
            /* true == now undone; "done" is only set by the answers' PUT, once every mandatory
               question is answered, so done == true changes nothing here */
            updated = !done && surveyService.markUnfinished(user, survey);
        } catch (final StatusException e1) {
            call.sendError(e1.getStatusCode());
            return;
        } catch (ItemStoreException | RuntimeException e1) {
            log.error("Failed to process update: {}", rq, e1);
            call.sendError(500);
            return;
        }
        
        call.noCache();
        // 205 Reset Content reports that the state changed, while 204 No Content reports nothing
        // to change; neither has a body.
        call.setHttpStatusCode(updated ? 205 : 204);
        call.close();
    }

}
