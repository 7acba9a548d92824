/*
 * Handles PUT requests whose last path segment names an expatriate and, once the caller is shown
 * to be allowed to act for that expatriate, asks the activator's report service to produce that
 * expatriate's report.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;

public class RequestReport extends AbstractResource implements IAddressableService {

	public static final String ROUTE_URI = "/api/expat/requestReport/";

	public static final String ROUTE_ID = "requestReport";

	public RequestReport(WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {
		if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_PUT })) {
			return;
		}

		// The expatriate id is the file name of the requested address, converted by toSafeUInt32.
		final int expatId = toSafeUInt32(call.getAddress().getFileName());
		// Staff may ask for any expatriate's report, an expatriate only for their own.
		final IUpdatableUser user = requireUpdatableUser(call);
		// A null user means requireUpdatableUser turned the caller away, so nothing more is done
		// here.
		if (user == null) {
			return;
		} else if (user instanceof IExpatUser && expatId != user.getId()) {
			call.sendError(403);
			return;
		}

		final WebActivator activator = getActivator();
		// Nothing is written to the call on success; the method just returns after the request is
		// passed on.
		activator.getReportService().requestReportForExpat(expatId);
	}
}
