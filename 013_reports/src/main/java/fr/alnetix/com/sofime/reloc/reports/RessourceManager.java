/*
 * Finds image files packed in the bundle's "media" folder and opens the first one whose path
 * matches a resource id. It lists entries through the bundle of the given BundleContext and logs
 * open failures with the report service's logger.
 */
package fr.alnetix.com.sofime.reloc.reports;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

public class RessourceManager {

	private final ReportServiceActivator	_reportService;
	private final BundleContext				_bndCtx;
	private Logger							_log;

	public RessourceManager(final ReportServiceActivator reportService,
			final BundleContext bndCtx) {
		super();
		this._reportService = reportService;
		this._log = _reportService.getLogger();
		this._bndCtx = bndCtx;
	}

	public InputStream getRessource(String ressourceId) {
		final Bundle bundle = _bndCtx.getBundle();

		// split the id into a sub folder of "media" and a file name prefix
		final Matcher pathMatcher = Pattern.compile("(?i)(.*)/(.*)").matcher(
				ressourceId);

		String basePath = "";
		// The greedy first group splits at the last slash, so "flags/sub/fr" gives basePath
		// "/flags/sub" and id "fr", and the listing covers "media/flags/sub"; an id without a
		// slash lists "media" itself.
		if (pathMatcher.find()) {

			basePath = String.format("/%s", pathMatcher.group(1));
			ressourceId = pathMatcher.group(2);
		}

		final Enumeration entries = bundle.getEntryPaths(String.format(
				"media%s", basePath));
		// The id goes into the regex as is, and find() lets it match anywhere in an entry path; an
		// entry that fails to open is logged and skipped, and null comes back when none opens.
		final Pattern pattern = Pattern.compile(String.format(
				"(?i)(%s)(.*)(.jpg|.jpeg|.png|.gif)", ressourceId));
		while (entries.hasMoreElements()) {

			final String path = (String) entries.nextElement();

			try {
				if (pattern.matcher(path).find())
					return bundle.getEntry(path).openStream();
			} catch (final IOException e) {
				_log.error(String.format("Can't open ressource %s", path));
			}
		}

		return null;
	}
}
