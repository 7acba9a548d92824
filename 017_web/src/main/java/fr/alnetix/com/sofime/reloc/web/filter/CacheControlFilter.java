/*
 * Gives GET and HEAD responses for the listed extensions a short private cache lifetime, unless
 * the response already has a Cache-Control value containing "immutable", such as one set by
 * CacheImmutableFilter. That exception only helps if the immutable header was set before this
 * filter runs. The filter always lets the call continue.
 */
package fr.alnetix.com.sofime.reloc.web.filter;

import fr.alnetix.viewshell.api.http.IFilteringService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.http.IResponseHeaders;

import java.io.IOException;

public final class CacheControlFilter implements IFilteringService {

	@Override
	public String toString() {
		return getAddressSpace();
	}

	@Override
	public String getAddressSpace() {
		return "/*::*.js:*.jst:*.json";
	}

	@Override
	public boolean filter(final IHttpServiceCall call) throws IOException {

		if (call.isGet() || call.isHead()) {
			// Add `Cache-Control: private, max-age=5, must-revalidate`
			final IResponseHeaders headers = call.getResponseHeaders();
			final String headerValue = headers.getHeader("Cache-Control");
			// A null header or one without "immutable" is replaced, so any other existing policy
			// is overwritten.
			if (headerValue == null || ! headerValue.contains("immutable")) {
				// avoid to override immutable
				headers.setHeader("Cache-Control", "private, max-age=5, must-revalidate");
			}			
		}
		// Only headers are changed, so the call always proceeds.
		return true;
	}
}
