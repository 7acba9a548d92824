/*
 * Serves a per-user JSON document to the front-end router for GET and HEAD. It holds the user's
 * identity and profile, image format constraints, a map of named endpoint URIs and option flags.
 * Which URI keys appear depends on whether the user is an expat or a staff member and, for staff,
 * on the staff profile. Responses support conditional requests through a Last-Modified value built
 * from the user's and client's timestamps. Every URI goes through writeUri, which strips a
 * trailing wildcard with noUriWildcard and resolves the rest through the call before writing it.
 */
package fr.alnetix.com.sofime.reloc.web.router;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IClientReference;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.api.image.IPhoto;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.resource.AbstractResource;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.Locale;

/**
 * Service call providing data for the front side router application.
 */
public final class RouterData extends AbstractResource implements IAddressableService {
    private static final String ROUTER_URI = "/api/routes/routes.json";

    public RouterData(WebActivator activator) {
        super(activator, ROUTER_URI);
    }


    @Override
    public void serviceCall(IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
            return;
        }

        final WebActivator activator = getActivator();

        final IUpdatableUser user = requireUpdatableUser(call);
        if (user == null) {
            return;
        }

        // A client exists only for users that implement IClientReference. When it is null, both
        // the client timestamp and the "client" object are left out.
        final IClient client;
        if (user instanceof IClientReference) {
            client = ((IClientReference) user).getClient();
        } else {
            client = null;
        }

        // The result is the later of the activator's value for the user timestamp and the client
        // timestamp, so a change to either makes cached copies stale. For example, if the
        // activator returns 1000 and the client reports 2000, Last-Modified is 2000.
        long lastModified = activator.getLastModified(call, user.getLastModified());
        if (client != null) {
            lastModified = Math.max(lastModified, client.getLastModified());
        }

        call.setLastModified(lastModified);

        final long ifModifiedSince = call.getIfModifiedSince();
        // An If-Modified-Since equal to or newer than lastModified ends the call with 304. For
        // example, a header value of 2000 against 2000 gives 304, while 1999 gives the full
        // document.
        if (ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        // This check comes after the 304 check, so HEAD also gets 304 when nothing has changed.
        // Otherwise HEAD gets the headers without the body.
        if (call.isHead()) {
            setJsonContentType(call);
            call.close();
            return;
        }

        // The try-with-resources block closes the generator once the whole document is written.
        // Keys appear in exactly the order of the write calls below.
        try (final JsonGenerator json = createJsonGenerator(call)) {
            json.writeStartObject();

            // User writing
            json.writeObjectFieldStart("user");
            json.writeNumberField("id", user.getId());
            JsonIO.writeOptionalText(json, "uid", user.getPrincipal());
            JsonIO.writeOptionalText(json, "mail", user.getMail());
            JsonIO.writeOptionalText(json, "sn", user.getSurName());
            JsonIO.writeOptionalText(json, "gn", user.getGivenName());
            JsonIO.writeOptionalText(json, "cn", user.getCommonName());
            final Locale locale = user.getLocale();
            if (locale != null) {
                final String la = locale.getLanguage();
                final String co = locale.getCountry();
                // A locale is written only when both the language and the country are non-empty.
                // Language "fr" with country "FR" gives "fr-FR", while a language-only locale such
                // as "en" writes no locale key.
                if (la != null && !la.isEmpty() && co != null && !co.isEmpty()) {
                    json.writeStringField("locale", la.toLowerCase(Locale.ROOT) + '-' + co.toUpperCase(Locale.ROOT));
                }
            }
            // Staff users get their profile enum name and expats get the fixed value "XP" plus
            // their relocation dates. Any other user gets no profile key at all.
            if (user instanceof IStaffUser) {
                final IStaffUser staffUser = (IStaffUser) user;
                json.writeStringField("profile", staffUser.getProfile().name());
            } else if (user instanceof IExpatUser) {
                final IExpatUser expatUser = (IExpatUser) user;
                json.writeStringField("profile", "XP");
                json.writeObjectFieldStart("relocation");
                JsonIO.writeLocalDate(json, "begins", expatUser.getRelocationBegins());
                JsonIO.writeLocalDate(json, "ends", expatUser.getRelocationEnds());
                json.writeEndObject();
            }
            if (client != null) {
                json.writeObjectFieldStart("client");
                json.writeNumberField("id", client.getId());
                json.writeStringField("name", client.getName());
                json.writeEndObject();
            }
            // Closes the "user" object.
            json.writeEndObject();

            // Imaging
            json.writeObjectFieldStart("imaging");
            json.writeArrayFieldStart("types");
            // Extensions, EXIF orientation numbers and thumbnail sizes are read from the image
            // constants and enums, so the front end gets whatever values those constants currently
            // hold.
            for (final String extension : IImageProcessor.IMAGE_EXTENSIONS) {
                json.writeString(extension);
            }
            json.writeEndArray();
            json.writeObjectFieldStart("exifOrientation");
            for (final IPhoto.Orientation orientation : IPhoto.Orientation.values()) {
                // Each orientation name maps to its numeric EXIF code inside "exifOrientation".
                json.writeNumberField(orientation.name(), orientation.getExifOrientation());
            }
            json.writeEndObject();
            json.writeObjectFieldStart("thumb");
            for (final IImageProcessor.ThumbFormat thumbFormat : IImageProcessor.ThumbFormat.values()) {
                json.writeObjectFieldStart(thumbFormat.name());
                json.writeNumberField("width", thumbFormat.getWidth());
                json.writeNumberField("height", thumbFormat.getHeight());
                json.writeEndObject();
            }
            json.writeEndObject();
            json.writeEndObject();

            // Routing
            json.writeObjectFieldStart("uri");
            // Both theme URIs include the template package name. The style URI also adds a fixed
            // "sofime" folder after "/style/".
            writeUri(call, json, "themeMediaUri", "/theme/" + getTemplatePackage().getPackageName() + "/media/");
            writeUri(call, json, "themeStyleUri",
                    "/theme/" + getTemplatePackage().getPackageName() + "/style/" + "sofime" + '/');

            // All visible users
            writeUri(call, json, "masterData", "/api/md/");
            writeUri(call, json, "home", "/");
            writeUri(call, json, "badge", "/api/badge");
            writeUri(call, json, "expat", "/api/expat/");
            writeUri(call, json, "accountExpat", "/api/expat/account/");
            writeUri(call, json, "expatArrival", "/api/expat/arrival/");
            // The trailing "*" is removed before writing, so the front end receives
            // "/api/expat/lookup/" and appends its own path segment.
            writeUri(call, json, "expatLookup", "/api/expat/lookup/*");
            writeUri(call, json, "welcomeExpat", "/api/expat/welcome");
            writeUri(call, json, "legalData", "/api/md/legal/");
            writeUri(call, json, "survey", "/api/survey/*");
            writeUri(call, json, "surveyReviews", "/api/survey/review/*");
            writeUri(call, json, "activeExpat", "/api/expat/active/");
            writeUri(call, json, "activeExpatVisit", "/api/expat/visit/*");
            writeUri(call, json, "expatVisitChoice", "/api/expat/visit/choice/");
            writeUri(call, json, "drop", "/api/drop/");
            writeUri(call, json, "expatsDocuments", "/api/docs/expats/*");
            writeUri(call, json, "expatsStaffDocuments", "/api/docs/staff/*");
            writeUri(call, json, "genericsDocuments", "/api/docs/generic/*");
            writeUri(call, json, "visitsDocuments", "/api/docs/visits/*");
            writeUri(call, json, "staffAvatar", "/api/staff/avatar/");

            writeUri(call, json, "serviceStatus", "/api/status/*");

            writeUri(call, json, "expatView", "/api/expat/view/*");
            writeUri(call, json, "sfExpat", "/api/expat/sf/");
            writeUri(call, json, "supplierData", "/api/supplier/");
            writeUri(call, json, "supplierContact", "/api/supplier/contact/");
            writeUri(call, json, "sfAutoMailResend", "/api/sf/am/resend/*");
            writeUri(call, json, "requestReport", "/api/expat/requestReport/");

            // Only expat
            if (user instanceof IExpatUser) {
                writeUri(call, json, "expatHome", "/api/expat/home");
                writeUri(call, json, "surveyState", "/api/survey/state/*");
            }

            // Only staff (dispatch between HR and SF)
            if (user instanceof IStaffUser) {
                final IStaffUser staffUser = (IStaffUser) user;
                final IStaffUser.Profile profile = staffUser.getProfile();
                // These five keys are written for every staff profile. A profile other than HR, SF
                // and CT gets only these.
                writeUri(call, json, "staffData", "/api/staff/");
                writeUri(call, json, "staffView", "/api/staff/view/*");
                writeUri(call, json, "staffExpatsChecked", "/api/staff/expats/checked");
                writeUri(call, json, "servicePackData", "/api/service-pack/");
                writeUri(call, json, "surveyMasterData", "/api/survey/md");

                // Only HR
                if (profile == IStaffUser.Profile.HR) {
                    writeUri(call, json, "reloPlanning", "/api/relocation/planning/*");
                    writeUri(call, json, "reloSetup", "/api/relocation/setup");
                    writeUri(call, json, "reloTrack", "/api/relocation/track/");
                    writeUri(call, json, "reloStatsHR", "/api/relocation/stats/hr/");
                    writeUri(call, json, "accountHR", "/api/hr/account/");
                }

                // Only SF
                if (profile == IStaffUser.Profile.SF) {
                    writeUri(call, json, "sfExpatSocialSecurity", "/api/expat/sfExpatSocialSecurity/");
                    writeUri(call, json, "sfImmigrationData", "/api/expat/sfImmigrationData/");
                    writeUri(call, json, "sfRelocationCreate", "/api/expat/sfRelocationCreate/");
                }

                // Only SF, CT
                if (profile == IStaffUser.Profile.SF || profile == IStaffUser.Profile.CT) {
                    // CT staff get only this block beyond the common staff keys, while SF staff
                    // get both this block and the SF-only one above.
                    writeUri(call, json, "staffMemoData", "/api/staff/memo/");
                    writeUri(call, json, "staffStatistics", "/api/staff/statistics/*");
                    writeUri(call, json, "sfTaskTodo", "/api/staff/tasks/todo/");
                    writeUri(call, json, "sfExpatAppointment", "/api/sf/appointment/*");
                    writeUri(call, json, "sfExpatVisitPlace", "/api/sf/place/*");

                    writeUri(call, json, "sfExpatHomeSearch", "/api/sf/expat/home/search/");
                    writeUri(call, json, "sfExpatHomeSettle", "/api/sf/expat/home/settle/");

                    writeUri(call, json, "sfAutoMailOutbox", "/api/sf/am/outbox/*");
                    writeUri(call, json, "sfAutoMailOutboxFile", "/api/sf/am/outbox/attachment/*");
                    writeUri(call, json, "sfAutoMailOutboxRequest", "/api/sf/am/outbox/request/");
                    writeUri(call, json, "sfRequestDocuments", "/api/doc/request/*");
                    writeUri(call, json, "sfRelocationData", "/api/expat/sfRelocationData/");
                }
            }

            // Closes the "uri" object that was opened before the theme entries.
            json.writeEndObject();

            // Options
            json.writeObjectFieldStart("options");
            // "options" holds the flags for switchable front-end behaviour, here whether the
            // welcome reset is enabled.
            JsonIO.writeOptionalBoolean(json, "enableWelcomeReset", activator.isWelcomeResetEnabled());
            json.writeEndObject();

            json.writeEndObject();
        }
    }

    public static String noUriWildcard(String uri) {
        final int pathTo = uri.lastIndexOf('*');
        if (pathTo > 0) {
            uri = uri.substring(0, pathTo);
        }
        return uri;
    }

    /**
     * Turns a route template into the value written under key by dropping any wildcard suffix,
     * resolving the remainder with call.createUri and writing its string form.
     */
    private void writeUri(IHttpServiceCall call, JsonGenerator json, String key, String uri) throws IOException {
        uri = noUriWildcard(uri);
        json.writeStringField(key, call.createUri(uri).toString());
    }

}
