/*
 * Holds one expatriate's detailed record, adding personal, immigration, social-security, contact,
 * job-location and housing-search data to the summary fields kept by ExpatriateSummary. Almost
 * every value is fixed by the constructor, which turns several int-encoded flags into booleans and
 * resolves the two call codes once through the location service. Gender, birth and former country,
 * and relocation status are kept as ids and looked up through the service on every getter call.
 * The family members are filled in afterwards by exactly one call to setFamilyMembers. The static
 * deserializeFamilyMembers builds FamilyMember objects from a JSON array and returns a list that
 * setFamilyMembers can accept.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;
import fr.alnetix.com.sofime.reloc.app.location.LocationService;
import fr.alnetix.com.sofime.reloc.app.location.MapPoint;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The family members start null and are set once after construction. The other non-final date
 * fields are assigned only in the constructor, and this class has no setters for them.
 */
public class ExpatriateDetail    extends ExpatriateSummary
                        implements IExpatriateDetail
{

    private final String                   _locale;
    private final LocalDate                _birthDate;
    private final LocalDate                _consulateDate;
    private final LocalDate                _consulateDateFamily;
    private final LocalDate                _prefectureDate;
    private final LocalDate                _prefectureDateFamily;
    private final LocalDate                _startVisaDate;
    private final LocalDate                _endVisaDate;
    private final LocalDate                _endVisaDateSpouse;
    private final LocalDate                _endResPermitDate;
    private final String                   _birthPlace;
    /**
     * Kept as a raw id, and getGender asks the service for the gender object on each call instead
     * of caching it.
     */
    private final int                      _genderId;
    /**
     * Country ids are resolved lazily. Zero or a negative value means there is no country, and the
     * matching getter then returns null without calling the location service.
     */
    private final int                      _birthCountryId;
    private final int                      _oldCountryId;
    private final String                   _oldAddress;
    private final String                   _addressTemp;
    private final String                   _newAddress;
    private final int                      _customerContactId;
    private final int                      _relocationReason;
    /**
     * Never null, because the constructor always builds a MapPoint, even when every job part
     * passed in is null or zero.
     */
    private final IMapPoint                _jobLocation;
    /**
     * Also passed to the superclass. Here it backs getRelocationStatus, where zero or a negative
     * value yields null.
     */
    private final int                      _relocationStatusId;
    private final String                   _homeMail;
    private final String                   _workMail;
    /**
     * Resolved once at construction and null when the id given was zero or negative. The same rule
     * applies to _telCode2.
     */
    private final ICallCode                _telCode1;
    private final String                   _tel1;
    private final ICallCode                _telCode2;
    private final String                   _tel2;
    private final String                   _iban;
    private final String                   _remarks;
    private final String                   _socialSecurityRemark;
    private final String                   _socialSecurityRemarkFamily;
    private final String                   _ameliPass;
    private final String                   _ameliPassSpouse;
    /**
     * Derived from int columns in the constructor, where only the exact value 1 becomes true.
     */
    private final boolean                  _isSensitive;
    private final boolean                  _isWaitingForExpat;
    private final boolean                  _isWaitingForCpam;
    private final boolean                  _hasTrialPeriod;
    private final boolean                  _dataConservationAuthorization;
    private final boolean                  _housingSearchFurniture;
    private final boolean                  _housingSearchNofurniture;
    private final boolean                  _housingSearchParisCenter;
    private final boolean                  _housingSearchParisNorth;
    private final boolean                  _housingSearchParisSouth;
    private final boolean                  _housingSearchParisWest;
    private final boolean                  _housingSearchParisEast;
    private final boolean                  _housingSearchSuburbWest;
    private final boolean                  _housingSearchNeuillyBoulogne;
    private final boolean                  _housingSearchOtherSuburbs;
    /**
     * Derived from a sentinel int rather than a 0/1 flag; see the constructor.
     */
    private final boolean                  _hasHousingSurvey;
    private final String                   _sIN;
    private final String                   _spouseSIN;
    private final String                   _child1ForeignNumber;
    private final String                   _spouseForeignNumber;
    private final String                   _child2ForeignNumber;
    private final boolean                  _hasOnFootAccess;
    private final String                   _immigIdChild1;
    private final String                   _immigIdSpouse;
    private final String                   _immigIdChild2;
    private final String                   _immigPwdChild1;
    private final String                   _immigPwdSpouse;
    private final String                   _immigPwdChild2;
    private final String                   _immigTelChild1;
    private final String                   _immigTelSpouse;
    private final String                   _immigTelChild2;
    private final String                   _immigTelExpat;
    private final LocalDate                _endResPermitDateSpouse;
    private final LocalDate                _dateEndOfTemporaryHome;
    /**
     * Null until setFamilyMembers runs. After that it is an unmodifiable sorted set and is never
     * null again.
     */
    private       SortedSet<IFamilyMemberDetail> _familyMembers;
    /**
     * Read together with _generatingReport by isGeneratingReport and isReportGenerated to tell the
     * report states apart.
     */
    private       LocalDate                _reportGenerated;
    private       LocalDate                _generatingReport;
    private       LocalDate                _lastActionDate;
    private       LocalDate                _expatFileLoadDate;
    private       LocalDate                _temporaryNumberReceptionDate;
    private final String                   _customerContactName;
    private final String                   _prefecture;
    private final String                   _immigId;
    private final String                   _anefPass;
    private final String                   _foreignNumber;
    private final String                   _commuteTime;
    private final String                   _expatAmeliMail;
    private final String                   _spouseAmeliMail;
    private final int                      _energyClass;
    private final int                      _refRentGuarantee;
    private final int                      _refPaperlessImmig;
    private final int                      _refPaperlessSecu;
    private final int                      _refImmigrationStatusExpat;
    private final int                      _refImmigrationStatusSpouse;
    private final int                      _refImmigrationStatusChildren;
    private final boolean                  _pmrAccess,_bikePoint;
    private       LocalDate                _dateGDPRCleared;

    /**
     * Arguments follow neither the field order nor any grouping, and many neighbours share a type.
     * Swapping two String arguments such as immigIdSpouse and immigIdChild1 therefore still
     * compiles, so match them by name when editing a call site.
     */
    ExpatriateDetail(
              ExpatriateService service,
              int id,
              Timestamp ctime,
              Timestamp mtime,
              int clientId,
              int genderId,
              int relocationStatusId,
              int relocationReason,
              String locale,
              String surName,
              String givenName,
              LocalDate begins,
              LocalDate ends,
              LocalDate visitDate,
              LocalDate birthDate,
              String birthPlace,
              int birthCountryId,
              int oldCountryId,
              String oldAddress,
              String addressTemp,
              String newAddress,
              LocalDate arrivalDate,
              LocalDate consulateDate,
              LocalDate consulateDateFamily,
              LocalDate prefectureDate,
              LocalDate prefectureDateFamily,
              LocalDate startVisaDate,
              LocalDate endVisaDate,
              LocalDate endVisaDateSpouse,
              LocalDate endResPermitDate,
              String jobAddress,
              String jobCity,
              int jobPostCode,
              String jobGeotag,
              String homeMail,
              String workMail,
              int telCode1Id,
              String tel1,
              int telCode2Id,
              String tel2,
              String iban,
              String remarks,
              String sIN,
              String spouseSIN,
              String ameliPassSpouse,
              String socialSecurityRemark,
              String socialSecurityRemarkFamily,
              String ameliPass,
              String spouseForeignNumber,
              String child1ForeignNumber,
              String child2ForeignNumber,
              String immigIdSpouse,
              String immigIdChild1,
              String immigIdChild2,
              String immigPwdSpouse,
              String immigPwdChild1,
              String immigPwdChild2,
              String immigTelSpouse,
              String immigTelChild1,
              String immigTelChild2,
              String immigTelExpat,
              LocalDate endResPermitDateSpouse,
              int[] hiddenSurveyIds,
              int[] lockedSurveyIds,
              int customerContactId,
              String customerContactName,
              int isSensitive,
              int isWaitingForExpat,
              int isWaitingForCpam,
              int hasTrialPeriod,
              int dataConservationAuthorization,
              boolean housingSearchFurniture,
              boolean housingSearchNofurniture,
              boolean housingSearchParisCenter,
              boolean housingSearchParisNorth,
              boolean housingSearchParisSouth,
              boolean housingSearchParisWest,
              boolean housingSearchParisEast,
              boolean housingSearchSuburbWest,
              boolean housingSearchNeuillyBoulogne,
              boolean housingSearchOtherSuburbs,
              boolean onFootAccess,
              boolean bikePoint,
              boolean pmrAccess,
              int hasHousingSurvey,
              LocalDate generatingReport,
              LocalDate reportGenerated,
              LocalDate lastActionDate,
              LocalDate expatFileLoadDate,
              LocalDate temporaryNumberReceptionDate,
              LocalDate dateEndOfTemporaryHome,
              LocalDate dateGDPRCleared,
              String prefecture,
              String immigId,
              String anefPass,
              String foreignNumber,
              String expatAmeliMail,
              String spouseAmeliMail,
              int energyClass,
              int refRentGuarantee,
              int refPaperlessImmig,
              int refPaperlessSecu,
              int refImmigrationStatusExpat,
              int refImmigrationStatusSpouse,
              int refImmigrationStatusChildren,
              String commuteTime) {
        // The superclass receives the status id, dates, survey id arrays and the ten
        // housing-search flags. The flags are also stored below in this class's own fields, which
        // the overriding housingSearch getters return.
        super(service, id, ctime, mtime, clientId, relocationStatusId, surName, givenName, begins, ends,
              arrivalDate, visitDate, hiddenSurveyIds, lockedSurveyIds,
              housingSearchFurniture, housingSearchNofurniture, housingSearchParisCenter, housingSearchParisNorth,
              housingSearchParisSouth, housingSearchParisWest, housingSearchParisEast, housingSearchSuburbWest,
              housingSearchNeuillyBoulogne,  housingSearchOtherSuburbs);
        _genderId  = genderId;
        _relocationStatusId = relocationStatusId;
        _locale    = locale;
        _birthDate = birthDate;
        _birthPlace = birthPlace;
        _birthCountryId = birthCountryId;
        _oldCountryId = oldCountryId;
        _oldAddress = oldAddress;
        _addressTemp = addressTemp;
        _newAddress = newAddress;
        _generatingReport = generatingReport;
        _reportGenerated = reportGenerated;
        _relocationReason = relocationReason;
        // The four job parts are packed into one map point here, so callers read the job address
        // only through getJobLocation.
        _jobLocation = new MapPoint(jobAddress, jobCity, jobPostCode, jobGeotag);
        _homeMail = homeMail;
        _workMail = workMail;

        // Fetched once and used for both call-code lookups. The service must already return a
        // non-null activator and location service when this object is built.
        final LocationService locationService = service.getActivator().getLocationService();
        // For example, a telCode1Id of 33 triggers a lookup, while 0 or -1 stores null without
        // touching the location service.
        _telCode1 = telCode1Id > 0 ? locationService.getCallCode(telCode1Id) : null;
        _tel1 = tel1;
        _telCode2 = telCode2Id > 0 ? locationService.getCallCode(telCode2Id) : null;
        _tel2 = tel2;
        _iban = iban;
        _remarks = remarks;
        // Left null on purpose so setFamilyMembers can tell an unset list from a set one.
        // getFamilyMembers returns null until then.
        _familyMembers = null;
        _sIN = sIN;
        _spouseSIN = spouseSIN;
        _socialSecurityRemark = socialSecurityRemark;
        _socialSecurityRemarkFamily = socialSecurityRemarkFamily;
        _ameliPass = ameliPass;
        _ameliPassSpouse = ameliPassSpouse;
        _child1ForeignNumber = child1ForeignNumber;
        _child2ForeignNumber = child2ForeignNumber;
        _immigIdChild1 = immigIdChild1;
        _immigIdChild2 = immigIdChild2;
        _immigPwdChild1 = immigPwdChild1;
        _immigPwdChild2 = immigPwdChild2;
        _immigTelChild1 = immigTelChild1;
        _immigTelChild2 = immigTelChild2;
        _immigTelExpat = immigTelExpat;
        _endResPermitDateSpouse = endResPermitDateSpouse;
        _spouseForeignNumber = spouseForeignNumber;
        _immigIdSpouse = immigIdSpouse;
        _immigPwdSpouse = immigPwdSpouse;
        _immigTelSpouse = immigTelSpouse;
        _endResPermitDate = endResPermitDate;
        _startVisaDate = startVisaDate;
        _endVisaDate = endVisaDate;
        _endVisaDateSpouse = endVisaDateSpouse;
        _prefectureDate = prefectureDate;
        _consulateDate = consulateDate;
        _prefectureDateFamily = prefectureDateFamily;
        _consulateDateFamily = consulateDateFamily;
        _customerContactId = customerContactId;
        _customerContactName = customerContactName;
        // Int-encoded flags: 1 gives true, while 0, -1 or 2 all give false.
        _isSensitive = isSensitive == 1;
        _isWaitingForExpat = isWaitingForExpat == 1;
        _isWaitingForCpam = isWaitingForCpam == 1;
        _hasTrialPeriod = hasTrialPeriod == 1;
        _dataConservationAuthorization = dataConservationAuthorization == 1;
        _housingSearchFurniture = housingSearchFurniture;
        _housingSearchNofurniture = housingSearchNofurniture;
        _housingSearchParisCenter = housingSearchParisCenter;
        _housingSearchParisNorth = housingSearchParisNorth;
        _housingSearchParisSouth = housingSearchParisSouth;
        _housingSearchParisWest = housingSearchParisWest;
        _housingSearchParisEast = housingSearchParisEast;
        _housingSearchSuburbWest = housingSearchSuburbWest;
        _housingSearchNeuillyBoulogne = housingSearchNeuillyBoulogne;
        _housingSearchOtherSuburbs = housingSearchOtherSuburbs;
        // Opposite convention to the flags above: only -1 gives false, so 0 or any positive value
        // such as 12 gives true.
        _hasHousingSurvey = hasHousingSurvey != -1;
        _lastActionDate = lastActionDate;
        _expatFileLoadDate = expatFileLoadDate;
        _temporaryNumberReceptionDate = temporaryNumberReceptionDate;
        _dateEndOfTemporaryHome = dateEndOfTemporaryHome;
        _prefecture = prefecture;
        _anefPass = anefPass;
        _immigId = immigId;
        _foreignNumber = foreignNumber;
        _hasOnFootAccess = onFootAccess;
        _commuteTime = commuteTime;
        _energyClass = energyClass;
        _refRentGuarantee = refRentGuarantee;
        _refPaperlessImmig = refPaperlessImmig;
        _refPaperlessSecu = refPaperlessSecu;
        _refImmigrationStatusExpat = refImmigrationStatusExpat;
        _refImmigrationStatusSpouse = refImmigrationStatusSpouse;
        _refImmigrationStatusChildren = refImmigrationStatusChildren;
        _expatAmeliMail = expatAmeliMail;
        _spouseAmeliMail = spouseAmeliMail;
        _bikePoint = bikePoint;
        _pmrAccess = pmrAccess;
        _dateGDPRCleared = dateGDPRCleared;
    }

    /* package */ void setFamilyMembers(Collection<IFamilyMemberDetail> familyMembers)
    {
        // One-shot guard. An empty or null input still stores a non-null empty set, so a second
        // call always throws, even after an empty first call.
        if (_familyMembers != null) throw new IllegalStateException("already set");
        if (familyMembers != null && !familyMembers.isEmpty()) {
            // The TreeSet uses natural ordering, so every element must be comparable with the
            // others or a ClassCastException follows. Elements that compare as equal collapse into
            // one, so three members where two compare as 0 leave a set of two. The unmodifiable
            // wrapper stops callers from changing the stored set.
            _familyMembers = Collections.unmodifiableSortedSet(new TreeSet<>(familyMembers));
        }
        else {
            // A null or empty input becomes the shared immutable empty sorted set, not null.
            _familyMembers = Collections.emptySortedSet();
        }
    }

    @Override
    public SortedSet<IFamilyMemberDetail>getFamilyMembers()
    {
        // Returns null if setFamilyMembers has not been called yet.
        return _familyMembers;
    }

    /**
     * Returned exactly as passed to the constructor, and may be null.
     */
    public String getRemarks() {
        return _remarks;
    }
    
    /**
     * A raw int code with no lookup, unlike getRelocationStatus.
     */
    public int getRelocationReason() {
    	return _relocationReason;
    }

    @Override
	public LocalDate getGeneratingReport() {
		return _generatingReport;
	}

	@Override
	public LocalDate getReportGenerated() {
		return _reportGenerated;
	}

	@Override
	public boolean isGeneratingReport() {
		// True only while a generation date exists and no completion date does. For example,
		// generatingReport = 2024-01-10 with reportGenerated null gives true, but once
		// reportGenerated is set it gives false.
		return _generatingReport != null && _reportGenerated == null;
	}

	@Override
	public boolean isReportGenerated() {
		// Depends only on the completion date, so this and isGeneratingReport are never both true.
		return _reportGenerated != null;
	}
	
	public LocalDate getBirthDate() {
		return _birthDate;
	}

	public LocalDate getLastActionDate() {
	    return _lastActionDate;
    }

    public LocalDate getExpatFileLoadDate() {
	    return _expatFileLoadDate;
    }

	public LocalDate getTemporaryNumberReceptionDate() {
		return _temporaryNumberReceptionDate;
	}

	public LocalDate getStartVisaDate() {
		return _startVisaDate;
	}

	public LocalDate getEndVisaDate() {
		return _endVisaDate;
	}

	public LocalDate getConsulateDate() {
		return _consulateDate;
	}

	public LocalDate getEndVisaDateSpouse() {
		return _endVisaDateSpouse;
	}

	public LocalDate getConsulateDateFamily() {
		return _consulateDateFamily;
	}

	public LocalDate getEndResPermitDate() {
		return _endResPermitDate;
	}

	public LocalDate getPrefectureDate() {
		return _prefectureDate;
	}

	public LocalDate getPrefectureDateFamily() {
		return _prefectureDateFamily;
	}

	public String getBirthPlace() {
		return _birthPlace;
	}

	@Override
	public IMapPoint getJobLocation() {
		return _jobLocation;
	}

	@Override
	public String getHomeMail() {
		return _homeMail;
	}
	
	@Override
	public String getWorkMail() {
		return _workMail;
	}
	
	@Override
	public ICallCode getTelCode1() {
		return _telCode1;
	}

	@Override
	public String getTel1() {
		return _tel1;
	}
	
	@Override
	public ICallCode getTelCode2() {
		return _telCode2;
	}

	@Override
	public String getTel2() {
		return _tel2;
	}

	@Override
	public String getIban() {
		return _iban;
	}
	
	@Override
	public String getSIN() {
		return _sIN;
	}
	
	@Override
	public String getSpouseSIN()
	{
		return _spouseSIN;
	}

	@Override
	public String getSpouseForeignNumber()
	{
		return _spouseForeignNumber;
	}

	@Override
	public IGender getGender() {
		// There is no id guard here, unlike the country getters, so what comes back for an id of 0
		// depends on the service's getGender.
		return _service.getGender(_genderId);
	}
	
	@Override
	public ICountry getBirthCountry() {
		// Resolved through the location service on each call. Any id of zero or below returns null
		// without a lookup.
		return _birthCountryId > 0 ?
			_service.getActivator().getLocationService().getCountry(_birthCountryId) : null;
	}

	@Override
	public ICountry getOldCountry() {
		return _oldCountryId > 0 ?
			_service.getActivator().getLocationService().getCountry(_oldCountryId) : null;
	}
	
    @Override
	public IRelocationStatus getRelocationStatus() {
		// Looked up through the service on every call. A status id of zero or below returns null.
		return _relocationStatusId > 0 ?
			_service.getRelocationStatus(_relocationStatusId) : null;
	}

	@Override
	public String getLocale() {
		return _locale;
	}

	public String getOldAddress() {
		return _oldAddress;
	}

	public String getNewAddress() {
		return _newAddress;
	}

	public String getAddressTemp() {
		return _addressTemp;
	}

	/**
	 * @return never <code>null</code>
	 */
	public static List<IFamilyMemberDetail> deserializeFamilyMembers(
																	ExpatriateSummary expatriate,
																	ObjectMapper jm,
																	String json)
                                                        throws RuntimeException
    {
        // Shortcut only for null or the exact text "[]". Input such as "[ ]" is parsed instead and
        // returns a new mutable ArrayList, while this shortcut returns an immutable empty list.
        if (json == null || "[]".equals(json)) return Collections.emptyList();
        final List<IFamilyMemberDetail> list = new ArrayList<IFamilyMemberDetail>(8);

        try {
            // Reads the whole text as a tree. Malformed JSON raises a Jackson exception that is an
            // IOException, so the catch below wraps it.
            final JsonNode array = jm.readValue(json, JsonNode.class);
            // Iterating a JsonNode yields the elements of an array, the field values of an object,
            // and nothing for a scalar, so a scalar top-level value produces an empty list.
            for (JsonNode nd : array) {
                // Optional fields keep these defaults when missing or of the wrong JSON type. For
                // example, "expatFamilyRelationId":"3" as a string leaves the id at 0.
                int familyRelationId = 0;
                String sn = null;
                String gn = null;
                LocalDate birthDate = null;
                String remarks = null;
                String SIN = null;

                JsonNode ndFamilyRelationId = nd.get("expatFamilyRelationId");
                if (ndFamilyRelationId != null && ndFamilyRelationId.isInt()) {
                    familyRelationId = ndFamilyRelationId.intValue();
                }
                JsonNode ndSn = nd.get("sn");
                if (ndSn != null && ndSn.isTextual()) {
                    sn = ndSn.textValue();
                }
                JsonNode ndGn = nd.get("gn");
                if (ndGn != null && ndGn.isTextual()) {
                    gn = ndGn.textValue();
                }
                JsonNode ndBirthDate = nd.get("birthDate");
                if (ndBirthDate != null && ndBirthDate.isTextual()) {
                    // Expects ISO dates such as "1990-05-17". Any other format throws
                    // DateTimeParseException, which is not an IOException and so escapes the catch
                    // unwrapped.
                    birthDate = LocalDate.parse(ndBirthDate.textValue());
                }
                JsonNode ndRemarks = nd.get("remarks");
                if (ndRemarks != null && ndRemarks.isTextual()) {
                    remarks = ndRemarks.textValue();
                }
                // The SIN is read from the JSON key secu_sin, unlike the other keys, which match
                // their variable names.
                JsonNode ndSIN = nd.get("secu_sin");
                if (ndSIN != null && ndSIN.isTextual()) {
                    SIN = ndSIN.textValue();
                }
                // The keys id, ctime, mtime, workingInFrance and archived must be present, because
                // get returns null for a missing key and the chained call then throws
                // NullPointerException. ctime and mtime must be ISO local date-times such as
                // "2021-03-04T10:15:30". Jackson's intValue gives 0 for a non-numeric id, and
                // booleanValue gives false for a non-boolean node.
                list.add(
                    new FamilyMember(
                        expatriate._service,
                        nd.get("id").intValue(),
                        LocalDateTime.parse(nd.get("ctime").textValue()),
                        LocalDateTime.parse(nd.get("mtime").textValue()),
                        familyRelationId,
                        sn,
                        gn,
                        birthDate,
                        remarks,
                        SIN,
                        nd.get("workingInFrance").booleanValue(),
                        nd.get("archived").booleanValue()));

            }
            // The list keeps the JSON array order and is not sorted; sorting happens only when it
            // is passed to setFamilyMembers.
            return  list;
        }
        catch (IOException iox) {
            // The message embeds the complete JSON input, so long arrays produce long exception
            // messages.
            throw new RuntimeException ("deserialization failed: " + json, iox);
        }
    }

	@Override
	public String getAmeliPass()
	{
		return _ameliPass;
	}

	@Override
	public String getAmeliPassSpouse()
	{
		return _ameliPassSpouse;
	}
	
	public String getSocialSecurityRemark()
	{
		return _socialSecurityRemark;
	}
	
	public String getSocialSecurityRemarkFamily()
	{
		return _socialSecurityRemarkFamily;
	}
	
	@Override
	public String getChild1ForeignNumber()
	{
		return _child1ForeignNumber;
	}

	public String getChild2ForeignNumber()
	{
		return _child2ForeignNumber;
	}
	
	public String getImmigIdSpouse()
	{
		return _immigIdSpouse;
	}

	public String getImmigIdChild1()
	{
		return _immigIdChild1;
	}

	public String getImmigIdChild2()
	{
		return _immigIdChild2;
	}

	public String getImmigPwdSpouse()
	{
		return _immigPwdSpouse;
	}

	public String getImmigPwdChild1()
	{
		return _immigPwdChild1;
	}

	public String getImmigPwdChild2()
	{
		return _immigPwdChild2;
	}

	public String getImmigTelSpouse()
	{
		return _immigTelSpouse;
	}

	public String getImmigTelChild1()
	{
		return _immigTelChild1;
	}

	public String getImmigTelChild2()
	{
		return _immigTelChild2;
	}

	public String getImmigTelExpat()
	{
		return _immigTelExpat;
	}

	@Override
	public boolean getIsSensitive()
	{
		// True only when the constructor received exactly 1. The same holds for the three flag
		// getters that follow and for getDataConservationAuthorization.
		return _isSensitive;
	}

	@Override
	public boolean getIsWaitingForCpam()
	{
		return _isWaitingForCpam;
	}

	@Override
	public boolean getIsWaitingForExpat()
	{
		return _isWaitingForExpat;
	}

	@Override
	public boolean getHasTrialPeriod()
	{
		return _hasTrialPeriod;
	}

	public boolean getDataConservationAuthorization() {
		return _dataConservationAuthorization;
	}

	
	@Override
	public boolean housingSearchFurniture()
	{
		// Returns this class's own copy of the flag. The same value was also handed to the
		// superclass constructor.
		return _housingSearchFurniture;
	}
	
	@Override
	public boolean housingSearchNofurniture()
	{
		return _housingSearchNofurniture;
	}
	
	@Override
	public boolean housingSearchParisCenter()
	{
		return _housingSearchParisCenter;
	}
	
	@Override
	public boolean housingSearchParisNorth()
	{
		return _housingSearchParisNorth;
	}
	
	@Override
	public boolean housingSearchParisSouth()
	{
		return _housingSearchParisSouth;
	}
	
	@Override
	public boolean housingSearchParisWest()
	{
		return _housingSearchParisWest;
	}
	
	@Override
	public boolean housingSearchParisEast()
	{
		return _housingSearchParisEast;
	}
	
	@Override
	public boolean housingSearchSuburbWest()
	{
		return _housingSearchSuburbWest;
	}
	
	@Override
	public boolean housingSearchNeuillyBoulogne()
	{
		return _housingSearchNeuillyBoulogne;
	}
	
	@Override
	public boolean housingSearchOtherSuburbs()
	{
		return _housingSearchOtherSuburbs;
	}
	
	public boolean hasHousingSurvey()
	{
		// For example, false only when the constructor received -1, and true for 0 or any positive
		// value.
		return _hasHousingSurvey;
	}
	
	public boolean hasOnFootAccess()
	{
		return _hasOnFootAccess;
	}
	
	public boolean hasBikePoint()
	{
		return _bikePoint;
	}

	public boolean hasPMRAccess()
	{
		return _pmrAccess;
	}
	
	public String getCommuteTime()
	{
		// Kept as the unparsed string passed in, with no conversion to a duration.
		return _commuteTime;
	}
	
	public int getEnergyClass()
	{
		// A raw int passed through from the constructor with no range check or lookup.
		return _energyClass;
	}

	@Override
	public int getRefRentGuarantee()
	{
		// This and the following ref getters return raw ids exactly as passed in. Unlike
		// relocation status or countries, nothing is resolved through a service.
		return _refRentGuarantee;
	}

	@Override
	public int getRefPaperlessImmig()
	{
		return _refPaperlessImmig;
	}

	@Override
	public int getRefPaperlessSecu()
	{
		return _refPaperlessSecu;
	}
	
	@Override
	public int getRefImmigrationStatusExpat()
	{
		return _refImmigrationStatusExpat;
	}

	@Override
	public int getRefImmigrationStatusSpouse()
	{
		return _refImmigrationStatusSpouse;
	}
	
	@Override
	public int getRefImmigrationStatusChildren()
	{
		return _refImmigrationStatusChildren;
	}

	@Override
	public int getCustomerContactId()
	{
		// The contact id and name are stored independently, and the name is not looked up from the
		// id.
		return _customerContactId;
	}
	
	@Override
	public String getCustomerContactName()
	{
		return _customerContactName;
	}

	@Override
	public String getPrefecture()
	{
		return _prefecture;
	}
	
	@Override
	public String getImmigId()
	{
		return _immigId;
	}
	
	@Override
	public String getAnefPass()
	{
		return _anefPass;
	}
	
	@Override
	public String getForeignNumber()
	{
		return _foreignNumber;
	}

	public String getExpatAmeliMail() {
		return _expatAmeliMail;
	}

	public String getSpouseAmeliMail() {
		return _spouseAmeliMail;
	}
	
	public LocalDate getEndResPermitDateSpouse() {
		return _endResPermitDateSpouse;
	}

	public LocalDate getDateEndOfTemporaryHome()
	{
		return _dateEndOfTemporaryHome;
	}

	public LocalDate getDateGDPRCleared()
	{
		// Null when the constructor received no date. No method here updates it after
		// construction.
		return _dateGDPRCleared;
	}
}
