/*
 * Records that an expatriate has viewed their appointments, visits or documents, and answers 204
 * with no body for GET, HEAD or POST at /api/expat/view/<type> with an optional /<id>. The view
 * type is resolved first, and an unknown type gets a 404. Authorization comes next: an expatriate
 * may only act for itself, and any other user must name one of its active expatriates. The call
 * then goes to the matching service's checked method, and any failure becomes a 500.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateLightDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class ExpatViewData
    extends AbstractResource
    implements IAddressableService {

    public static final String ROUTE_URI = "/api/expat/view/*";
    public static final String ROUTE_ID = "expatView";
    /**
     * The id is optional and limited to nine digits, so it always fits in an int when present.
     */
    private static final Pattern ROUTE_PATTERN =
        Pattern.compile("^/api/expat/view/*" +
            "(?<type>(?:appointments|visits|documents))" +
            "(?:/(?<expat>[0-9]{1,9}))?$");


    public ExpatViewData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        if (!call.allowMethods(
            IHttpServiceCall.HTTP_METHOD_HEAD,
            IHttpServiceCall.HTTP_METHOD_GET,
            IHttpServiceCall.HTTP_METHOD_POST)) {
            return;
        }

        final Logger log = this.getLogger();

        ViewType viewType = null;
        int expatId = -1;
        final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
        if (m.matches()) {
            try {
                // valueOf works on the captured text directly because the enum constants are
                // lowercase, matching the path segment exactly.
                viewType = ViewType.valueOf(m.group("type"));
            } catch (RuntimeException e) {
            }
            try {
                // When the id is absent, the group is null and parseInt throws; the exception is
                // swallowed and expatId stays -1. For example, "/api/expat/view/visits" gives
                // visits with -1, and "/api/expat/view/documents/123" gives documents with 123.
                expatId = Integer.parseInt(m.group("expat"), 10);
            } catch (RuntimeException e) {
            }
        }

        if (null == viewType) {
            call.sendError(404);
            return;
        }

        final IUpdatableUser user = this.requireUpdatableUser(call);
        if (user == null) {
            return;
        }

        final IExpatriateService expatriateService =
            this.getActivator().getExpatriateService();

        IExpatriate expat = null;
        // An expatriate acts on itself: an omitted id (-1) or its own id is accepted, and any
        // other id gets a 403.
        if (user instanceof IExpatUser) {
            expat = (IExpatUser) user;
            if (expatId > -1 && expatId != user.getId()) {
                call.sendError(403);
                return;
            }
        } else {
            // Any other user must name an expatriate from its list of active expatriates, found by
            // a linear search on the id. No match, including an empty list, results in a 403 that
            // is logged as a warning.
            final List<IExpatriateLightDetail> expatriates;
            try {
                expatriates = expatriateService.getActiveExpatriates(user);
            } catch (Exception e) {
                log.error("[{}] Authorization check failed.", user.getPrincipal(), e);
                call.sendError(500);
                return;
            }

            if (!expatriates.isEmpty()) {
                for (int i = 0; i < expatriates.size(); ++i) {
                    final IExpatriate xp = expatriates.get(i);
                    if (xp.getId() == expatId) {
                        expat = xp;
                        break;
                    }
                }
            }

            if (expat == null) {
                log.warn("[{}] Denied access: expat({})",
                    user.getPrincipal(),
                    expatId);
                call.sendError(403);
                return;
            }
        }

        // record check
        try {
            // All three constants have a case, so the default branch only guards against a
            // constant being added without its own case.
            switch (viewType) {
            case appointments:
                expatriateService.appointmentsChecked(expat);
                break;
            case visits:
                expatriateService.visitsChecked(expat);
                break;
            case documents:
                this.getActivator().getExpatDocumentService()
                    .documentsChecked(expat);
                break;
            default:
                log.error("[{}] Unexpected ViewType: {}",
                    user.getPrincipal(),
                    viewType);
                call.sendError(500);
                return;
            }
        } catch (ItemStoreException | RuntimeException e) {
            log.error("[{}] Failed to track expat \"{}\" check: {}",
                user.getPrincipal(),
                viewType,
                e);
            call.sendError(500);
            return;
        }

        // The 204 is sent for HEAD as well, because HEAD is not handled separately, so a HEAD
        // request also records the check.
        call.setHttpStatusCode(204);
        call.noCache();
        call.close();
    }

    /**
     * The constant names are the exact path segments accepted by ROUTE_PATTERN.
     */
    private static enum ViewType {
        appointments,
        visits,
        documents;
    }
}
