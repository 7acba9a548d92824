/*
 * Base for the self-care HTTP resources: each instance is bound to the directory activator and to
 * an address space, which is also its toString. Subclasses fetch templates from the activator's
 * current template package, then call createDataContext to get a data model. That model holds the
 * call, the theme and action URIs, the negotiated locale and the activator's dictionary converted
 * for that locale.
 */
package fr.alnetix.com.sofime.reloc.directory.selfcare;

import fr.alnetix.com.sofime.reloc.directory.DirectoryActivator;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;
import fr.alnetix.viewshell.api.themes.IHttpTemplateFunction;
import fr.alnetix.viewshell.api.themes.ITemplateData;
import fr.alnetix.viewshell.api.themes.ITemplateDictionary;
import fr.alnetix.viewshell.api.themes.ITemplateFile;
import fr.alnetix.viewshell.api.themes.ITemplateHash;
import fr.alnetix.viewshell.api.themes.ITemplatePackage;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

public abstract class AbstractResource
{
    private final String _addressSpace ;
    private final DirectoryActivator _activator ;
    
    protected AbstractResource(DirectoryActivator activator, String addressSpace) {
        assert null != activator ;
        _activator = activator ;
        _addressSpace = addressSpace ;
    }
    
    @Override
    public final String toString()
    {
        return _addressSpace ;
    }
    
    public final String getAddressSpace()
    {
        return _addressSpace ;
    }

    protected final DirectoryActivator getActivator()
    {
        return _activator;
    }

    protected final Logger getLogger()
    {
        return _activator.getHttpLogger() ;
    }
    
    /**
     * Returns null when the activator has no template package, which callers must handle; Forgot
     * answers 503 in that case.
     */
    protected ITemplateFile getTemplate(String templateName)
    {
        final ITemplatePackage tp = getTemplatePackage();
        if ( tp == null )
            return null ;
        else
            return tp.getTemplate(templateName);
    }
    
    protected final ITemplatePackage getTemplatePackage()
    {
        return _activator.getTemplatePackage() ;
    }
    
    /**
     * forFile must be non-null and belong to a package, and its package name picks the theme: a
     * package named p gives themeMediaUri /theme/p/media/ and themeStyleUri
     * /theme/p/style/sofime/, each passed through createUri.
     */
    protected ITemplateData createDataContext(ITemplateFile forFile, IHttpServiceCall forCall)
    {
        final ITemplateData data = forFile.createDataContext() ;
        data.put(IHttpTemplateFunction.KEY_HTTP_SERVICE_CALL, forCall);
        final String themePackName = forFile.getPackage().getPackageName();
        final String stylePackName = "sofime" ;
        data.put("themeMediaUri", forCall.createUri("/theme/"+themePackName+"/media/"));
        data.put("commonStyleUri", forCall.createUri("/theme/"+themePackName+"/style/common/"));
        data.put("themeStyleUri", forCall.createUri("/theme/"+themePackName+"/style/"+stylePackName+'/'));
        data.put("contextUri", forCall.createUri("/"));
        data.put("actionUri", forCall.getUri()) ;
        
        // locale-aware templates support
        final Locale locale = negotiateLocale(forCall, Locale.FRENCH);
        // French is the fallback when the request offers no usable locale; the dictionary is
        // stored under its own name in this hash so templates can look up texts in that locale.
        final ITemplateHash<String, ITemplateDictionary> dictionaries = data.createHash("dictionary");
        data.put("locale", locale) ;
        final ILocaleService localeService = _activator.getLocaleService() ; 
        final IDictionary dictionary = _activator.getDictionary();
        
        final ITemplateDictionary td = localeService.toTemplateDictionary(dictionary, locale);
        dictionaries.put(dictionary.getDictionaryName(), td);
        
        return data ;
    }
    
    /**
     * Walks the request's acceptable locales in order and keeps the first one the locale service
     * matches against the dictionary's text locales. With Accept-Language de, en and a service
     * that matches only en, the result is en. A dictionary with no locales takes the first
     * requested locale as is, and no match or no requested locale returns defaultLocale.
     */
    protected Locale negotiateLocale(IHttpServiceCall forCall, Locale defaultLocale)
    {
        // determine best matching locale for requester
        final ILocaleService localeService = _activator.getLocaleService() ;
        final IDictionary dictionary = _activator.getDictionary();
        Locale locale = null ;
        final List<Locale> acceptableLocales = forCall.getRequestHeaders().getAcceptableLocales();
        if ( !acceptableLocales.isEmpty() )
        {
            final Set<Locale> dictionaryLocales = dictionary.getTextLocales();
            if ( !dictionaryLocales.isEmpty() )
            {
                // choose the first available translated locale    
                for(Locale rqLocale : acceptableLocales)
                {
                    locale = localeService.negotiateLocale(rqLocale, dictionaryLocales) ;
                    if ( locale != null ) 
                        break ;
                }
            }
            else {
                // no dictionary, use first acceptable locale
                locale = acceptableLocales.get(0) ;
            }
        }
        return locale != null ? locale : defaultLocale ;
    }

}
