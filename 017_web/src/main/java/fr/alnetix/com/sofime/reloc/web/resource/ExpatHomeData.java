/*
 * Serves the expatriate dashboard as a single JSON document for GET and HEAD requests. Every value
 * the response needs is fetched from the expatriate, document and survey services first, so a
 * failed fetch can still end in a 500 before any JSON has been written. The response is then
 * streamed in this order: indicator counters, planned visits, the visit types those visits use,
 * validated services, and then lookup objects for services, suppliers and contacts keyed by id.
 * The earlier sections refer to those lookups only by id. The sets that feed the lookups are
 * filled while the earlier sections are written, so the lookups have to come last.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentSummary;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitSummary;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IValidatedService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierType;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.THashSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public final class ExpatHomeData
    extends AbstractResource
    implements IAddressableService {

    public static final String ROUTE_URI = "/api/expat/home";
    public static final String ROUTE_ID = "expatHome";

    public ExpatHomeData(final WebActivator activator) {
        super(activator, ROUTE_URI);
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        if (!call.allowMethods(
            IHttpServiceCall.HTTP_METHOD_HEAD,
            IHttpServiceCall.HTTP_METHOD_GET)) {
            return;
        }

        // The ticket is read before the null check but is used only after the check has passed; a
        // null user ends the call here with nothing else written.
        final IExpatUser user = requireExpatUser(call);
        final ITicket ticket = this.getAuthenticatedTicket(call);
        if (user == null) {
            return;
        }

        // The no-cache marking comes before the HEAD branch, so HEAD and GET responses both carry
        // it. HEAD returns only the JSON content type and skips every service fetch.
        call.noCache();
        if (call.isHead()) {
            this.setJsonContentType(call);
            call.close();
            return;
        }

        final Logger log = this.getLogger();
        final WebActivator activator = this.getActivator();
        final IExpatriateService expatService = activator.getExpatriateService();
        final IExpatDocumentService expatDocumentService = activator.getExpatDocumentService();
        final ISurveyService surveyService = activator.getSurveyService();
        final ILocaleService ls = activator.getLocaleService();

        final IStaffUser welcomer;
        final List<IExpatriateVisitSummary> plannedVisitSummaries;
        final List<IExpatDocumentSummary> requiredDocuments;
        final List<IValidatedService> validatedServices;
        final String communication;
        final int activeSurveyCount;
        final int uncheckedAppointmentCount;
        final int uncheckedVisitCount;
        final int uncheckedDocumentCount;
        final boolean ctaCalendlyAppointmentRequired;
        // All ten results are gathered here before the generator is opened, so a failure can still
        // become a clean 500 status. Catching RuntimeException as well turns unexpected service
        // errors into the same 500 instead of letting them propagate.
        try {
            welcomer = expatService.getWelcomer(user);
            plannedVisitSummaries = expatService.getPlannedVisitSummaries(user);
            requiredDocuments = expatDocumentService.getRequiredDocuments(user, ticket);
            validatedServices = expatService.getValidatedServices(user);
            communication = expatService.getExpatCommunication(user);
            activeSurveyCount = surveyService.getActiveSurveyCount(user);
            uncheckedAppointmentCount = expatService.getUncheckedAppointmentCount(user);
            uncheckedVisitCount = expatService.getUncheckedVisitCount(user);
            uncheckedDocumentCount = expatDocumentService.getUncheckedDocumentCount(user);
            ctaCalendlyAppointmentRequired = expatService.isCallToActionCalendlyRequired(user);
        } catch (FetchException | RuntimeException e) {
            // The exception is the final argument after the single placeholder, so SLF4J logs it
            // with its stack trace.
            log.error("Failed to fetch expat dashboard data: {}", user.getPrincipal(), e);
            call.sendError(500);
            return;
        }

        try (final JsonGenerator json = this.createJsonGenerator(call)) {
            json.writeStartObject();
            // Each indicator carries an info and a warn count. Only documents has a non-zero warn,
            // which is the number of required documents; for example, 3 unchecked and 2 required
            // documents give {"info":3,"warn":2}.
            json.writeObjectFieldStart("indicator");
            json.writeObjectFieldStart("relocation");
            json.writeNumberField("info", activeSurveyCount);
            json.writeNumberField("warn", 0);
            json.writeEndObject();
            json.writeObjectFieldStart("appointments");
            json.writeNumberField("info", uncheckedAppointmentCount);
            json.writeNumberField("warn", 0);
            json.writeEndObject();
            json.writeObjectFieldStart("visits");
            json.writeNumberField("info", uncheckedVisitCount);
            json.writeNumberField("warn", 0);
            json.writeEndObject();
            json.writeObjectFieldStart("documents");
            json.writeNumberField("info", uncheckedDocumentCount);
            json.writeNumberField("warn", requiredDocuments.size());
            json.writeEndObject();
            json.writeEndObject();

            // Collects the ids of visit types that the planned visits actually use, so that only
            // those types are listed afterwards. Visits with no type add nothing, and repeated ids
            // collapse in the set.
            final TIntSet visitTypeIds = new TIntHashSet();
            json.writeArrayFieldStart("plannedVisits");
            for (final IExpatriateVisitSummary it : plannedVisitSummaries) {
                if (it.getVisitType() != null) {
                    visitTypeIds.add(it.getVisitType().getId());
                }
                json.writeStartObject();
                json.writeNumberField("id", it.getId());
                JsonIO.writeLocalDate(json, "date", it.getVisitDate());
                JsonIO.writeLocalTime(json, "time", it.getVisitTime());
                // The visit type written here is described in full in the visitTypes object that
                // follows this array.
                JsonIO.writeOptionalId(json, "type", it.getVisitType());
                JsonIO.writeOptionalText(json, "subject", it.getSubject());
                JsonIO.writeOptionalText(json, "remarks", it.getRemarks());
                final IMapPoint location = it.getLocation();
                // The location object is written only when the visit has one; otherwise the key is
                // absent.
                if (location != null) {
                    json.writeObjectFieldStart("location");
                    ActiveExpatVisitData.writeMapPoint(json, location);
                    json.writeEndObject();
                }
                json.writeEndObject();
            }
            json.writeEndArray();

            // The filter depends on visitTypeIds being complete, which is why the planned-visits
            // loop must run first. For example, visits of types 4, 4 and 7 produce a filter that
            // accepts 4 and 7, which gives the keys "4" and "7" below.
            final List<IVisitType> visitTypes = expatService.listVisitTypes(
                visitType -> visitTypeIds.contains(visitType.getId()));
            json.writeObjectFieldStart("visitTypes");
            for (final IVisitType it : visitTypes) {
                // JSON object keys must be strings, so each entry is keyed by its id in decimal
                // and repeats the id as a number inside.
                json.writeObjectFieldStart(Integer.toString(it.getId(), 10));
                json.writeNumberField("id", it.getId());
                json.writeStringField("name", it.getName());
                // localeName is the text the locale service returns for this visit type and this
                // user, while name is written exactly as stored.
                json.writeStringField("localeName", ls.getText(user, it));
                JsonIO.writeOptionalBoolean(json, "archived", it.isArchived());
                json.writeEndObject();
            }
            json.writeEndObject();

            //  Collect all contacts from services...
            final Set<IStaffUser> contacts = new THashSet<>();
            final Set<ISupplier> suppliers = new THashSet<>();
            final Set<ISupplierType> supplierTypes = new THashSet<>();
            final Set<IRelocationService> services = new THashSet<>();

            // Each validated service is written with ids only for its contact, relocation service
            // and supplier, and any part that is null is left out. Every non-null part is also
            // added to a set, so shared contacts, services or suppliers are described once in the
            // lookups below, deduplicated by their equals and hashCode.
            json.writeArrayFieldStart("validatedServices");
            for (final IValidatedService it: validatedServices) {
                json.writeStartObject();
                json.writeNumberField("id", it.getId());

                final IStaffUser contact = it.getContact();
                if (null != contact) {
                    contacts.add(contact);
                    json.writeNumberField("contact", contact.getId());
                }

                final IRelocationService service = it.getRelocationService();
                if (null != service) {
                    services.add(service);
                    json.writeNumberField("service", service.getId());
                }

                final ISupplier supplier = it.getSupplier();
                if (null != supplier) {
                    suppliers.add(supplier);
                    json.writeNumberField("supplier", supplier.getId());
                }
                json.writeEndObject();
            }
            json.writeEndArray();

            //  Add service...
            json.writeObjectFieldStart("services");
            // The hash set decides the iteration order, not the order of the validated services;
            // this does not matter because the output is an object keyed by id.
            for (final IRelocationService service: services) {
                json.writeObjectFieldStart(Integer.toString(service.getId(), 10));
                json.writeNumberField("id", service.getId());
                json.writeStringField("name", service.getName());
                JsonIO.writeOptionalBoolean(json, "internal", service.isInternal());
                JsonIO.writeOptionalBoolean(json, "archived", service.isArchived());
                JsonIO.writeOptionalText(json, "localDesc", ls.getText(user, service));
                JsonIO.writeOptionalText(json, "serviceCode", service.getServiceCode());
                json.writeEndObject();
            }
            json.writeEndObject();

            //  add supplier data
            SupplierContactData.addSuppliers(json, suppliers, supplierTypes);

            // The welcomer is added to contacts after the validated services, so it is described
            // in the contacts object even when it is not the contact of any service; at top level
            // it appears only as an id.
            if (welcomer != null) {
                json.writeNumberField("welcomer", welcomer.getId());
                contacts.add(welcomer);
            }

            //  Add all contacts
            json.writeObjectFieldStart("contacts");
            // Each contact is described once. archived is the inverse of isActive, so a contact
            // that is not active is reported as archived.
            for (final IStaffUser contact: contacts) {
                json.writeObjectFieldStart(Integer.toString(contact.getId(), 10));
                json.writeNumberField("id", contact.getId());
                json.writeStringField("cn", contact.getCommonName());
                json.writeStringField("sn", contact.getSurName());
                json.writeStringField("gn", contact.getGivenName());
                JsonIO.writeOptionalText(json, "tel", contact.getTel());
                JsonIO.writeOptionalText(json, "mail", contact.getMail());
                JsonIO.writeOptionalBoolean(json, "archived", !contact.isActive());
                JsonIO.writeOptionalText(json, "urlCallAgenda", contact.getUrlCallAgenda());

                // Lists the ids of the validated services whose contact equals this one, checking
                // every service for every contact. A welcomer who is not the contact of any
                // service gets an empty array.
                json.writeArrayFieldStart("services");
                for (final IValidatedService it: validatedServices) {
                    if (contact.equals(it.getContact())) {
                        json.writeNumber(it.getId());
                    }
                }
                json.writeEndArray();
                json.writeEndObject();
            }
            json.writeEndObject();
            // communication is written with writeOptionalText, like the other optional text
            // fields.
            JsonIO.writeOptionalText(json, "communication", communication);

            json.writeObjectFieldStart("callToAction");
            json.writeBooleanField("calendlyAppointmentRequired", ctaCalendlyAppointmentRequired);
            json.writeEndObject();

            // Closes the root object; the try-with-resources block then closes the generator.
            json.writeEndObject();
        }
    }
}
