/*
 * Serves a read-only JSON snapshot of reference lists to a signed-in user who makes a GET or HEAD
 * request on the collection address. These lists include family relations, genders, service
 * categories, services, tasks, reasons, countries, call codes and several statuses. serviceCall
 * checks the method and address, requires an updatable user, and combines the services'
 * last-modified stamps with the user's own stamp so that it can answer 304 when the client's copy
 * is current. Otherwise it writes one top-level object in which each field maps decimal record ids
 * to record objects. writeRecord emits the fields shared through marker interfaces, then a
 * per-type FieldWriter lambda adds that type's own fields inside the same object.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.expatriate.IAgencyPayer;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyRelation;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IImmigrationStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.ILeaseType;
import fr.alnetix.com.sofime.reloc.api.expatriate.IPaperlessStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationReason;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationServiceCategory;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationTask;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentMode;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentTerminationSender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.api.location.ILocationService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;
import fr.alnetix.viewshell.api.locale.ILocaleService;
import fr.alnetix.viewshell.api.locale.ILocalized;
import fr.alnetix.viewshell.api.locale.ITranslated;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Registered under ROUTE_URI through the superclass constructor; all the work happens in
 * serviceCall.
 */
public final class MasterData extends AbstractResource
  implements IAddressableService {
  public static final String ROUTE_URI = "/api/md/";
  public static final String ROUTE_ID = "masterData";

  public MasterData(final WebActivator activator) {
    super(activator, ROUTE_URI);
  }

  @Override
  public void serviceCall(final IHttpServiceCall call) throws IOException {
    // When allowMethods rejects the request method it returns false, and this method writes
    // nothing further.
    if (!call.allowMethods(IHttpServiceCall.HTTP_METHOD_HEAD, IHttpServiceCall.HTTP_METHOD_GET))
      return;

    final IAddress address = call.getAddress();
    // Only the collection address itself is served; any sub-address under the route gets a 404.
    if (!address.isCollection()) {
      call.sendError(HttpURLConnection.HTTP_NOT_FOUND);
      return;
    }

    // A null user ends the call here; requireUpdatableUser is left to produce any response for
    // that case.
    final IUpdatableUser user = requireUpdatableUser(call);
    if (user == null)
      return;

    final WebActivator activator = getActivator();
    final IExpatriateService expatService = activator.getExpatriateService();
    final ILocationService locationService = activator.getLocationService();
    final ILocaleService ls = activator.getLocaleService();

    // Paperless and immigration statuses are fetched before the cache check and written last, as
    // plain id/label objects rather than through writeRecord.
    final List<IPaperlessStatus> paperlessStatuses = expatService.listPaperLessStatus();
    final List<IImmigrationStatus> immigrationStatuses = expatService.listImmigrationStatus();

    // The user's own stamp is part of the combined value because the user is the locale source for
    // every localized text below, so a change to the user also invalidates cached output.
    final long lastModified = activator.getLastModified(call,
        expatService.getFamilyRelationsLastModified(), expatService.getGendersLastModified(),
        expatService.getServiceCategoriesLastModified(), expatService.getServicesLastModified(),
        expatService.getTasksLastModified(), expatService.getReasonsLastModified(),
        expatService.getRentTerminationSendersLastModified(), expatService.getAgencyPayersLastModified(),
        expatService.getLeaseTypesLastModified(), expatService.getVisitTypesLastModified(),
        locationService.getCountriesLastModified(), locationService.getCallCodesLastModified(),
        user.getLastModified());

    call.setLastModified(lastModified);

    // check for cached response, don't send any payload in this case
    final long ifModifiedSince = call.getIfModifiedSince();
    // If the client's If-Modified-Since is at or after lastModified, the reply is 304 with no
    // body. For example, a stored stamp of 1000 against a computed 900 gives 304, while 800 sends
    // the full payload. cacheDisabled(call) forces the full payload either way.
    if (!cacheDisabled(call) && ifModifiedSince >= lastModified) {
      call.setHttpStatusCode(HttpURLConnection.HTTP_NOT_MODIFIED);
      call.close();
      return;
    }

    // HEAD gets the Last-Modified header and the JSON content type but no body, so clients can
    // probe freshness cheaply.
    if (call.isHead()) {
      setJsonContentType(call);
      call.close();
      return;
    }

    // try-with-resources closes the generator when the object is complete or when a write throws.
    try (final JsonGenerator json = createJsonGenerator(call)) {
      json.writeStartObject();

      json.writeObjectFieldStart("familyRelation");
      for (final IFamilyRelation it : expatService.listFamilyRelations())
        writeRecord(ls, user, json, it);
      json.writeEndObject();

      json.writeObjectFieldStart("gender");
      for (final IGender it : expatService.listGenders())
        writeRecord(ls, user, json, it);
      json.writeEndObject();

      json.writeObjectFieldStart("serviceCategory");
      for (final IRelocationServiceCategory it : expatService.listServiceCategories(null))
        writeRecord(ls, user, json, it);
      json.writeEndObject();

      json.writeObjectFieldStart("service");
      for (final IRelocationService it : expatService.listServices(null))
        writeRecord(ls, user, json, it, (gen, item) -> {
          JsonIO.writeOptionalBoolean(gen, "homeSearch", item.isHomeSearch());
          JsonIO.writeOptionalBoolean(gen, "tempHomeSearch", item.isTempHomeSearch());
          JsonIO.writeOptionalBoolean(gen, "departureHelp", item.isDepartureHelp());
          JsonIO.writeOptionalBoolean(gen, "intlSchool", item.isIntlSchool());
          JsonIO.writeOptionalBoolean(gen, "mobilipass", item.isMobilipass());
          JsonIO.writeOptionalBoolean(gen, "internal", item.isInternal());
          JsonIO.writeOptionalBoolean(gen, "showPrestation", item.showPrestation());
          JsonIO.writeOptionalBoolean(gen, "requiresTelCall", item.requiresTelCall());
          JsonIO.writeOptionalBoolean(gen, "isFreeTask", item.isFreeTask());
          JsonIO.writeOptionalBoolean(gen, "isShownInMyRelocations", item.isShownInMyRelocations());

          JsonIO.writeOptionalText(gen, "serviceCode", item.getServiceCode());
          // getRefImmigrationStatus returns a boxed number that is unboxed here before it is
          // written as an id.
          JsonIO.writeOptionalId(gen, "refImmigrationStatus", item.getRefImmigrationStatus().intValue());
          JsonIO.writeOptionalId(gen, "category", item.getCategory());

          // The description and HR description are translated only when present, so a missing text
          // is never passed to getText.
          final ITranslated description = item.getDescription();
          if (description != null)
            JsonIO.writeOptionalText(gen, "localeDesc", ls.getText(user, description));
          final ITranslated descriptionHr = item.getDescriptionHr();
          if (descriptionHr != null)
            JsonIO.writeOptionalText(gen, "localeDescHr", ls.getText(user, descriptionHr));
        });
      json.writeEndObject();

      json.writeObjectFieldStart("task");
      for (final IRelocationTask it : expatService.listTasks(null))
        writeRecord(ls, user, json, it, (gen, item) -> {
          // taskOrder and freeOffset go through writeNumberField, so they are present on every
          // task, unlike the optional fields after them.
          gen.writeNumberField("taskOrder", item.getTaskOrder());
          gen.writeNumberField("freeOffset", item.getFreeOffset());
          JsonIO.writeOptionalBoolean(gen, "freeTask", item.isFreeTask());
          JsonIO.writeOptionalId(gen, "service", item.getServiceId());
          JsonIO.writeOptionalId(gen, "staff", item.getStaffId());
        });
      json.writeEndObject();

      json.writeObjectFieldStart("reason");
      for (final IRelocationReason it : expatService.listReasons(null))
        writeRecord(ls, user, json, it);
      json.writeEndObject();

      json.writeObjectFieldStart("country");
      for (final ICountry it : locationService.listCountries())
        writeRecord(ls, user, json, it);
      json.writeEndObject();

      json.writeObjectFieldStart("callCode");
      for (final ICallCode it : locationService.listCallCodes())
        writeRecord(ls, user, json, it, (gen, item) -> {
          // Each call code points to its country by id, which the client can look up among the
          // keys of the "country" object written just above.
          gen.writeNumberField("country", item.getCountry().getId());
          gen.writeStringField("callPrefix", item.getCallPrefix());
        });
      json.writeEndObject();

      json.writeObjectFieldStart("rentMode");
      for (final IRentMode it : expatService.listRentModes(null))
        writeRecord(ls, user, json, it, (gen, item) -> {
          // The technical label is exposed to clients under the key "code".
          JsonIO.writeOptionalText(gen, "code", item.getTechnicalLabel());
        });
      json.writeEndObject();

      json.writeObjectFieldStart("rentTerminationSender");
      for (final IRentTerminationSender it : expatService.listRentTerminationSenders(null))
        writeRecord(ls, user, json, it);
      json.writeEndObject();

      json.writeObjectFieldStart("leaseType");
      for (final ILeaseType it : expatService.listLeaseTypes(null))
        writeRecord(ls, user, json, it, (gen, item) -> {
          JsonIO.writeOptionalBoolean(gen, "indicateBudget", item.isIndicateBudget());
          JsonIO.writeOptionalBoolean(gen, "indicateCompanyBudget", item.isIndicateCompanyBudget());
          JsonIO.writeOptionalBoolean(gen, "indicateGrant", item.isIndicateGrant());
        });
      json.writeEndObject();

      json.writeObjectFieldStart("agencyPayer");
      for (final IAgencyPayer it : expatService.listAgencyPayers(null))
        writeRecord(ls, user, json, it);
      json.writeEndObject();

      json.writeObjectFieldStart("relocationStatus");
      for (final IRelocationStatus it : expatService.listRelocationStatus(null))
        writeRecord(ls, user, json, it, (gen, item) -> {
          // These four flags use writeBooleanField directly, so every status carries all of them,
          // whether true or false.
          gen.writeBooleanField("isStartingStatus", item.isStartingStatus());
          gen.writeBooleanField("isComebackStatus", item.isComebackStatus());
          gen.writeBooleanField("isAbandonedStatus", item.isAbandonedStatus());
          gen.writeBooleanField("isFinishedStatus", item.isFinishedStatus());
        });
      json.writeEndObject();

      json.writeObjectFieldStart("visitType");
      for (final IVisitType it : expatService.listVisitTypes(null))
        writeRecord(ls, user, json, it, (gen, item) -> {
          JsonIO.writeOptionalBoolean(gen, "overridingVisitDate", item.isOverridingVisitDate());
          JsonIO.writeOptionalBoolean(gen, "usingPlaces", item.isUsingPlaces());
          // The loop variable it is the same object as item here, because writeRecord passes the
          // record it was given to the field writer.
          JsonIO.writeOptionalText(gen, "localeDesc", ls.getText(user, it));
        });
      json.writeEndObject();

      json.writeObjectFieldStart("paperlessStatuses");
      for (final IPaperlessStatus it : paperlessStatuses) {
        // Keys are decimal ids, as in writeRecord, but these entries carry only id and label, with
        // no archived, localeName or displayOrder fields.
        json.writeObjectFieldStart(Integer.toString(it.getId(), 10));
        json.writeNumberField("id", it.getId());
        json.writeStringField("label", it.getName());
        json.writeEndObject();
      }
      json.writeEndObject();

      json.writeObjectFieldStart("immigrationStatuses");
      for (final IImmigrationStatus it : immigrationStatuses) {
        json.writeObjectFieldStart(Integer.toString(it.getId(), 10));
        json.writeNumberField("id", it.getId());
        json.writeStringField("label", it.getName());
        json.writeEndObject();
      }
      json.writeEndObject();

      json.writeEndObject();
    }
  }

  /**
   * Shorthand for a record that has no type-specific fields; it passes a null field writer.
   */
  private static <R extends IUpdatable> void writeRecord(final ILocaleService ls,
      final ILocalized localized, final JsonGenerator json, final R record) throws IOException {
    writeRecord(ls, localized, json, record, null);
  }

  /**
   * Opens an object keyed by the record's decimal id, so id 12 becomes "12": {"id":12, ...} inside
   * the current list object. The archived, name, localeName and displayOrder fields are added only
   * when the record implements the matching interface. The field writer runs last, before the
   * object is closed, so its fields sit beside the common ones. Nothing here checks for duplicate
   * ids, so two records with the same id would write the same key twice.
   */
  private static <R extends IUpdatable> void writeRecord(final ILocaleService ls,
      final ILocalized localized, final JsonGenerator json, final R record,
      final FieldWriter<JsonGenerator, R> fieldWriter) throws IOException {
    json.writeObjectFieldStart(Integer.toString(record.getId(), 10));
    json.writeNumberField("id", record.getId());

    if (record instanceof IArchivable)
      JsonIO.writeOptionalBoolean(json, "archived", ((IArchivable) record).isArchived());

    if (record instanceof INamed)
      json.writeStringField("name", ((INamed) record).getName());
    if (record instanceof ITranslated) {
      JsonIO.writeOptionalText(json, "localeName", ls.getText(localized, (ITranslated) record));
    }
    if (record instanceof IDisplayOrdered)
      json.writeNumberField("displayOrder", ((IDisplayOrdered) record).getDisplayOrder());

    if (fieldWriter != null)
      fieldWriter.write(json, record);

    json.writeEndObject();
  }

  /**
   * A custom functional interface is needed because the lambdas call JsonGenerator methods that
   * throw IOException, which java.util.function.BiConsumer cannot declare.
   */
  @FunctionalInterface
  public interface FieldWriter<T, U> {
    public void write(final T t, final U u) throws IOException;
  }
}
