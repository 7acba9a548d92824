/*
 * Checked IOException carrying an HTTP status code, with static factories for 400, 404, 503, 409
 * and 403.
 */
package fr.alnetix.com.sofime.reloc.api.fault.rest;

import java.io.IOException;

public class StatusException
	extends IOException {
	
	public static StatusException	badRequest()	{	return new StatusException(400);	}
	public static StatusException	notFound()	{	return new StatusException(404);	}
	public static StatusException	serviceUnavailable()	{	return new StatusException(503);	}
	public static StatusException	conflict()	{	return new StatusException(409);	}
	public static StatusException	forbidden()	{	return new StatusException(403);	}

	private final int	_statusCode;
	
	/**
	 * Any int is accepted with no range check; the message is "HTTP " plus the code, so new
	 * StatusException(418) has the message "HTTP 418".
	 */
	public StatusException(int httpStatusCode) {
		super("HTTP " + httpStatusCode);
		_statusCode = httpStatusCode;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return _statusCode;
	}
}
