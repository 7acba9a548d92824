/*
 * HTTP resource at /api/l20n/text.json that serves, for GET and HEAD, one JSON object of localized
 * texts for browser scripts: dictionary entries, GDPR messages, the decimal separator and month
 * and weekday names. serviceCall first attaches authentication to the session, then builds a
 * last-modified time from the dictionary, the GDPR service, the session's locale-switch time and
 * the user, answering 304 when the client copy is current. Only after that is the locale chosen,
 * from the user or by negotiation, and the body streamed.
 */
package fr.alnetix.com.sofime.reloc.web.l20n;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprMessage;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.resource.AbstractResource;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.config.ResourceType;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpAttributes;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * L20n module for javascript.
 */
public final class L20nText extends AbstractResource implements IAddressableService {

    /**
     * Dictionary keys starting with this prefix are skipped when the response is written, so those
     * texts never reach the client.
     */
    public static final String SERVER_SIDE_ONLY_PREFIX = "server:";
    public static final String L20N_TEXT_URI = "/api/l20n/text.json";

    private final ObjectMapper _mapper = new ObjectMapper();
    /**
     * Decimal separator text per supported locale, filled once in the constructor and read-only
     * afterwards.
     */
    private final Map<Locale, String> _decimalFormatSymbols;

    // PUBLIC
    // =====================================================================================================================================================================================================================================================================================

    public L20nText (final WebActivator activator) {
        super(activator, L20N_TEXT_URI);
        final Map<Locale, String> map = new THashMap<>();
        // Only UK and France get an entry; the response negotiates any other locale onto one of
        // these two keys.
        for(final Locale locale : new Locale[]{ Locale.UK, Locale.FRANCE }) {
            final DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(locale);
            map.put(locale, Character.toString(dfs.getDecimalSeparator()));
        }
        _decimalFormatSymbols = Collections.unmodifiableMap(map);
    }

    @Override
    public void serviceCall (final IHttpServiceCall call) throws IOException {

        if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
            return;
        }

        final WebActivator activator = getActivator();
        final ILocaleService localeService = activator.getLocaleService();
        final IDictionary dict = activator.getDictionary();
        final IGdprService gdprService = activator.getGdprService();

        final IHttpAttributes attrs = call.getAttributes();
        // When the call carries no authentication services and a session is available, the
        // activator's services are added so getAuthenticatedUser below can find the user.
        if (call.getAuthnServices().isEmpty() && (attrs.requireSession() != null)) {
            attrs.requireSession();
            activator.getAuthnServices().forEach((s) -> attrs.addAuthnService((IAuthnService)s));
        }

        // Stays 0 unless the session holds a positive switch time, which SetLocale's PUT writes
        // under this same "l20n-switch" key.
        long localeUpdateTime = 0;

        if (attrs.requireSession() != null) {
            final Long saLocaleUpdateTime = (Long)attrs.getSessionAttributeAs("l20n-switch", Long.class);
            if (saLocaleUpdateTime != null && saLocaleUpdateTime > 0) {
                localeUpdateTime = saLocaleUpdateTime;
            }
        }

        final IUser user = getAuthenticatedUser(call);

        // Every input that can change the body takes part, so a dictionary, GDPR, locale-switch or
        // user update yields a new date; anonymous callers use a fixed value in place of the
        // user's time.
        final long lastModified = activator.getLastModified(call,
                dict.getLastModified(),
            gdprService.getLastModified(),
            localeUpdateTime,
            (user != null) ? user.getLastModified() : 1569888000000L
        );

        call.setLastModified(lastModified);
        // Headers are set before the 304 check so a not-modified answer carries them as well.
        mustRevalidate(call, 0);

        final long ifModifiedSince = call.getIfModifiedSince();
        // A client date at or after the computed time, including an equal one, gets 304 with no
        // body.
        if (ifModifiedSince >= lastModified) {
            call.setHttpStatusCode(304);
            call.close();
            return;
        }

        // HEAD requests stop here, after the validation headers and before any locale or content
        // type is chosen.
        if (call.isHead()) {
            call.close();
            return;
        }

        // The user's stored locale wins; otherwise the request is negotiated with French as the
        // fallback.
        Locale locale = (user != null) ? user.getLocale() : null;
        if (locale == null) {
            locale = negotiateLocale(call, Locale.FRENCH);
        }
        call.setContentLanguage(locale);
        call.setContentType(ResourceType.JSON.getMediaType());

        if (call.isHead()) {
            call.close();
            return;
        }

        try (final JsonGenerator json = _mapper.getFactory().createGenerator(call.getResponseStream(), JsonEncoding.UTF8)) {
            json.writeStartObject();
            json.writeStringField("lang", locale.getLanguage());
            // The locale is negotiated against the map keys first, since an exact lookup of e.g.
            // Locale.FRENCH would find no entry next to FRANCE.
            json.writeStringField("decimalSeparator", _decimalFormatSymbols.get(
                localeService.negotiateLocale(locale, _decimalFormatSymbols.keySet()))
            );
            // Each remaining key becomes a top-level field beside lang and decimalSeparator, its
            // text resolved for the chosen locale.
            for(final String k : dict.getDictionaryKeys()) {
                if (k.startsWith(SERVER_SIDE_ONLY_PREFIX)) {
                    continue;
                }
                json.writeStringField(k, localeService.getText(locale, dict, k));
            }
            // GDPR messages go into a nested "gdpr" object keyed by message name.
            json.writeObjectFieldStart("gdpr");
            final List<IGdprMessage> gdprMessages = gdprService.getMessages(locale);
            for(final IGdprMessage gdprMessage : gdprMessages) {
                json.writeStringField(gdprMessage.getName(), gdprMessage.getText());
            }
            json.writeEndObject();
            // Month numbers are 1-based: January gives mf1 (full name) and ms1 (short name), up to
            // mf12 and ms12.
            for(final Month month : Month.values()) {
                final int value = month.getValue();
                json.writeStringField("mf" + value, month.getDisplayName(TextStyle.FULL, locale));
                json.writeStringField("ms" + value, month.getDisplayName(TextStyle.SHORT, locale));
            }
            // Days run from Monday as 1 to Sunday as 7, giving df1 to df7 and ds1 to ds7.
            for(final DayOfWeek day : DayOfWeek.values()) {
                final int value = day.getValue();
                json.writeStringField("df" + value, day.getDisplayName(TextStyle.FULL, locale));
                json.writeStringField("ds" + value, day.getDisplayName(TextStyle.SHORT, locale));
            }
            json.writeEndObject();
        }

    }

}
