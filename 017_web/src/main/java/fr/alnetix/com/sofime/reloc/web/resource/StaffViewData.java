/*
 * Records that a staff user has checked an expatriate's details or documents, and answers a
 * bodiless 204. serviceCall reads the view type and the expatriate id from the path and answers
 * 404 when either is not usable. It then requires a staff user and loads the expatriate with that
 * user. Finally it passes the expatriate to the staff service or the document service, depending
 * on the type; a failure in either step is logged and answered with 500.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.data.ItemFetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Route JSON API: /api/staff/view/...
 *
 */
public final class StaffViewData extends AbstractResource implements IAddressableService {

	public static final String ROUTE_URI = "/api/staff/view/*";
	public static final String ROUTE_ID = "staffView";

	// /api/staff/view/(appointments|details|documents|visits)/$expatriateId
	private static final Pattern ROUTE_PATTERN = Pattern.compile("^/api/staff/view/*(?<type>(?:appointments|details|documents|visits))/(?<expat>[0-9]{1,9})$");

	/**
	 * The pattern accepts four type names but only these two constants exist, so valueOf decides
	 * which views are served.
	 */
	private enum ViewType {
		details,
		documents
	}

	/**
	 * Route Staff View Data.
	 *
	 */
	public StaffViewData(final WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(final IHttpServiceCall call) throws IOException {
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_POST)) {
			return;
		}

		ViewType viewType = null;
		int expatId = -1;
		final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
		if (m.matches()) {
			try {
				// For example "/api/staff/view/visits/42" matches the pattern, but
				// valueOf("visits") throws, so viewType stays null and the request ends in 404.
				viewType = ViewType.valueOf(m.group("type"));
				expatId = toSafeUInt32(m.group("expat"));
			} catch (final RuntimeException e) {
				/* Unsupported view type: answered with 404 below. */
			}
		}

		// A failed match or a caught exception leaves the null or -1 defaults, and an id that
		// converts below 1, such as 0, is refused here as well.
		if (viewType == null || expatId < 1) {
			call.sendError(404);
			return;
		}

		final IStaffUser user = this.requireStaffUser(call);
		if (user == null) {
			return;
		}

		final Logger log = this.getLogger();
		final WebActivator activator = this.getActivator();
		final IExpatriateService expatService = activator.getExpatriateService();
		IExpatriateDetail expatriate;
		try {
			// A fetch failure is logged with the principal and the id and answered with 500.
			expatriate = expatService.getExpatriate(user, expatId);
		} catch (ItemFetchException | RuntimeException e) {
			log.error("[{}] Failed to fetch expat: {}", user.getPrincipal(), expatId, e);
			call.sendError(500);
			return;
		}

		final IStaffService staffService = activator.getStaffService();
		final IExpatDocumentService expatDocumentService = activator.getExpatDocumentService();

		try {
			switch (viewType) {
			case details:
				staffService.expatDetailsChecked(expatriate, user);
				break;
			case documents:
				expatDocumentService.documentsChecked(expatriate, user);
				break;
			// Reached only if a constant is added to ViewType without a case here.
			default:
				log.error("[{}] Unexpected ViewType: {}", user.getPrincipal(), viewType);
				call.sendError(500);
				return;
			}

		} catch (ItemStoreException | RuntimeException e) {
			log.error("[{}] Failed to track expat \"{}\" check: {}", user.getPrincipal(), viewType, e);
			call.sendError(500);
			return;
		}

		call.setHttpStatusCode(204);
		call.noCache();
		call.close();
	}

}
