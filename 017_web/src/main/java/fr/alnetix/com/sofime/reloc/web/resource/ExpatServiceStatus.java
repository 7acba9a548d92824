/*
 * Returns status messages and status reports for one expatriate as JSON. The collection address
 * serves an expatriate user's own data, while an item address whose file name is a positive id
 * lets a staff user ask about that expatriate; every other combination gets a 403. sendDataFor
 * gathers the messages and reports from every status provider before the generator is opened. It
 * then writes one field per provider code, followed by a reports array.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.status.IStatus;
import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.api.status.IStatusReport;
import fr.alnetix.com.sofime.reloc.api.status.IStatusService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.filter.CacheImmutableFilter;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ExpatServiceStatus
    extends AbstractResource
    implements IAddressableService {

    public static final String ROUTE_URI = "/api/status/*";
    public static final String ROUTE_ID = "serviceStatus";

    private static final String IMMUTABLE_HEADER_VALUE =
        CacheImmutableFilter.createImmutableHeaderValue(TimeUnit.DAYS, 1);

    public ExpatServiceStatus(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
		final IAddress address = call.getAddress();
		final List<String> pathItems = address.getPathItems();
		final int pathCount = pathItems.size();
    	final IUpdatableUser user = this.requireUpdatableUser(call);
    	if (user == null) {
    		return;
    	}

		// On a collection address, only an expatriate user is served, using its own id. On an item
		// address, only a staff user is served, using the id taken from the file name.
		if (address.isCollection()) {
    		if (user instanceof IExpatUser) {
    			this.sendDataFor(call, ((IExpatUser) user).getId());
    			return;
    		}
    	} else {
    		if (user instanceof IStaffUser) {
    			// An id that is zero or negative is not served and falls through to the 403 below.
    			final int id = toSafeUInt32(address.getFileName());
        		if (id > 0) {
    	    		// Only the staff branch turns IOException and RuntimeException into a logged
    	    		// 500; in the expatriate branch these propagate to the caller.
    	    		try {
						this.sendDataFor(call, id);
					} catch (IOException | RuntimeException e) {
						call.sendError(500);
	    		    	this.getLogger().error("service status error", e);
					}
        	    	return;
        		}
        	}
		}

    	// Reached when an expatriate uses an item address, when a staff user uses the collection
    	// address, when the id is not positive, or for any other kind of user.
    	call.sendError(403);
    }

    /**
     * The locale comes from the authenticated user when it has one; otherwise it is negotiated
     * from the request, with French as the fallback.
     */
    private void sendDataFor(final IHttpServiceCall call, final Integer id) throws IOException {
       	final WebActivator activator = this.getActivator();
       	final Logger log = activator.getHttpLogger();
		final IStatusService ds = activator.getStatusService();
		final ITicket ticket = this.getAuthenticatedTicket(call);
		final IUser user = this.getAuthenticatedUser(call);

		Locale locale = null;
		if (user != null) {
			locale = user.getLocale();
		}

		if (locale == null) {
			locale = negotiateLocale(call, Locale.FRENCH);
		}

		final List<IStatus> statusServicesList = ds.getStatusServicesFor(ticket,id);

		try {
			// Messages and reports are collected in two full passes before any output is written,
			// so a FetchException still produces a 500 instead of a truncated body. messagesList
			// is filled in the same order as statusServicesList, which is what the index loop
			// below depends on.
			final List<List<IStatusMessage>> messagesList = new ArrayList<>();
			for (IStatus status : statusServicesList) {
				messagesList.add(status.getStatus(ticket, locale, id));
			}

			final List<IStatusReport> reportsList = new ArrayList<>();
			for (IStatus status : statusServicesList) {
				reportsList.add(status.getStatusReport(ticket, locale, id));
			}

			try (JsonGenerator json = createJsonGenerator(call)) {
				json.writeStartObject();

				for (int i = 0; i < statusServicesList.size(); i++) {
					// Each provider's code becomes a key, and its message list is serialized as
					// the value.
					json.writeObjectField(statusServicesList.get(i).getCode(), messagesList.get(i));
				}

				json.writeArrayFieldStart("reports");
				for (IStatusReport reports : reportsList) {
					json.writeObject(reports);
				}
				json.writeEndArray();

				json.writeEndObject();
			}
		} catch (FetchException e) {
			// Only the exception message is logged here, without a stack trace.
			log.error(e.getMessage());
			call.sendError(500);
		}
    }
}
