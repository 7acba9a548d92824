/*
 * Answers HEAD and GET with every supplier and the types those suppliers use, as one JSON document
 * for an updatable user. The Last-Modified date combines the suppliers' last change with the
 * user's, and a request dated at or after it gets 304 unless caching is disabled. Types are
 * collected into a set while the suppliers are written, so each type appears once. The keys differ
 * from SupplierContactData: "supplier" and "supplierType", with remarks added to each supplier.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierType;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Route JSON API: /api/supplier/
 *
 */
public final class SupplierData extends AbstractResource implements IAddressableService {

	public static final String ROUTE_URI = "/api/supplier/";
	public static final String ROUTE_ID = "supplierData";

	/**
	 * Route Supplier Data.
	 *
	 */
	public SupplierData(final WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(final IHttpServiceCall call) throws IOException {
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET)) {
			return;
		}

		// A null user ends the call here with nothing more written by this method.
		final IUpdatableUser user = this.requireUpdatableUser(call);
		if (user == null) {
			return;
		}

		final WebActivator activator = this.getActivator();
		final ISupplierService supplierService = activator.getSupplierService();

		/* If-Modified-Since/Last-Modified. */
		final long lastModified = activator.getLastModified(call, supplierService.getSuppliersLastModified(), user.getLastModified());
		call.setLastModified(lastModified);

		mustRevalidate(call, 0);
		final long ifModifiedSince = call.getIfModifiedSince();
		if (!cacheDisabled(call)) {
			// Equal dates count as unchanged, so a client holding exactly lastModified gets a
			// bodiless 304.
			if (ifModifiedSince >= lastModified) {
				call.setHttpStatusCode(304);
				call.close();
				return;
			}
		}

		// HEAD gets the caching headers and the JSON content type but no body.
		if (call.isHead()) {
			setJsonContentType(call);
			call.close();
			return;
		}

		Locale locale = user.getLocale();
		if (locale == null) {
			locale = negotiateLocale(call, Locale.FRENCH);
		}

		final List<ISupplier> suppliers = supplierService.listSuppliers(null);
		final Set<ISupplierType> supplierTypes = new THashSet<>();

		try (final JsonGenerator json = this.createJsonGenerator(call)) {
			json.writeStartObject();

			json.writeObjectFieldStart("supplier");
			for (final ISupplier supplier : suppliers) {
				final int supplierId = supplier.getId();

				final ISupplierType supplierType = supplier.getType();
				if (supplierType != null) {
					supplierTypes.add(supplierType);
				}

				// Each supplier is keyed by its decimal id, e.g. supplier 12 is written under
				// "12", so a client can look it up without scanning.
				json.writeObjectFieldStart(Integer.toString(supplierId, 10));
				json.writeNumberField("id", supplierId);
				JsonIO.writeOptionalId(json, "type", supplierType);

				JsonIO.writeOptionalBoolean(json, "archived", supplier::isArchived);
				json.writeStringField("name", supplier.getName());
				json.writeStringField("remarks", supplier.getRemarks());

				json.writeEndObject();
			}
			json.writeEndObject();

			json.writeObjectFieldStart("supplierType");
			// Only types used by at least one listed supplier appear here, because the set is
			// filled in the loop above.
			for (final ISupplierType supplierType : supplierTypes) {
				json.writeObjectFieldStart(Integer.toString(supplierType.getId(), 10));
				JsonIO.writeOptionalId(json, "id", supplierType);
				json.writeStringField("name", supplierType.getName());
				JsonIO.writeOptionalBoolean(json, "estateAgent", supplierType::isEstateAgent);
				JsonIO.writeOptionalBoolean(json, "archived", supplierType::isArchived);
				json.writeEndObject();
			}
			json.writeEndObject();

			json.writeEndObject();
		}
	}

}
