package fr.alnetix.com.sofime.reloc.datacleaner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

/**
 * Classe ressourceManager recupere une ressource dans le Bundle basé sur son ID
 * Exemple d'utilisation
 * Image-img(ressource="id:nomDeLID.extension")
 */
public class RessourceManager {

    private Logger _log;
    private final DatacleanerServiceActivator _datacleanerService;
    private final BundleContext _bndCtx;



    public RessourceManager(DatacleanerServiceActivator reportService,BundleContext bndCtx) {
        this._datacleanerService = reportService;
        this._log = this._datacleanerService.getLogger();
        this._bndCtx = bndCtx;
    }
    /**
     * Get Local Ressource e.g. from Media if nothing found to replace the key
     *
     * @param ressourceId
     * @return an InputStream on the first matching image, or null
     */
    public InputStream getRessource(String ressourceId) {
        // Returns the first matching entry in enumeration order, or null when nothing matches.
        final Bundle bundle = this._bndCtx.getBundle();

        // The greedy group splits at the last slash: "icons/logo" lists "media/icons" and looks
        // for "logo".
        Matcher pathMatcher = Pattern.compile("(?i)(.*)/(.*)").matcher(ressourceId);
        String basePath = "";
        if(pathMatcher.find()){
            basePath = String.format("/%s",pathMatcher.group(1));
            ressourceId = pathMatcher.group(2);
        }
        final Enumeration pathEnum = bundle.getEntryPaths(String.format("media%s",basePath));
        // The id is used as a regular expression, matched case-insensitively and anywhere in the
        // path, so "logo" also matches "media/icons/mylogo_big.png".
        final Pattern pattern = Pattern.compile(String.format("(?i)(%s)(.*)(.jpg|.jpeg|.png|.gif)", ressourceId));

        while (pathEnum != null && pathEnum.hasMoreElements()) {
            final String path = (String) pathEnum.nextElement();
            try {
                final Matcher matcher = pattern.matcher(path);
                if (matcher.find()) {
                    return bundle.getEntry(path).openStream();
                }
            } catch (final IOException e) {
                // A file that cannot be opened is logged and the search goes on to the next path.
                _log.error(String.format("Can't open ressource %s",path));
            }
        }

        return null;
    }


}
