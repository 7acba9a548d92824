/*
 * Resource at /locale/ that lists the supported locales on GET and, on PUT to an address such as
 * /locale/fr_FR, stores the chosen locale on the authenticated staff or expat user. The PUT also
 * writes the switch time into the session under l20n-switch, which L20nText folds into its
 * last-modified time so clients refetch texts. nextLocale, used by the template functions, cycles
 * through the same LOCALES list.
 */
package fr.alnetix.com.sofime.reloc.web.l20n;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.resource.AbstractResource;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Set locale.
 */
public final class SetLocale extends AbstractResource implements IAddressableService {

    /**
     * Order matters: nextLocale cycles in this order and GET writes the locales in it.
     */
    public static final List<Locale> LOCALES = Collections.unmodifiableList(Arrays.asList(Locale.UK, Locale.FRANCE));
    public static final String KEY_L20N_SWITCH = "l20n-switch";

    /**
     * Returns the locale after the current one, wrapping from last to first; a null or unlisted
     * locale gives the first, e.g. UK to FRANCE, FRANCE to UK, and Locale.FRENCH to UK since it
     * does not equal FRANCE.
     */
    public static Locale nextLocale (final Locale currentLocale) {
        for(int i = 0; i < LOCALES.size(); ++i) {
            final Locale locale = LOCALES.get(i);
            if (locale.equals(currentLocale)) {
                return (i < (LOCALES.size() - 1)) ? LOCALES.get(i + 1) : LOCALES.get(0);
            }
        }
        return LOCALES.get(0);
    }

    // PUBLIC
    // =====================================================================================================================================================================================================================================================================================

    public static final String ROUTE_URI = "/locale/";
    public static final String ROUTE_ID = "locale";

    /**
     * Accepts only two lower-case letters, an underscore and two upper-case letters after the
     * route, the form Locale.toString gives for the listed locales.
     */
    private static final Pattern ROUTE_PATTERN = Pattern.compile("^" + ROUTE_URI + "(?<locale>[a-z]{2}_[A-Z]{2})$");

    public SetLocale (final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall (final IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_PUT)) {
            return;
        }

        if (call.isGet()) {
            try(final JsonGenerator json = createJsonGenerator(call)) {
                json.writeStartObject();
                for(final Locale locale : LOCALES) {
                    json.writeStringField(ROUTE_ID, locale.toString());
                }
                json.writeEndObject();
            }
            return;
        }

        if (call.isPut()) {

            Locale desiredLocale = null;
            // The labelled do/while(false) works as a block that can be left early; desiredLocale
            // stays null on every exit except a match against LOCALES.
            locale:
            do {
                // A collection address is rejected as carrying no locale code.
                if (call.getAddress().isCollection()) {
                    break;
                }
                final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
                if (!m.matches()) {
                    break locale;
                }
                final String localeCode = m.group("locale");
                // A code that fits the pattern but is not listed, e.g. de_DE, leaves desiredLocale
                // null.
                for(final Locale locale : LOCALES) {
                    if (locale.toString().equals(localeCode)) {
                        desiredLocale = locale;
                        break locale;
                    }
                }
            } while(false);

            // Malformed or unsupported codes get 404 before any user lookup.
            if (desiredLocale == null) {
                call.sendError(404);
                return;
            }

            final WebActivator activator = getActivator();
            final IUser user = getAuthenticatedUser(call);

            // Only staff and expat users have a directory to store the locale in; anonymous or
            // other users get 403 and nothing is changed.
            if (user instanceof IStaffUser) {
                final IStaffDirectory directory = activator.getStaffDirectory();
                directory.setLocale((IStaffUser)user, desiredLocale);
            } else
            if (user instanceof IExpatUser) {
                final IExpatDirectory directory = activator.getExpatDirectory();
                directory.setLocale((IExpatUser)user, desiredLocale);
            } else {
                call.sendError(403);
                return;
            }

            // Written only after a successful directory update, so L20nText's next last-modified
            // time includes this switch and cached texts become stale.
            call.getAttributes().putSessionAttribute(KEY_L20N_SWITCH, CommonIO.timeRoundedToSeconds());

            assert isAjaxRequest(call) : "ajaxRequest";

            // The call ends with status 205, a Location header pointing at the site root and no
            // body.
            call.setHttpStatusCode(205);
            call.setHeader("Location", call.createUri("/").toString());
            call.close();

        }

    }

}
