/*
 * Base class for HTTP resources that hands logging, authentication, templates, locale data and a
 * shared JSON mapper to the WebActivator given at construction, and adds helpers over
 * IHttpServiceCall. The require methods check the type of the authenticated user; on failure they
 * send a 403 and return null, so the caller must stop on null. createDataContext fills a template
 * data context with URIs, the user, the profile, the locale and the activator's dictionary, and
 * calls negotiateLocale when the user gives no locale. Other helpers set cache, CSP and
 * document-mode headers, read or write JSON, and parse non-negative integers.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.config.ResourceType;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;
import fr.alnetix.viewshell.api.themes.IHttpTemplateFunction;
import fr.alnetix.viewshell.api.themes.ITemplateData;
import fr.alnetix.viewshell.api.themes.ITemplateDictionary;
import fr.alnetix.viewshell.api.themes.ITemplateFile;
import fr.alnetix.viewshell.api.themes.ITemplateHash;
import fr.alnetix.viewshell.api.themes.ITemplatePackage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * An abstract HTTP resource
 */
public abstract class AbstractResource {
    
    // - CONSTANTS ----------------------------------------------------------------------------------------------------

    /**
     * Name of the HTTP header set by an ajax query
     */
    public static final String 
            HEADER_NAME_XHR  = "X-Requested-With";

    /**
     * Value of the HTTP header set by an ajax query
     */
    public static final String 
            HEADER_VALUE_XHR = "XMLHttpRequest";
    
    /**
     * Standard form content type
     */
    public static final String 
            FORM_CONTENT_TYPE  = "application/x-www-form-urlencoded";
    
    /**
     * Name of the parameter to disable cache
     */
    public static final String 
            PARAM_NO_CACHE  = "no-cache";
    
    
    /**
     * True only when the X-Requested-With header equals XMLHttpRequest exactly, case included; a
     * missing header gives null, which equals rejects. A null call throws NullPointerException
     * with the message "call".
     */
    public static boolean isAjaxRequest(IHttpServiceCall call) {
        Objects.requireNonNull(call, "call");
        return HEADER_VALUE_XHR.equals(call.getHeader(HEADER_NAME_XHR));
    }
    
    /**
     * The REMOTE_ADDR call attribute must be present, since isLoopbackAddress is called on it
     * without a null check. The client counts as local only if the address is loopback and none of
     * the three proxy headers exists; any one of them, even an empty one, gives false.
     */
    public final boolean isLocalClient(IHttpServiceCall call) {
        InetAddress remoteAddr = (InetAddress) call.getAttributes().getCallAttributeAs("REMOTE_ADDR", InetAddress.class);
        if (!remoteAddr.isLoopbackAddress())
            return false;

        // a proxy in between means the real client is not local
        for (String headerName : new String[] { "Via", "X-Real-IP", "X-Forwarded-For" })
            if (null != call.getHeader(headerName))
                return false;

        return true;
    }
    
    /**
     * Case-insensitive match of "MSIE major.minor" anywhere in a User-Agent, e.g. "compatible;
     * MSIE 9.0;" matches. Only find() is used, so the captured version groups are never read.
     */
    private static final Pattern 
            UA_MSIE = Pattern.compile("(?i)MSIE ([0-9]+)\\.([0-9]+)");
    
    // - INSTANCE SECTION ---------------------------------------------------------------------------------------------
    
    private final String 
            _addressSpace;
    
    /**
     * Asserted non-null in the constructor, but that check only runs with assertions enabled;
     * every delegating method dereferences it.
     */
    private final WebActivator  
            _activator;

    /**
     * addressSpace is not checked and may be null, in which case toString and getAddressSpace
     * return null.
     */
    protected AbstractResource(WebActivator activator, String addressSpace) {
        assert null != activator;
        this._activator = activator;
        this._addressSpace = addressSpace;
    }
    
    @Override
    public final String toString() {
        return _addressSpace;
    }

    public final String getAddressSpace() {
        return _addressSpace;
    }

    protected final WebActivator getActivator() {
        return _activator;
    }
    
    protected final Logger getLogger() {
        return _activator.getHttpLogger();
    }
    
    protected final IUser getAuthenticatedUser(IHttpServiceCall call) {
        return _activator.getAuthenticatedUser(call);
    }
    
    protected final ITicket getAuthenticatedTicket(IHttpServiceCall call) {
        return _activator.getAuthenticatedTicket(call);
    }
    
    /**
     * Sends a header only when the activator's home policy is non-empty. A report URI is appended
     * unless the policy already contains "; report-uri ", e.g. "default-src 'self'" with "/csp"
     * becomes "default-src 'self'; report-uri /csp".
     */
    protected final void defineContentSecurityPolicy(IHttpServiceCall call) throws IOException {
        String csp = _activator.getHomeContentSecurityPolicy();
        if (csp != null && !csp.isEmpty()) {
            String reportUri = _activator.getContentSecurityPolicyReportUri();
            if (reportUri != null && !reportUri.isEmpty() && !csp.contains("; report-uri "))
                csp += "; report-uri " + reportUri;
            call.setHeader("Content-Security-Policy", csp);
        }
    }
    
    protected final void defineDocumentMode(IHttpServiceCall call) throws IOException {
        String      ua      = call.getHeader("User-Agent");
        Matcher     m       = (null != ua) ? UA_MSIE.matcher(ua) : null;
        
        // m is null when the request has no User-Agent, so the header is sent then and when the
        // agent mentions MSIE; any other agent gets no header.
        if (m == null || m.find()) {
            call.setHeader("X-UA-Compatible", "IE=EDGE");
        }
    }
    
    /**
     * Only the exact value "1" of the no-cache parameter counts; then noCache is applied to the
     * call and true is returned. Any other value, or none, changes nothing and returns false.
     */
    protected boolean cacheDisabled(IHttpServiceCall call) throws IOException {
        if ("1".equals(call.getParameter(PARAM_NO_CACHE))) {
            call.noCache();
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Defaults to a max-age of 5 seconds.
     */
    protected static void mustRevalidate(IHttpServiceCall call) throws IOException {
        mustRevalidate(call, 5);
    }
    
    protected static void mustRevalidate(IHttpServiceCall call, int maxAge) throws IOException {
        mustRevalidate(call, maxAge, TimeUnit.SECONDS);
    }
    
    /**
     * maxAge is converted to whole seconds, e.g. 2 MINUTES gives max-age=120, while smaller units
     * truncate, so 1500 MILLISECONDS gives max-age=1.
     */
    protected static void mustRevalidate(IHttpServiceCall call, int maxAge, TimeUnit timeUnit) throws IOException {
        call.setHeader("Cache-Control", "private, must-revalidate, max-age=" + 
                (timeUnit == TimeUnit.SECONDS ? maxAge : timeUnit.toSeconds(maxAge))
        );
    }

    /**
     * An unauthenticated call gives a null user, which fails instanceof and so also gets a 403 and
     * a null result.
     */
    protected final IUpdatableUser requireUpdatableUser(IHttpServiceCall call) throws IOException {
        IUser authenticatedUser = getAuthenticatedUser(call);
        if (authenticatedUser instanceof IUpdatableUser)
            return (IUpdatableUser) authenticatedUser;
        else {
            call.sendError(403);
            return null;
        }
    }
    
    /**
     * A null or empty profile set accepts any staff user; otherwise the user's profile must be
     * non-null and in the set, else a 403 is sent and null returned.
     */
    protected final IStaffUser requireStaffUser(IHttpServiceCall call, EnumSet<IStaffUser.Profile> requireProfile) throws IOException {
        IUser authenticatedUser = getAuthenticatedUser(call);
        if (authenticatedUser instanceof IStaffUser) {
            IStaffUser staffUser = (IStaffUser) authenticatedUser;
            if (requireProfile == null || requireProfile.isEmpty())
                return staffUser;
            else {
                IStaffUser.Profile staffProfile = staffUser.getProfile();
                if (staffProfile != null && requireProfile.contains(staffUser.getProfile()))
                    return staffUser;                
            }
        }
        
        call.sendError(403);
        return null;
    }
    
    protected final IStaffUser requireStaffUser(IHttpServiceCall call, IStaffUser.Profile requireProfile) throws IOException {
        // A null profile becomes a null set, which accepts any staff profile.
        EnumSet<IStaffUser.Profile> s = requireProfile != null ? EnumSet.of(requireProfile) : null;
        return requireStaffUser(call, s);
    }
    
    protected final IStaffUser requireStaffUser(IHttpServiceCall call) throws IOException {
        // The cast selects the EnumSet overload, because a bare null would match both the set and
        // the single-profile overloads.
        return requireStaffUser(call, (EnumSet<IStaffUser.Profile>) null);
    }

    protected final IExpatUser requireExpatUser(IHttpServiceCall call) throws IOException {
        IUser authenticatedUser = getAuthenticatedUser(call);
        if (authenticatedUser instanceof IExpatUser)
            return (IExpatUser) authenticatedUser;
        else {
            call.sendError(403);
            return null;
        }
    }

    /**
     * Returns null when the activator has no template package; otherwise whatever the package
     * returns for that name.
     */
    protected final ITemplateFile getTemplate(String templateName) {
        final ITemplatePackage tp = getTemplatePackage();
        if (tp == null) {
            return null;
        }
        else {
            return tp.getTemplate(templateName);
        }
    }
    
    protected final ITemplatePackage getTemplatePackage() {
        return _activator.getTemplatePackage();
    }
    
    protected final ITemplateData createDataContext(ITemplateFile forFile, IHttpServiceCall forCall) {
        ITemplateData data = forFile.createDataContext();
        data.put(IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL, forCall);
        String themePackName = forFile.getPackage().getPackageName();
        String stylePackName = "sofime";
        // For a theme package named p, the three URIs are built from /theme/p/media/,
        // /theme/p/style/common/ and /theme/p/style/sofime/, each passed through createUri; the
        // style pack name is fixed.
        data.put("themeMediaUri", forCall.createUri("/theme/" + themePackName + "/media/"));
        data.put("commonStyleUri", forCall.createUri("/theme/" + themePackName + "/style/common/"));
        data.put("themeStyleUri", forCall.createUri(new StringBuilder().append("/theme/").append(themePackName).append("/style/").
                    append(stylePackName).append('/').toString()));
        data.put("contextUri", forCall.createUri("/"));
        data.put("actionUri", forCall.getUri());
        
        Locale locale = null;
        
        IUser user = getAuthenticatedUser(forCall);
        if (user != null) {
            data.put("user", user);
            locale = user.getLocale();
            // Staff users expose their profile's enum name, expat users the fixed "XP"; other user
            // types get no profile entry.
            if (user instanceof IStaffUser)
                data.put("profile", ((IStaffUser) user).getProfile().name());
            else if (user instanceof IExpatUser)
                data.put("profile", "XP");
        }
        
        // Reached with no authenticated user or a user without a locale; negotiation then falls
        // back to French.
        if (locale == null) {
            locale = negotiateLocale(forCall, Locale.FRENCH);
        }
        
        // The dictionary hash receives one entry, the activator's dictionary rendered for the
        // chosen locale and keyed by its dictionary name.
        final ITemplateHash<String, ITemplateDictionary> 
                dictionaries = data.createHash("dictionary");
        
        // -- locale
        assert null != locale : "locale";
        data.put("locale", locale);
        // -- locale service
        ILocaleService localeService = _activator.getLocaleService();
        IDictionary dictionary = _activator.getDictionary();
        ITemplateDictionary td = localeService.toTemplateDictionary(dictionary, locale);
        dictionaries.put(dictionary.getDictionaryName(), td);
        
        return data;
    }
    
    /**
     * Passes the call and the varargs timestamps straight to the activator, which computes the
     * result.
     */
    protected final long getLastModified(IHttpServiceCall call, long... lastModified) {
        return getActivator().getLastModified(call, lastModified);
    }
    
    /**
     * Walks the request's acceptable locales in order, and the first one the locale service
     * matches against the dictionary's text locales wins. If the dictionary has no text locales,
     * the first acceptable locale is used as is. No acceptable locales, or no match, gives
     * defaultLocale.
     */
    protected final Locale negotiateLocale(IHttpServiceCall forCall, Locale defaultLocale) {
        ILocaleService localeService = _activator.getLocaleService();
        IDictionary dictionary = _activator.getDictionary();   
        
        Locale locale = null;
        List<Locale> acceptableLocales = forCall.getRequestHeaders().getAcceptableLocales();
        if (!acceptableLocales.isEmpty()) {
            Set<Locale> dictionaryLocales = dictionary.getTextLocales();
            if (!dictionaryLocales.isEmpty()) {
                for (Locale rqLocale : acceptableLocales) {
                    locale = localeService.negotiateLocale(rqLocale, dictionaryLocales);
                    if (locale != null)
                        break;
                }
            }
            else {
                locale = acceptableLocales.get(0);
            }
        }
        
        return locale != null ? locale : defaultLocale;
    }
    
    protected final JsonNode createJsonObjectModel(IHttpServiceCall call) throws IOException {
        // Parses the whole request body as a JSON tree with the shared mapper; malformed JSON
        // surfaces as a Jackson exception, which extends IOException.
        return _activator.getSharedJsonMapper().readValue(call.getRequestStream(), JsonNode.class);
    }
    
    protected static void setJsonContentType(IHttpServiceCall call) throws IOException {
        call.setContentType(ResourceType.JSON.getMediaType());
    }
    
    /**
     * Sets the JSON content type before the generator opens the response stream and writes UTF-8.
     * The pretty printer applies only if the activator supplies one. Jackson buffers output, so
     * the caller has to flush or close the generator for the body to be written.
     */
    protected final JsonGenerator createJsonGenerator(IHttpServiceCall call) throws IOException {
        setJsonContentType(call);
        JsonFactory     jsonFactory     = _activator.getSharedJsonMapper().getFactory();
        JsonGenerator   generator       = jsonFactory.createGenerator(call.getResponseStream(), JsonEncoding.UTF8);
        PrettyPrinter   printer         = _activator.getSharedJsonPrinter();
        if (printer != null)
            generator.setPrettyPrinter(printer);
        return generator;
    }
    
    // - UTILITIES ----------------------------------------------------------------------------------------------------
    
    /**
     * Converts a string to a 32bit integer supposed to be unsigned.
     * @param s the string to convert
     * @return the unsigned 32bit integer parsed value or 0 in case of error
     */
    public static int toSafeUInt32(String s) {
        if (s != null && !s.isEmpty()) {
            try {
                // Negative values clamp to 0, e.g. "-5" gives 0 and "42" gives 42. Text that is
                // not a number, or that is outside int range such as "3000000000", throws
                // NumberFormatException, which is caught and gives 0. The upper limit is
                // Integer.MAX_VALUE, not the unsigned 32-bit maximum.
                return Math.max(0, Integer.parseInt(s, 10));
            } 
            catch (RuntimeException ignored) {}
        }
        return 0;
    }

    /**
     * Converts a string to a 64bit integer supposed to be unsigned.
     * @param s the string to convert
     * @return the unsigned 64bit integer parsed value or 0 in case of error
     */
    public static long toSafeUInt64(String s) {
        if (s != null && !s.isEmpty()) {
            try { 
                // Works the same way over long: "-1" gives 0, and an overflowing or non-numeric
                // string gives 0, so the largest result is Long.MAX_VALUE.
                return Math.max(0L, Long.parseLong(s, 10));
            } 
            catch (RuntimeException ignored) {}
        }
        return 0L;
    }

}
