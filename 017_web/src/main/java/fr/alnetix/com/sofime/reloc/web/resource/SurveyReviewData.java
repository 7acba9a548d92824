/*
 * Lists survey handles for staff users and applies lock, hide and undo updates to them. The path
 * after /api/survey/review/ may name an expat, or an expat, client and survey, each as a number or
 * "-". Each given id is resolved to its object and checked against the others and against the
 * staff user's client, and anything unresolvable or inconsistent is answered with 404. GET and
 * HEAD then return the handles from the survey service as a JSON array with caching disabled. POST
 * reads a JSON body in processUpdate and hands the changes to the survey service, returning the
 * resulting ids.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyHandle;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class SurveyReviewData extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/survey/review/*";
    public static final String ROUTE_ID = "surveyReviews";
    /**
     * Either an expat id alone or expat/client/survey together; a client or survey cannot be given
     * without an expat. Ids are at most nine digits, so they always fit in an int.
     * "/api/survey/review/42/-/7" yields expat 42, no client and survey 7, and a bare
     * "/api/survey/review" leaves all three groups null.
     */
    private static final Pattern ROUTE_PATTERN = Pattern.compile(
            "^/api/survey/review/*(?:(?<expat>[0-9]{1,9}|-)(?:/(?<client>[0-9]{1,9}|-)/(?<survey>[0-9]{1,9}|-))?)?$");

    public SurveyReviewData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    /**
     * Returns -1 for an absent group or "-", meaning no filter, and -2 for text that is not a
     * decimal int; serviceCall treats any value below -1 as an invalid path.
     */
    static int readIdParam(final String p) {
        if (p == null || p.isEmpty() || "-".equals(p)) {
            return -1;
        }
        try {
            return Integer.parseInt(p, 10);
        } catch (RuntimeException ignored) {
            /* triggers invalid request */
            return (-2);
        }
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET,
                IHttpServiceCall.HTTP_METHOD_POST)) {
            return;
        }

        final IStaffUser user = requireStaffUser(call);

        if (user == null) {
            return;
        }

        final WebActivator activator = getActivator();
        final ISurveyService surveyService = activator.getSurveyService();
        final Logger log = getLogger();

        IExpatUser expat = null;
        IClient client = null;
        ISurvey survey = null;
        int expatId = -1;
        int clientId = -1;
        int surveyId = -1;

        final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
        // When the path does not match, all three ids stay -1 and the request goes on as if none
        // were given.
        if (m.matches()) {
            expatId = readIdParam(m.group("expat"));
            clientId = readIdParam(m.group("client"));
            surveyId = readIdParam(m.group("survey"));
        }

        // An id of "0" parses to 0, passes this check and fails the > 0 tests below, so it is
        // treated like "-".
        if (expatId >= -1 && clientId >= -1 && surveyId >= -1) {
            if (expatId > 0) {
                expat = activator.getExpatDirectory().getUser(expatId);
                // A staff user tied to a client may only address expats of that same client; a
                // mismatch is answered with 404, the same as an unknown expat.
                if (expat == null || (user.hasClientReference() && !user.getClient().equals(expat.getClient()))) {
                    call.sendError(404);
                    return;
                }

            }
            if (clientId > 0) {
                client = activator.getClientDirectory().getClient(clientId);
                // With && binding tighter than ||, an explicit client is rejected when it is
                // unknown, or when the expat has a client and it differs from this one.
                if (client == null
                        || expat != null && expat.hasClientReference() && !Objects.equals(client, expat.getClient())) {
                    call.sendError(404);
                    return;
                }
            } else if (expat != null && expat.hasClientReference()) {
                client = expat.getClient();
            }
            if (surveyId > 0) {
                survey = surveyService.getSurvey(surveyId);
                if (survey == null) {
                    call.sendError(404);
                    return;
                }
            }
        } else {
            call.sendError(404);
            return;
        }

        // POST shares the path validation above but passes only the expat and survey to
        // processUpdate; the resolved client is not used there.
        if (call.isPost()) {
            processUpdate(call, user, expat, survey);
            return;
        }

        final List<ISurveyHandle> handles;

        try {
            // Each of expat, client and survey is null here when the path did not name it.
            handles = surveyService.getSurveyHandles(user, expat, client, survey);
        } catch (FetchException | RuntimeException e) {
            log.error("[{}] Failed to fetch survey handles: {}", //
                    user.getPrincipal(), expat != null ? expat.getPrincipal() : "-", e);
            call.sendError(500);
            return;
        }

        // noCache is applied before the HEAD check, so both HEAD and GET replies carry it.
        call.noCache();

        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        ILocaleService ls = activator.getLocaleService();

        try (final JsonGenerator json = createJsonGenerator(call)) {
            json.writeStartObject();
            json.writeArrayFieldStart("handles");
            for (final ISurveyHandle h : handles) {
                json.writeStartObject();
                json.writeNumberField("id", h.getId());
                JsonIO.writeOptionalText(json, "name", ls.getText(user, h));
                // Each handle reports its own expat id because, without an expat in the path, one
                // listing can span many expats.
                json.writeNumberField("expat", h.getExpatUser().getId());
                // The response id, reviewed and done fields appear only for handles that have a
                // response; reviewed is computed for the calling staff user.
                if (h.hasResponse()) {
                    json.writeNumberField("response", h.getResponseId());
                    JsonIO.writeOptionalBoolean(json, "reviewed", h.hasRemarks(user));
                    JsonIO.writeOptionalBoolean(json, "done", h.isDone());
                }
                JsonIO.writeOptionalBoolean(json, "hidden", h.isHidden());
                JsonIO.writeOptionalId(json, "hideId", h.getHideId());
                JsonIO.writeOptionalBoolean(json, "locked", h.isLocked());
                JsonIO.writeOptionalId(json, "lockId", h.getLockId());
                JsonIO.writeOptionalBoolean(json, "archived", h.isArchived());
                json.writeEndObject();
            }
            json.writeEndArray();
            json.writeEndObject();
        }
    }

    /**
     * Reads the optional body fields lock, locked, hide, hidden, response and undo, then applies
     * the lock change, the hide change and the undo in that order. Expat and survey are null when
     * the path did not give them.
     */
    private void processUpdate(final IHttpServiceCall call, final IStaffUser user, final IExpatUser expat,
            final ISurvey survey) throws IOException {
        final WebActivator activator = getActivator();
        final ISurveyService surveyService = activator.getSurveyService();
        final Logger log = getLogger();

        final JsonNode rq = createJsonObjectModel(call);
        Integer lockId = JsonIO.readNullableId(rq, "lock");
        final Boolean locked = JsonIO.readNullableBoolean(rq, "locked");
        Integer hideId = JsonIO.readNullableId(rq, "hide");
        final Boolean hidden = JsonIO.readNullableBoolean(rq, "hidden");
        final Integer responseId = JsonIO.readId(rq, "response");
        final Boolean undo = JsonIO.readNullableBoolean(rq, "undo");

        // The request is rejected with 400 unless it sets locked, hidden or undo, or carries a
        // positive response id.
        if (locked == null && hidden == null && responseId <= 0 && undo == null) {
            call.sendError(400);
            return;
        }

        try {
            if (locked != null) {
                // An absent lock id is sent as -1, and the id returned by the service replaces it
                // so the reply can report it; hide ids follow the same rule.
                lockId = surveyService.updateLock(expat, survey, lockId != null ? lockId : -1, locked);
            }
            if (hidden != null) {
                hideId = surveyService.updateHide(expat, survey, hideId != null ? hideId : -1, hidden);
            }
            // Undo runs only with a positive response id and undo explicitly true; undo false is
            // accepted and changes nothing.
            if (responseId > 0 && Boolean.TRUE.equals(undo)) {
                surveyService.undoSurvey(expat, survey, responseId);
            }
        } catch (final StatusException e1) {
            call.sendError(e1.getStatusCode());
            return;
        } catch (ItemStoreException | RuntimeException e1) {
            // The log line includes the parsed request body.
            log.error("Failed to process update: {}", rq, e1);
            call.sendError(500);
            return;
        }

        call.noCache();

        // The reply echoes the response id, plus the lock and hide ids when known, for example
        // {"responseId":5,"lockId":9}.
        try (final JsonGenerator json = createJsonGenerator(call)) {
            json.writeStartObject();
            JsonIO.writeOptionalId(json, "responseId", responseId.intValue());
            if (lockId != null) {
                JsonIO.writeOptionalId(json, "lockId", lockId.intValue());
            }
            if (hideId != null) {
                JsonIO.writeOptionalId(json, "hideId", hideId.intValue());
            }
            json.writeEndObject();
        }
    }

}
