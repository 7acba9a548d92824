/*
 * Serves the service-pack collection to staff users as a JSON object keyed by client id, each
 * entry holding the client's name and its service packs. A request first passes method, address
 * and user checks. It then gets a conditional-request check against a last-modified value built
 * from the services' timestamp and the user's own. Packs are fetched once, grouped by client id in
 * a map, and then streamed out, with the staff user's own client added even when it has no packs.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IServicePack;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public final class ServicePackData extends AbstractResource implements IAddressableService {

	public static final String ROUTE_URI = "/api/service-pack/";

	public static final String ROUTE_ID = "servicePackData";

	public ServicePackData(WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(IHttpServiceCall call) throws IOException {
		if (!call.allowMethods(new String[] { IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET })) {
			return;
		}
		// Only the collection address itself is served; an address naming a single item gets 404.
		if (!call.getAddress().isCollection()) {
			call.sendError(404);
			return;
		}
		final IStaffUser user = requireStaffUser(call);
		if (user == null) {
			return;
		}
		final WebActivator activator = getActivator();
		final IExpatriateService xps = activator.getExpatriateService();
		final IClientDirectory clientDirectory = activator.getClientDirectory();
		final Logger log = getLogger();
		// The activator combines the services' timestamp with the user's, so a change to either
		// gives a new value.
		final long lastModified = activator.getLastModified(call, xps.getServicesLastModified(), user.getLastModified());
		call.setLastModified(lastModified);
		final long ifModifiedSince = call.getIfModifiedSince();
		// An If-Modified-Since equal to lastModified already counts as fresh and gets 304, unless
		// the call disables caching.
		if (!this.cacheDisabled(call) && (ifModifiedSince >= lastModified)) {
			call.setHttpStatusCode(304);
			call.close();
			return;
		}
		// HEAD is handled after the 304 check, so it gets the same conditional answer and headers
		// as GET, only without a body.
		if (call.isHead()) {
			this.setJsonContentType(call);
			call.close();
			return;
		}
		List<IServicePack> servicePacks;
		try {
			servicePacks = xps.getServicePacks(user);
		} catch (FetchException | RuntimeException e) {
			log.error("[{}] Failed to fetch service packs.", user.getPrincipal(), e);
			call.sendError(500);
			return;
		}
		// Group service packs by client
		final TIntObjectMap<List<IServicePack>> packsByClient = new TIntObjectHashMap<>(8);
		for (final IServicePack sp : servicePacks) {
			List<IServicePack> clientServicePacks = packsByClient.get(sp.getClientId());
			if (clientServicePacks == null) {
				clientServicePacks = new ArrayList<>(2);
				packsByClient.put(sp.getClientId(), clientServicePacks);
			}
			clientServicePacks.add(sp);
		}
		try (final JsonGenerator json = this.createJsonGenerator(call)) {
			json.writeStartObject();
			json.writeObjectFieldStart("clients");
			// The keys are copied into a set so adding the staff client leaves the map untouched,
			// and a staff client that already has packs appears once.
			final TIntSet clientIds = new TIntHashSet(packsByClient.keySet());
			final IClient staffClient = user.getClient();
			if (staffClient != null) {
				clientIds.add(staffClient.getId());
			}
			for (final TIntIterator it = clientIds.iterator(); it.hasNext();) {
				final int clientId = it.next();
				// A client id unknown to the directory throws here, after part of the JSON may
				// already have been written.
				final IClient client = Objects.requireNonNull(clientDirectory.getClient(clientId), "client");
				final List<IServicePack> clientServicePacks = packsByClient.get(clientId);
				// Each client is keyed by its decimal id, e.g. client 42 is written as "42":
				// {"id": 42, "name": ..., "servicePacks": [...]}.
				json.writeObjectFieldStart(Integer.toString(clientId, 10));
				json.writeNumberField("id", clientId);
				json.writeStringField("name", client.getName());
				json.writeArrayFieldStart("servicePacks");
				// A client with no packs, such as the staff user's own client, gets an empty
				// servicePacks array.
				if (clientServicePacks != null) {
					for (final IServicePack sp : clientServicePacks) {
						json.writeStartObject();
						json.writeNumberField("pack", sp.getPackNumber());
						json.writeStringField("name", sp.getName());
						{
							TIntCollection serviceIds = sp.getServiceIds();
							// The pack's own collection is not sorted in place; a sorted copy is
							// written instead, e.g. {7, 3, 5} becomes [3, 5, 7], while 0 or 1 ids
							// need no sorting.
							if (serviceIds.size() > 1) {
								final TIntArrayList duplicate = new TIntArrayList(serviceIds);
								duplicate.sort();
								serviceIds = duplicate;
							}
							JsonIO.writeIdList(json, "services", serviceIds);
						}
						json.writeEndObject();
					}
				}
				json.writeEndArray();
				json.writeEndObject();
			}
			// Closes the "clients" object and then the root object; the try block then closes the
			// generator.
			json.writeEndObject();
			json.writeEndObject();
		}
	}
}
