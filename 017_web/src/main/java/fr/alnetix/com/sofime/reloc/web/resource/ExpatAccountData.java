/*
 * Serves the signed-in expatriate's own account at a collection address. HEAD and GET report
 * welcome-stage progress as JSON, PUT parses a JSON form and hands every field to the expatriate
 * service's account update, and DELETE submits a GDPR deletion request. serviceCall checks the
 * method and address shape and requires an expat user before it dispatches to update or
 * gdprDeleteRequest. Those two set their own status and close the call. FamilyMember carries each
 * family-member entry parsed from the PUT body into that same update call.
 */
package fr.alnetix.com.sofime.reloc.web.resource;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberGeneric;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberPrototype;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyRelation;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IWelcomeStage;
import fr.alnetix.com.sofime.reloc.api.expatriate.IWelcomeStage.Stage;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.api.location.ILocationService;
import fr.alnetix.com.sofime.reloc.web.WebActivator;
import fr.alnetix.com.sofime.reloc.web.util.JsonIO;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IAddress;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * {@link IExpatUser Expat} <i>self-module</i> API resource.
 *
 */
public final class ExpatAccountData extends AbstractResource implements IAddressableService {

  /**
   * {@link IAddress Route} reference: <i>/api/expat/account</i>.
   */
  public static final String ROUTE_URI = "/api/expat/account/";

  /**
   * {@link IServiceDescriptor Builtin service descriptor} id: <i>accountExpat</i>.
   */
  public static final String ROUTE_ID = "accountExpat";

  /**
   * Constructor.
   *
   * @param activator Reference to the activator bundle
   *          {@link AbstractResource Resource} reference.
   */
  public ExpatAccountData(final WebActivator activator) {
    // The resource is bound to ROUTE_URI, but serviceCall answers only collection addresses under
    // it.
    super(activator, ROUTE_URI);
  }

  /** {@inheritDoc} */
  @Override
  public void serviceCall(final IHttpServiceCall call) throws IOException {
    /*
     * HTTP request routing
     */
    if (!call.allowMethods(
        IHttpServiceCall.HTTP_METHOD_HEAD, ///
        IHttpServiceCall.HTTP_METHOD_GET, ///
        IHttpServiceCall.HTTP_METHOD_PUT, ///
        IHttpServiceCall.HTTP_METHOD_DELETE)) return;

    final IAddress address = call.getAddress();
    // Only a collection address is served; an item address gets 404 before any user lookup
    // happens.
    if (!address.isCollection()) {
      call.sendError(404);
      return;
    }

    /*
     * Guard: available to identified Expat only.
     */
    final IExpatUser user = requireExpatUser(call);
    // A null user means no identified expat, and the method ends without writing anything further
    // here.
    if (user == null) return;

    /*
     * Request dispatching according to the HTTP method
     */
    if (call.isPut()) {
      // PUT and DELETE leave the rest of this method unused; each handler writes its own status
      // and closes the call.
      update(call, user);
    }
    else if (call.isDelete()) {
      gdprDeleteRequest(call, user);
    }
    else {
      final WebActivator activator = getActivator();

      /*
       * Head & Get
       */
      final IExpatriateService expatService = activator.getExpatriateService();
      final Logger log = getLogger();

      // noCache is set before the HEAD branch so that both HEAD and GET responses carry it.
      call.noCache();

      if (call.isHead()) {
        // HEAD answers with the JSON content type and no body, and never queries the welcome
        // stage.
        setJsonContentType(call);
        call.close();
        return;
      }

      final IWelcomeStage stage;
      try {
        // The result may be null; the output below falls back to the initial stage in that case.
        stage = expatService.getWelcomeStage(user);
      }
      catch (final FetchException | RuntimeException e) {
        log.error("Failed to get welcome stage: {}", user.getPrincipal(), e);
        // A failed lookup gives 500 before any JSON is started, so no partial body is sent.
        call.sendError(500);
        return;
      }

      /*
       * Output generation...
       */
      try (final JsonGenerator json = createJsonGenerator(call)) {
        json.writeStartObject();

        // "stages" lists every Stage constant in declaration order with its ordinal and welcome
        // flag. It is the same for every user, so clients can resolve the names used under
        // "welcome".
        json.writeArrayFieldStart("stages");
        for (final Stage it : Stage.values()) {
          json.writeStartObject();
          json.writeStringField("name", it.name());
          json.writeNumberField("ordinal", it.ordinal());
          json.writeBooleanField("welcome", it.isWelcomeStage());
          json.writeEndObject();
        }
        json.writeEndArray();

        /*
         * WARNING: on malformed welcome stage / progress - always expose a valid state.
         */
        json.writeObjectFieldStart("welcome");

        // With no stage record, the initial stage is reported. "stage" and "ordinal" are therefore
        // always present, while "previous", "next", "done" and "shown" are omitted.
        final Stage current = stage != null ? stage.getCurrentStage() : Stage.initialStage();

        json.writeStringField("stage", current.name());
        json.writeNumberField("ordinal", current.ordinal());
        if (stage != null) {
          final Stage previous = stage.getPreviousStage();
          // Each optional field is written only when its value is non-null, so a client must treat
          // a missing key as "none".
          if (previous != null) json.writeStringField("previous", previous.name());

          final Stage next = stage.getNextStage(true);
          if (next != null) json.writeStringField("next", next.name());

          JsonIO.writeOptionalBoolean(json, "done", stage.isWelcomeDone());
        }

        // "shown" is omitted rather than written as an empty array; each entry carries ordinal and
        // name.
        if ((stage != null) && !stage.getShownStages().isEmpty()) {
          json.writeArrayFieldStart("shown");
          for (final Stage it : stage.getShownStages()) {
            json.writeStartObject();
            json.writeNumberField("ordinal", it.ordinal());
            json.writeStringField("name", it.name());
            json.writeEndObject();
          }
          json.writeEndArray();
        }

        json.writeEndObject();

        // Closes the root object; the try-with-resources then closes the generator, which ends the
        // response body.
        json.writeEndObject();
      }
    }
  }

  /**
   * DELETE HTTP method: GDPR deletion request.
   *
   * @throws IOException In case of HTTP exchange error.
   */
  @SuppressWarnings("boxing")
  private void gdprDeleteRequest(final IHttpServiceCall call, final IExpatUser user)
      throws IOException {
    final WebActivator activator = getActivator();
    final IGdprService gdprService = activator.getGdprService();
    final Logger log = getLogger();

    /*
     * Submit the GDPR deletion request.
     */
    try {
      // Any store or runtime failure gives 500, and the 202 below is sent only after the request
      // was submitted without error.
      gdprService.deleteRequest(user);
    }
    catch (final ItemStoreException | RuntimeException e) {
      log.error("[{}] Failed to update expat account.", user.getPrincipal(), e);
      call.sendError(500);
      return;
    }

    /*
     * HTTP 202: accepted
     */
    call.setHttpStatusCode(202);
    // noCache is applied only on success; the error path above returns right after sendError.
    call.noCache();
    call.close();
  }

  /**
   * HTTP PUT method: expatriate account update.
   *
   * @throws IOException In case of HTTP exchange error.
   */
  @SuppressWarnings("boxing")
  private void update(final IHttpServiceCall call, final IExpatUser user) throws IOException {
    /*
     * JSON request parsing.
     */
    final JsonNode rq = createJsonObjectModel(call);

    // The services are fetched before parsing, but parsing failures still count as client errors
    // below.
    final WebActivator activator = getActivator();
    final IExpatriateService expatService = activator.getExpatriateService();
    final ILocationService locationService = activator.getLocationService();

    final IGender gender;
    final String sn, gn, jobAddress, jobCity, jobPostCode;
    String homeMail, workMail, tel1, tel2;
    final String birthPlace, oldAddress, newAddress;
    final LocalDate birthDate, arrivalDate;
    final ICountry birthCountry;
    final ICallCode telZone1, telZone2;
    final TIntSet removedFamilyMemberIds;
    final List<IFamilyMemberGeneric> familyMembers;

    // Every read in this block is treated as client input: any exception, including a
    // NullPointerException from requireNonNull or from the FamilyMember constructor, yields 400
    // before the service is called.
    try {
      familyMembers = new ArrayList<>(8);

      gender = expatService.getGender(JsonIO.readId(rq, "gender"));
      // Surname and given name are required and trimmed. The other text fields are passed as read
      // and may be null.
      sn = Objects.requireNonNull(JsonIO.readText(rq, "sn"), "sn").trim();
      gn = Objects.requireNonNull(JsonIO.readText(rq, "gn"), "gn").trim();

      birthDate = JsonIO.readLocalDate(rq, "birthDate");
      birthPlace = JsonIO.readText(rq, "birthPlace");
      birthCountry = locationService.getCountry(JsonIO.readId(rq, "birthCountry"));

      homeMail = JsonIO.readText(rq, "homeMail");
      // An unacceptable mail address is dropped to null instead of rejecting the request, so the
      // update proceeds without it.
      if (!expatService.isAcceptableMail(homeMail)) homeMail = null;

      workMail = JsonIO.readText(rq, "workMail");
      if (!expatService.isAcceptableMail(workMail)) workMail = null;

      telZone1 = locationService.getCallCode(JsonIO.readId(rq, "telZone1"));
      tel1 = JsonIO.readText(rq, "tel1");
      // Only digits, dots, plus signs, parentheses and spaces are kept. For example, "+33 (1)
      // 23-45" becomes "+33 (1) 2345", and "abc" becomes empty and then null on the next line.
      if ((tel1 != null) && !tel1.isEmpty()) tel1 = tel1.replaceAll("[^0-9.+() ]", "");
      if ((tel1 != null) && tel1.isEmpty()) tel1 = null;

      telZone2 = locationService.getCallCode(JsonIO.readId(rq, "telZone2"));
      tel2 = JsonIO.readText(rq, "tel2");
      // Same cleanup as tel1, so an empty or fully stripped second number is sent as null.
      if ((tel2 != null) && !tel2.isEmpty()) tel2 = tel2.replaceAll("[^0-9.+() ]", "");
      if ((tel2 != null) && tel2.isEmpty()) tel2 = null;

      jobAddress = JsonIO.readText(rq, "jobAddress");
      jobCity = JsonIO.readText(rq, "jobCity");
      jobPostCode = JsonIO.readText(rq, "jobPostCode");

      arrivalDate = JsonIO.readLocalDate(rq, "arrivalDate");

      oldAddress = JsonIO.readText(rq, "oldAddress");
      newAddress = JsonIO.readText(rq, "newAddress");

      final JsonNode ndFamilyMembers = rq.get("familyMembers");
      // An absent or non-array "familyMembers" leaves the list empty. Each element needs a
      // relation, a surname, a given name and a birth date, or the constructor throws and the
      // whole request gets 400.
      if (ndFamilyMembers instanceof ArrayNode) {
        for (final JsonNode ndfm : ndFamilyMembers) {
          familyMembers.add(new FamilyMember(
              JsonIO.readId(ndfm, "id"), //
              expatService.getFamilyRelation(
                  JsonIO.readId(ndfm, "familyRelation")),
              JsonIO.readText(ndfm, "sn"), //
              JsonIO.readText(ndfm, "gn"), //
              JsonIO.readLocalDate(ndfm, "birthDate"), //
              JsonIO.readText(ndfm, "remarks"), //
              JsonIO.readBoolean(ndfm, "workingInFrance")));
        }
      }
      // The removed ids are read apart from the member list and passed as their own argument to
      // the update.
      removedFamilyMemberIds = JsonIO.readIdSet(rq, "removedFamilyMemberIds");
    }
    catch (final Exception e) {
      call.sendError(400);
      return;
    }

    final Logger log = getLogger();

    /*
     * Update the expatriate account.
     */
    try {
      // All parsed values go to the service in one call, and any failure there yields 500 with the
      // user's principal logged.
      expatService.updateAccount(user, gender, sn, gn, //
          homeMail, workMail, //
          telZone1, tel1, //
          telZone2, tel2, //
          oldAddress, newAddress, arrivalDate, //
          jobAddress, jobCity, jobPostCode, //
          birthDate, birthPlace, birthCountry, //
          familyMembers, //
          removedFamilyMemberIds);
    }
    catch (final ItemStoreException | RuntimeException e) {
      log.error("[{}] Failed to update expat account.", user.getPrincipal(), e);
      call.sendError(500);
      return;
    }

    /*
     * HTTP 205: reset form (in case of WEB form)
     */
    call.setHttpStatusCode(205);
    // The 205 status is set first, then noCache, then close; no body is written.
    call.noCache();
    call.close();
  }

  /**
   * {@link IFamilyMemberGeneric Generic family member} model.
   *
   */
  static final class FamilyMember implements IFamilyMemberPrototype {
    /**
     * Member identifier.
     */
    private final int _id;

    /**
     * Relationship to...
     */
    private final IFamilyRelation _relationship;

    /**
     * SN (SurName) /known as: last-name (Europe))/.
     */
    private final String _surName;
    /**
     * GN (GivenName) /known as: first-name (Europe))/.
     */
    private final String _givenName;

    /**
     * Required: the constructor rejects null, and equals and hashCode read it when the id is not
     * positive.
     */
    private final LocalDate _birthDate;

    /**
     * The only optional text field; null is accepted and is not part of equality.
     */
    private final String _remarks;

    private final boolean _workingInFrance;

    /**
     * Constructor.
     */
    FamilyMember(final int id, final IFamilyRelation relationship, //
        final String surName, final String givenName, //
        final LocalDate birthDate, final String remarks, final boolean workingInFrance) {
      super();
      _id = id;
      // Null checks here turn incomplete family entries into exceptions, which update maps to 400.
      _relationship = Objects.requireNonNull(relationship, "relationship");
      _surName = Objects.requireNonNull(surName, "surName");
      _givenName = Objects.requireNonNull(givenName, "givenName");
      _birthDate = Objects.requireNonNull(birthDate, "birthDate");
      _remarks = remarks;
      _workingInFrance = workingInFrance;
    }

    /** {@inheritDoc} */
    @Override
    public int getId() {
      return _id;
    }
    /** {@inheritDoc} */
    @Override
    public IFamilyRelation getRelationship() {
      return _relationship;
    }
    /** {@inheritDoc} */
    @Override
    public String getGivenName() {
      return _givenName;
    }
    /** {@inheritDoc} */
    @Override
    public String getSurName() {
      return _surName;
    }
    /** {@inheritDoc} */
    @Override
    public LocalDate getBirthDate() {
      return _birthDate;
    }
    /** {@inheritDoc} */
    @Override
    public String getRemarks() {
      return _remarks;
    }
    /** {@inheritDoc} */
    @Override
    public boolean isWorkingInFrance() {
      return _workingInFrance;
    }
    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      // This matches equals. A positive id hashes to itself, and members with no positive id hash
      // from the same three fields equals compares, so equal members always hash alike.
      return _id > 0 ? _id : _surName.hashCode() ^ _givenName.hashCode() ^ _birthDate.hashCode();
    }
    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
      // Equality compares a positive id only; otherwise surname, given name and birth date too.
      return (this == obj) || (obj instanceof FamilyMember) && (((FamilyMember) obj)._id == _id)
          && ((_id > 0) || (_surName.equals(((FamilyMember) obj)._surName)
              && _givenName.equals(((FamilyMember) obj)._givenName)
              && _birthDate.equals(((FamilyMember) obj)._birthDate)));
    }
    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      // For example, id 5 born 1990-01-02 gives "expat_family(5): 1990-01-02 " followed by the
      // given name and the surname.
      return String.format(Locale.ROOT, ///
          "expat_family(%s): %s %s %s", //
          _id, _birthDate, _givenName, _surName);
    }
  }
}
