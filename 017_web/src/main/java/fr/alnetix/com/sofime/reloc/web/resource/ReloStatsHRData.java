/*
 * Serves GET and HEAD on the collection address /api/relocation/stats/hr/ with statistics for a
 * staff user whose profile is HR and who has a client. It combines the expatriate, service and
 * user timestamps into a Last-Modified value and answers 304 when the caller's copy is current. A
 * HEAD request only gets the JSON content type. Otherwise it fetches three maps from the
 * expatriate service and writes them as "services.totalByService", "relocation.totalByYear" and
 * "relocation.meanSatisfactionByYear", with each int key written as a decimal string.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;

import org.slf4j.Logger;

public final class ReloStatsHRData extends AbstractResource implements IAddressableService {

	public static final String ROUTE_URI = "/api/relocation/stats/hr/";

	public static final String ROUTE_ID = "reloStatsHR";
	
	public ReloStatsHRData(WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {

		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
			return;
		}

		// Only the collection address itself is served; any longer path under it gets 404.
		if (!call.getAddress().isCollection()) {
			call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return;
		}

		final IStaffUser user = this.requireStaffUser(call);

		if (user == null) {
			return;
		}

		{
			final IClient client = user.getClient();
			
			// Staff without a client, or with a profile other than HR, get 403 before any
			// timestamp or data is read.
			if (client == null || user.getProfile() != IStaffUser.Profile.HR) {
				call.sendError(HttpURLConnection.HTTP_FORBIDDEN);
				return;
			}
		}

		final Logger log = this.getLogger();
		final WebActivator activator = this.getActivator();
		final IExpatriateService expatService = activator.getExpatriateService();
		
		// The combined timestamp changes when expatriates, services or the user change, and it
		// drives the conditional reply below.
		long lastModified = activator.getLastModified(call, expatService.getExpatriatesLastModified(user), expatService.getServicesLastModified(), user.getLastModified());
		
		call.setLastModified(lastModified);
		
		final long ifModifiedSince = call.getIfModifiedSince();

		// With caching allowed, 304 is sent when If-Modified-Since is at or after lastModified:
		// for example 1000 against 900 gives 304, while 800 against 900 goes on to send the data.
		if (!this.cacheDisabled(call) && ifModifiedSince >= lastModified) {
			call.setHttpStatusCode(HttpURLConnection.HTTP_NOT_MODIFIED);
			call.close();
			return;
		}

		// HEAD gets the same headers as GET but no body and no stats fetch.
		if (call.isHead()) {
			this.setJsonContentType(call);
			call.close();
			return;
		}
		
		final TIntIntMap servicesTotalUsage;
		final TIntIntMap relocationsByYear;
		final TIntObjectMap<BigDecimal> satisfactionByYear;

		// All three maps are fetched before any JSON is written, so a failure can still send a
		// clean error status.
		try {
			servicesTotalUsage = expatService.getStatsServicesTotalUsage(user);
			relocationsByYear = expatService.getStatsRelocationsByYear(user);
			satisfactionByYear = expatService.getStatsSatisfactionByYear(user);

		} catch (AuthzException e) {
			call.sendError(HttpURLConnection.HTTP_FORBIDDEN);
			return;
		} catch (FetchException | RuntimeException e) {
			log.error("[{}] Failed to fetch relocation stats.", user.getPrincipal(), e);
			call.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}

		// try-with-resources closes the generator, which ends the reply after the last object is
		// closed.
		try (final JsonGenerator json = this.createJsonGenerator(call)) {

			json.writeStartObject();

			json.writeObjectFieldStart("services");
			
			json.writeObjectFieldStart("totalByService");
			// JSON field names must be strings, so each int key is written in decimal: key 12 with
			// count 3 becomes "12": 3.
			for (TIntIterator it = servicesTotalUsage.keySet().iterator(); it.hasNext();) {
				int y = it.next();
				json.writeNumberField(Integer.toString(y, 10), servicesTotalUsage.get(y));
			}
			json.writeEndObject();
			
			json.writeEndObject();
			
			json.writeObjectFieldStart("relocation");

			json.writeObjectFieldStart("totalByYear");
			for (TIntIterator it = relocationsByYear.keySet().iterator(); it.hasNext();) {
				int y = it.next();
				json.writeNumberField(Integer.toString(y, 10), relocationsByYear.get(y));
			}
			json.writeEndObject();

			// Values in this map are BigDecimal and are written as JSON numbers, keyed by year in
			// the same way as the counts.
			json.writeObjectFieldStart("meanSatisfactionByYear");
			for (TIntIterator it = satisfactionByYear.keySet().iterator(); it.hasNext();) {
				int y = it.next();
				json.writeNumberField(Integer.toString(y, 10), satisfactionByYear.get(y));
			}
			json.writeEndObject();

			json.writeEndObject();
			
			json.writeEndObject();
		}
	}

}
