/*
 * Serves staff users a read-only JSON snapshot of survey master data: every survey, the
 * expatriates the user may see, and the clients referenced by those expatriates, each keyed by its
 * decimal id. Only HEAD and GET are handled, and a staff user is required. When the request's
 * If-Modified-Since is not older than a timestamp combined from the surveys, clients, expats and
 * the user, the reply is 304. Expats are fetched first and the client set is built from them, so
 * the "client" section only holds clients of listed expats. A failure while fetching expats ends
 * in 500 before any JSON is written.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import gnu.trove.TIntCollection;
import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

public final class SurveyMasterData extends AbstractResource implements IAddressableService {

    public static final String ROUTE_URI = "/api/survey/md";
    public static final String ROUTE_ID = "surveyMasterData";

    public SurveyMasterData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {

        // Only HEAD and GET go further; for any other method nothing more is written here.
        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
            return;
        }

        // A null result means no staff user was obtained for this call, and the handler stops
        // without writing more.
        final IStaffUser user = requireStaffUser(call);

        if (user == null) {
            return;
        }

        final WebActivator activator = getActivator();
        final ISurveyService surveyService = activator.getSurveyService();
        final IClientDirectory clientDirectory = activator.getClientDirectory();
        final IExpatDirectory expatDirectory = activator.getExpatDirectory();
        final IStaffService staffService = activator.getStaffService();
        final Logger log = getLogger();

        // Every source the body depends on is passed in (surveys, clients, expats and the user's
        // own record), so a change to any of them can move this value and invalidate a cached
        // copy.
        final long lastModified = activator.getLastModified(call, surveyService.getSurveysLastModified(),
                clientDirectory.getLastModified(), expatDirectory.getLastModified(),
                user.getLastModified());

        // The Last-Modified header is set before the 304 check, so both the 304 and the full reply
        // carry it.
        call.setLastModified(lastModified);

        final long ifModifiedSince = call.getIfModifiedSince();
        // With caching enabled, an If-Modified-Since of 1000 against lastModified 1000 gives 304,
        // while lastModified 1001 falls through to a full reply; with caching disabled the body is
        // always rebuilt.
        if (!cacheDisabled(call) && (ifModifiedSince >= lastModified)) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        // HEAD gets the JSON content type and no body, and returns before the survey and expat
        // fetches below.
        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        final List<ISurvey> surveys = surveyService.getSurveys();
        final List<IExpatUser> expats;
        Set<IClient> clients;

        try {
            final TIntCollection expatIds = staffService.fetchAccessibleExpatIds(user);

            // For SF, getUsers receives a null filter instead of the accessible-id predicate, so
            // expatIds is not consulted for that profile.
            if (user.getProfile() == IStaffUser.Profile.SF) {
                /* include archived user for SF administrators */
                expats = expatDirectory.getUsers(null);
            } else {
                /* include archived users (will be marked but not filtered here) */
                expats = expatDirectory.getUsers(it -> expatIds.contains(it.getId()));
            }

            // A hash set drops clients shared by several expats; the expat count is an upper bound
            // on its size.
            clients = new THashSet<>(expats.size());
            for (final IExpatUser it : expats) {
                // Expats without a client reference, or whose client resolves to null, add nothing
                // to the client section.
                if (!it.hasClientReference()) {
                    continue;
                }
                final IClient client = it.getClient();
                if (client != null) {
                    clients.add(client);
                }
            }
            // An empty set becomes the shared empty set, and two or more clients are copied into a
            // TreeSet so they are written in IClient's natural order; a single client needs no
            // sorting.
            if (clients.isEmpty()) {
                clients = Collections.emptySet();
            } else if (clients.size() > 1) {
                clients = new TreeSet<>(clients);
            }
        } catch (FetchException | RuntimeException e1) {
            // Checked fetch errors and runtime errors, including any thrown while building the
            // client set, are logged with the staff principal and answered with 500.
            log.error("[{}] Failed to fetch survey expat candidates.", user.getPrincipal(), e1);
            call.sendError(500);
            return;
        }

        ILocaleService ls = activator.getLocaleService();

        // The output has the shape
        // {"survey":{"12":{...}},"client":{"3":{...}},"expat":{"40":{...}}}, each entry repeating
        // its id as a number; try-with-resources closes the generator when done.
        try (final JsonGenerator json = createJsonGenerator(call)) {
            json.writeStartObject();
            json.writeObjectFieldStart("survey");
            for (final ISurvey survey : surveys) {
                final int id = survey.getId();
                json.writeObjectFieldStart(Integer.toString(id, 10));
                json.writeNumberField("id", id);
                JsonIO.writeOptionalText(json, "name", survey.getName());
                // localeName is the survey's text from the locale service for this user, written
                // next to the plain name.
                JsonIO.writeOptionalText(json, "localeName", ls.getText(user, survey));
                JsonIO.writeOptionalBoolean(json, "archived", survey.isArchived());
                json.writeEndObject();
            }
            json.writeEndObject();
            json.writeObjectFieldStart("client");
            for (final IClient client : clients) {
                final int id = client.getId();
                json.writeObjectFieldStart(Integer.toString(id, 10));
                json.writeNumberField("id", id);
                JsonIO.writeOptionalText(json, "name", client.getName());
                json.writeEndObject();
            }
            json.writeEndObject();
            json.writeObjectFieldStart("expat");
            for (final IExpatUser expat : expats) {
                final int id = expat.getId();
                json.writeObjectFieldStart(Integer.toString(id, 10));
                json.writeNumberField("id", id);
                JsonIO.writeOptionalId(json, "client", expat.getClient());
                JsonIO.writeOptionalText(json, "cn", expat.getCommonName());
                JsonIO.writeOptionalText(json, "sn", expat.getSurName());
                JsonIO.writeOptionalText(json, "gn", expat.getGivenName());
                // Archived is the inverse of isActive, so inactive expats are listed and only
                // flagged.
                JsonIO.writeOptionalBoolean(json, "archived", !expat.isActive());
                json.writeEndObject();
            }
            json.writeEndObject();
            json.writeEndObject();
        }
    }

}
