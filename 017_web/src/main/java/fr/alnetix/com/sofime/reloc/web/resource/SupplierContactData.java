/*
 * Serves supplier contacts as JSON and creates or updates a contact from a PUT body. serviceCall
 * takes an optional numeric id from the path and requires a staff user. A PUT then goes to update;
 * HEAD and GET pass a Last-Modified check and answer 304 when the client copy is current. A GET
 * writes every supplier and its type through addSuppliers, followed by either one contact or, for
 * id 0, all contacts, each written by writeFields. writeFields and addSuppliers have package
 * visibility, so other routes in the package can produce the same JSON.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierContact;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierType;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.set.hash.THashSet;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Route JSON API: /api/supplier/contact/
 *
 */
public final class SupplierContactData extends AbstractResource implements IAddressableService {

	public static final String ROUTE_URI = "/api/supplier/contact/";
	public static final String ROUTE_ID = "supplierContact";

	/**
	 * The id is optional, so "/api/supplier/contact/" also matches, and one to nine digits always
	 * fit an int.
	 */
	private static final Pattern ROUTE_PATTERN = Pattern.compile("^/api/supplier/contact/(?<id>[0-9]{1,9})?$");

	/**
	 * Route Supplier Contact Data.
	 *
	 */
	public SupplierContactData(final WebActivator activator) {
		super(activator, ROUTE_URI);
	}

	@Override
	public void serviceCall(final IHttpServiceCall call) throws IOException {
		if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET, IHttpServiceCall.HTTP_METHOD_PUT)) {
			return;
		}

		int supplierContactId = -1;
		final Matcher m = ROUTE_PATTERN.matcher(call.getContextAddress());
		if (m.matches()) {
			supplierContactId = toSafeUInt32(m.group("id"));
		} else {
			call.sendError(404);
			return;
		}

		final IStaffUser user = this.requireStaffUser(call);
		if (user == null) {
			return;
		}

		final WebActivator activator = this.getActivator();
		final ISupplierService supplierService = activator.getSupplierService();

		final Logger log = this.getLogger();

		// PUT branches off before the caching headers are set, so an update is never answered with
		// 304.
		if (call.isPut()) {
			update(call, user, supplierContactId);
			return;
		}

		/* If-Modified-Since/Last-Modified. */
		final long lastModified = activator.getLastModified(call, supplierService.getSuppliersLastModified(), user.getLastModified());
		call.setLastModified(lastModified);

		mustRevalidate(call, 0);
		final long ifModifiedSince = call.getIfModifiedSince();
		if (!cacheDisabled(call)) {
			// A client copy dated at or after lastModified gets a bodiless 304, unless the request
			// disables caching.
			if (ifModifiedSince >= lastModified) {
				call.setHttpStatusCode(304);
				call.close();
				return;
			}
		}

		if (call.isHead()) {
			setJsonContentType(call);
			call.close();
			return;
		}

		List<ISupplierContact> supplierContacts = null;
		ISupplierContact supplierContact = null;
		try {
			// An id of 0 lists every contact; any other id fetches that single contact, and a null
			// result simply omits the "supplierContact" field.
			if (supplierContactId == 0) {
				supplierContacts = supplierService.listSuppliersContacts(null);
			} else {
				supplierContact = supplierService.getSupplierContact(supplierContactId);
			}
		} catch (RuntimeException e) {
			log.error("Failed to fetch suppliers: {}/{}", user.getPrincipal(), supplierContactId, e);
			call.sendError(500);
			return;
		}

		// This list is read outside the try block above, so a failure here is not turned into a
		// 500 by this method.
		final List<ISupplier> suppliers = supplierService.listSuppliers(null);
		// addSuppliers fills this set while writing the suppliers, so a type shared by several
		// suppliers is written once in "supplierTypes".
		final Set<ISupplierType> supplierTypes = new THashSet<>();

		try (final JsonGenerator json = this.createJsonGenerator(call)) {
			json.writeStartObject();

			addSuppliers(json, suppliers, supplierTypes);

			if (supplierContact != null) {
				json.writeObjectFieldStart("supplierContact");
				writeFields(json, supplierContact);
				json.writeEndObject();
			}

			if (supplierContacts != null) {
				addSupplierContacts(json, supplierContacts);
			}

			json.writeEndObject();
		}
	}

	/**
	 * Parses the whole body first and answers 400 if any field is missing or unreadable, then
	 * writes through the supplier service. A contact id other than 0 updates that contact and
	 * answers 205 with no body; 0 creates a contact and returns it as JSON.
	 */
	private void update(final IHttpServiceCall call, final IStaffUser user, int supplierContactId) throws IOException {
		final JsonNode rq = this.createJsonObjectModel(call);

		ISupplier supplier;
		String email;
		final String name;
		String tel;
		final String remarks;
		final int flagElementary;
		final int flagMiddleSchool;
		final int flagHighSchool;
		final int flagBilingualProgram;
		final int flagIntlCourse;
		final int flagKindergarden;
		final int flagIntlLevelA;
		final int flagIbDiploma;
		final int flagMailing;

		final WebActivator activator = this.getActivator();
		final IExpatriateService expatService = activator.getExpatriateService();
		final ISupplierService supplierService = activator.getSupplierService();

		try {
			// A missing name makes requireNonNull throw, which the catch below turns into 400; the
			// name is stored trimmed.
			name = Objects.requireNonNull(JsonIO.readText(rq, "name"), "name").trim();
			remarks = JsonIO.readText(rq, "remarks");

			email = JsonIO.readText(rq, "email");
			// An address the expatriate service rejects is stored as null rather than refused.
			if (!expatService.isAcceptableMail(email)) {
				email = null;
			}

			tel = JsonIO.readText(rq, "tel");
			if (tel != null && !tel.isEmpty()) {
				// Keeps only digits, dots, plus signs, parentheses and spaces, e.g. "01-23/45"
				// becomes "012345"; a value reduced to nothing becomes null on the next check.
				tel = tel.replaceAll("[^0-9.+() ]", "");
			}
			if (tel != null && tel.isEmpty()) {
				tel = null;
			}

			flagElementary = JsonIO.readInt(rq, "flagElementary");
			flagMiddleSchool = JsonIO.readInt(rq, "flagMiddleSchool");
			flagHighSchool = JsonIO.readInt(rq, "flagHighSchool");
			flagBilingualProgram = JsonIO.readInt(rq, "flagBilingualProgram");
			flagIntlCourse = JsonIO.readInt(rq, "flagIntlCourse");
			flagKindergarden = JsonIO.readInt(rq, "flagKindergarden");
			flagIntlLevelA = JsonIO.readInt(rq, "flagIntlLevelA");
			flagIbDiploma = JsonIO.readInt(rq, "flagIbDiploma");
			flagMailing = JsonIO.readInt(rq, "flagMailing");
			{
				// A supplier id of 0 creates a new supplier from supplierName and supplierType.
				// The creation runs after every other field has been parsed, so a field that
				// fails to parse leaves no new supplier behind.
				final int supplierId = JsonIO.readId(rq, "supplier");
				if (supplierId != 0) {
					supplier = supplierService.getSupplier(supplierId);
				} else {
					final String supplierName = Objects.requireNonNull(JsonIO.readText(rq, "supplierName"), "name").trim();
					final int supplierType = JsonIO.readId(rq, "supplierType");
					supplier = supplierService.addSupplier(user, supplierName, supplierType);
				}
			}
		} catch (final Exception e) {
			call.sendError(400);
			return;
		}

		final Logger log = this.getLogger();
		try {

			if (supplierContactId != 0) {
				supplierService.updateSupplierContact(user, supplierContactId, supplier, name, remarks, email, tel, flagElementary, flagMiddleSchool, flagHighSchool,
						flagBilingualProgram, flagIntlCourse, flagKindergarden, flagIntlLevelA, flagIbDiploma, flagMailing);

				// 205 tells the client to reset its view; no body is sent for an update.
				call.setHttpStatusCode(205);
				call.noCache();
				call.close();
			} else {
				final ISupplierContact supplierContact = supplierService.createSupplierContact(user, supplier, name, remarks, email, tel, flagElementary, flagMiddleSchool,
						flagHighSchool, flagBilingualProgram, flagIntlCourse, flagKindergarden, flagIntlLevelA, flagIbDiploma, flagMailing);

				try (final JsonGenerator json = this.createJsonGenerator(call)) {
					json.writeStartObject();
					// If creation returns null, the response is an empty JSON object.
					if (supplierContact != null) {
						json.writeObjectFieldStart("supplierContact");
						writeFields(json, supplierContact);
						json.writeEndObject();
					}
				}
			}
		} catch (ItemStoreException | RuntimeException e) {
			log.error("[{}] Failed to update expat account.", user.getPrincipal(), e);
			call.sendError(500);
		}
	}

	private void addSupplierContacts(final JsonGenerator json, final List<ISupplierContact> supplierContacts) throws IOException {
		json.writeArrayFieldStart("supplierContacts");
		for (final ISupplierContact supplierContact : supplierContacts) {
			json.writeStartObject();
			writeFields(json, supplierContact);
			json.writeEndObject();
		}
		json.writeEndArray();
	}

	/* default */static void writeFields(JsonGenerator json, final ISupplierContact supplier) throws IOException {
		// The supplier is written with writeObjectField, so the generator's codec decides its JSON
		// form; every flag is written as a boolean object under "flags".
		json.writeNumberField("id", supplier.getId());
		JsonIO.writeOptionalText(json, "name", supplier.getName());
		JsonIO.writeOptionalText(json, "tel", supplier.getTel());
		JsonIO.writeOptionalText(json, "email", supplier.getEmail());
		JsonIO.writeOptionalText(json, "remarks", supplier.getRemarks());
		json.writeObjectField("supplier", supplier.getSupplier());

		json.writeObjectFieldStart("flags");
		json.writeBooleanField("flagElementary", supplier.flagElementary());
		json.writeBooleanField("flagMiddleSchool", supplier.flagMiddleSchool());
		json.writeBooleanField("flagHighSchool", supplier.flagHighSchool());
		json.writeBooleanField("flagBilingualProgram", supplier.flagBilingualProgram());
		json.writeBooleanField("flagIntlCourse", supplier.flagIntlCourse());
		json.writeBooleanField("flagKindergarden", supplier.flagKindergarden());
		json.writeBooleanField("flagIntlLevelA", supplier.flagIntlLevelA());
		json.writeBooleanField("flagIbDiploma", supplier.flagIbDiploma());
		json.writeBooleanField("flagMailing", supplier.flagMailing());
		json.writeEndObject();
	}

	/* default */static void addSuppliers(JsonGenerator json, final Collection<ISupplier> suppliers, final Set<ISupplierType> supplierTypes) throws IOException {
		json.writeObjectFieldStart("suppliers");
		for (final ISupplier supplier : suppliers) {
			json.writeObjectFieldStart(Integer.toString(supplier.getId(), 10));
			json.writeNumberField("id", supplier.getId());
			json.writeStringField("name", supplier.getName());
			final ISupplierType supplierType = supplier.getType();
			if (null != supplierType) {
				supplierTypes.add(supplierType);
				json.writeNumberField("type", supplierType.getId());
			}
			JsonIO.writeOptionalBoolean(json, "archived", supplier.isArchived());
			json.writeEndObject();
		}
		json.writeEndObject();

		json.writeObjectFieldStart("supplierTypes");
		for (final ISupplierType supplierType : supplierTypes) {
			json.writeObjectFieldStart(Integer.toString(supplierType.getId(), 10));
			json.writeNumberField("id", supplierType.getId());
			json.writeStringField("name", supplierType.getName());
			JsonIO.writeOptionalBoolean(json, "estateAgent", supplierType.isEstateAgent());
			JsonIO.writeOptionalBoolean(json, "archived", supplierType.isArchived());
			json.writeEndObject();
		}
		json.writeEndObject();
	}

}
