/*
 * Answers GET and HEAD requests on /status with a health report, with caching disabled: status 200
 * when the activator's database probe succeeds, 503 otherwise. GET responses carry a plain-text
 * body giving each component as UP or DOWN. Adding mode=echo appends the caller's remote address
 * and every request header.
 */
package fr.alnetix.com.sofime.reloc.monitoring;

import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.http.IRequestHeaders;

import java.io.IOException;

public final class StatusService implements IAddressableService
{
	/* package */StatusService(MonitoringActivator activator)
	{
		super();
		_activator = activator;
		return;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getAddressSpace();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.alnetix.viewshell.api.http.IAddressableService#getAddressSpace()
	 */
	@Override
	public String getAddressSpace()
	{
		return "/status";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fr.alnetix.viewshell.api.http.IAddressableService#serviceCall(fr.alnetix
	 * .viewshell.api.http.IHttpServiceCall)
	 */
	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException
	{
		final boolean dbUp;
		StringBuilder out;
		String modeParam;

		// Requests with any other method stop here, before the database is probed.
		if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET }))
		{
			return;
		}

		dbUp = _activator.isDatabaseConnectorUp();

		call.noCache();
		// Set before the HEAD branch so both methods report the same status.
		call.setHttpStatusCode(dbUp ? 200 : 503);

		if (call.isHead())
		{
			call.close();
			return;
		}

		// construction du corps.

		out = new StringBuilder(128);

		upDown(out, "DatabaseConnector", dbUp);

		// Only the exact value echo adds the diagnostic section; a missing parameter compares
		// false.
		if ("echo".equals(modeParam = call.getParameter("mode")))
		{
			echo(out, call);
		}

		call.sendText(out);

		return;
	}

	private static void upDown(StringBuilder out, String componentName, boolean isUp)
	{
		out.append(componentName).append(':').append(' ');
		// Example: DatabaseConnector with isUp false gives the line "DatabaseConnector: [DOWN]".
		out.append('[').append(isUp ? "UP" : "DOWN").append(']');
		out.append('\n');

		return;
	}

	private static void echo(StringBuilder out, IHttpServiceCall call)
	{
		out.append("\nREMOTE_ADDR: ").append((Object) call.getAttributes().getCallAttribute("REMOTE_ADDR"))
				.append('\n').append('\n');
		IRequestHeaders rqHdrs = call.getRequestHeaders();
		for (String name : rqHdrs)
		{
			// A header sent several times yields one line per value.
			for (String value : rqHdrs.getHeaders(name))
			{
				out.append(name).append(':').append(' ').append(value).append('\n');
			}
		}
		return;
	}

	private final MonitoringActivator _activator;
}
