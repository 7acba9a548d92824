/*
 * HTTP verbs whose upper-case form is built once with Locale.ROOT, so it stays "GET" under any
 * default locale.
 */
package fr.alnetix.com.sofime.reloc.api.route;

import java.util.Locale;

public enum HttpMethod {
	get,
	post,
	put,
	;

	private final String _ucase;

	private HttpMethod() {
		_ucase = name().toUpperCase(Locale.ROOT);
	}

	public String toUpperCase() {
		return _ucase;
	}
}
