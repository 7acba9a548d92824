/*
 * Marks static assets as cacheable for 12 hours with "immutable" on GET and HEAD calls. js and map
 * files qualify only when the last path item is "lib", and css files only when it is "common" or
 * "font". Every other registered extension qualifies whatever its path. The filter never blocks a
 * call.
 */
package fr.alnetix.com.sofime.reloc.web.filter;

import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IFilteringService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class CacheImmutableFilter implements IFilteringService {

	/**
	 * This word is what CacheControlFilter looks for, so it knows not to override the header set
	 * here.
	 */
	static final String IMMUTABLE = "immutable";

	/**
	 * Example: HOURS with 12 gives "max-age=43200, immutable" (12 × 3600 s).
	 */
	public static String createImmutableHeaderValue(final TimeUnit timeUnit, final int unitDuration) {
		return String.format(Locale.ROOT, "max-age=%d, %s", timeUnit.toSeconds(unitDuration), IMMUTABLE);
	}

	/**
	 * Built once for each instance, giving "max-age=43200, immutable".
	 */
	private final String _headerValue = createImmutableHeaderValue(TimeUnit.HOURS, 12);
	
	@Override
	public String toString() {
		return getAddressSpace();
	}
	
	@Override
	public String getAddressSpace() {
		return "/*::*.css:*.eot:*.ttf:*.woff:*.woff2:*.js:*.map:*.png:*.svg";
	}

	@Override
	public boolean filter(final IHttpServiceCall call) throws IOException  {
		
		final IAddress address = call.getAddress();
		final List<String> pathItems = address.getPathItems();
		final int pathItemCount = pathItems.size();
		// An address with no path items is left alone, so get(pathItemCount - 1) is never reached
		// with a size of zero.
		if ((call.isGet() || call.isHead()) && pathItemCount > 0) {
			
			final String lastPathItem = pathItems.get(pathItemCount - 1);
			final String extension = address.getFileExtension();
			// js and map only under "lib", css only under "common" or "font" are immutable
			switch (extension) {
			case "js":
			case "map":
				if (! "lib".equals(lastPathItem)) {
					return true;
				}
				break;
			case "css":
				if (! "common".equals(lastPathItem) && ! "font".equals(lastPathItem)) {
					return true;
				}
				break;
			default:
				break;
			}
			// setHeader replaces any Cache-Control value already on the response.
			call.setHeader("Cache-Control", _headerValue);
		}
		return true;
	}
}
