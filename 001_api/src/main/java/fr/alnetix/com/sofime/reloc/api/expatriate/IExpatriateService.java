/*
 * Service contract for expatriate relocation data: reference lists, expatriate reads scoped by the
 * asking user, visits, welcome stages, profile updates and the relocation lifecycle. Most
 * reference sets come with a long LastModified getter and a get-by-id method; some also have find
 * and predicate-filtered list forms. Reads declare FetchException or ItemFetchException and most
 * writes declare ItemStoreException, while relocation creation and checking also declare
 * AuthzException. Many methods take an IStaffUser, IExpatUser or IUpdatableUser first, so what
 * they return or change depends on who calls.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.api.location.ILocomotionType;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemFetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;

public interface IExpatriateService
{
    /**
     * As an interface field this constant is implicitly public static final and shared by every
     * implementation.
     */
    final String PROFILE_CODE = "XP";

    /**
     * The only LastModified getter taking a user, so its value can depend on the caller; the
     * reference-set getters below take no argument.
     */
    long getExpatriatesLastModified(IUpdatableUser user);

    long getFamilyRelationsLastModified();

    long getGendersLastModified();

    long getServiceCategoriesLastModified();

    long getServicesLastModified();

    long getTasksLastModified();

    long getReasonsLastModified();

    long getAgencyPayersLastModified();

    long getLeaseTypesLastModified();

    long getRentModesLastModified();

    long getRentTerminationSendersLastModified();

    long getVisitTypesLastModified();

    List<IFamilyRelation> listFamilyRelations();

    IFamilyRelation getFamilyRelation(int id);

    List<IGender> listGenders();

    IGender getGender(int id);

    /**
     * These four lists take no predicate and have no LastModified getter, unlike the reference
     * sets further down.
     */
    List<IHousingEnergyClass> listHousingEnergyClasses();
    
    List<IRentGuarantee> listRentGuarantees();

    List<IPaperlessStatus> listPaperLessStatus();
    
    List<IImmigrationStatus> listImmigrationStatus();

    /**
     * 
     * @param user
     *            : a user asking for active expatriates
     * @return: what this user is suppose to know
     * @throws FetchException
     */
    List<IExpatriateLightDetail> getActiveExpatriates(IUpdatableUser user) throws FetchException;

    /**
     * 
     * @param user
     *            : a user asking for active expatriates
     * @param sensitiveLicense
     *            : true if we includes expat with sensitive data
     * @return: what this user is suppose to know
     * @throws FetchException
     */
    List<IExpatriateLightDetail> getActiveExpatriates(IUpdatableUser user, boolean sensitiveLicense) throws FetchException;

    /**
     * Returns the same light view as getActiveExpatriates, with two boolean switches for archived
     * and not-validated records.
     */
    List<IExpatriateLightDetail> getExpatriates(IUpdatableUser user, boolean includeArchived,boolean includeNotValidated)
        throws FetchException;

    /**
     * Fetches one expatriate by int id as the full detail view and declares the item-level
     * ItemFetchException, not the FetchException of the list reads.
     */
    IExpatriateDetail getExpatriate(IUpdatableUser user, int expatId)
        throws ItemFetchException;

    /**
     * 
     * @param user : the logged computer user
     * @return expatriates we manage
     * @throws FetchException
     *             if something is not good with DB/network
     */
    List<IExpatriateDetail> getExpatriatesDetail(IUpdatableUser user, boolean includeArchived)
        throws FetchException;

    /**
     * 
     * @param user
     *            : the logged computer user
     * @throws FetchException
     *             if something is not good with DB/network
     */
    List<IExpatriateSfService> getSofimeServicesForExpat(IUpdatableUser user, int refExpat)
        throws FetchException;

    IStaffUser getWelcomer(IExpatriate expatriate)
        throws ItemFetchException;

    /**
     * Welcome stage reads pair with markWelcomeStageDone, which records one IWelcomeStage.Stage
     * per call, and resetWelcomeStages, which takes no stage and so acts on the expatriate as a
     * whole.
     */
    IWelcomeStage getWelcomeStage(IExpatriate expatriate)
        throws ItemFetchException;

    void markWelcomeStageDone(IExpatriate expatriate, IWelcomeStage.Stage stage)
        throws ItemStoreException;

    void resetWelcomeStages(IExpatriate expatriate)
        throws ItemStoreException;

    /**
     * Full visits are filtered by visit type, while getPlannedVisitSummaries returns only the
     * lighter summary view.
     */
    List<IExpatriateVisit> getVisits(IExpatriate expatriate, IVisitType visitType)
        throws FetchException;

    List<IExpatriateVisitSummary> getPlannedVisitSummaries(IExpatriate expatriate)
        throws FetchException;

    /**
     * For lease types, visit types, rent modes and termination senders there are three lookups: by
     * int id, find returning a single item for a predicate, and list returning a List for a
     * predicate.
     */
    ILeaseType getLeaseType(int id);

    ILeaseType findLeaseType(Predicate<ILeaseType> predicate);

    List<ILeaseType> listLeaseTypes(Predicate<ILeaseType> predicate);

    IVisitType getVisitType(int id);

    IVisitType findVisitType(Predicate<IVisitType> predicate);

    List<IVisitType> listVisitTypes(Predicate<IVisitType> predicate);

    /**
     * Relocation statuses have a predicate list and get-by-id but neither a find form nor a
     * LastModified getter.
     */
    List<IRelocationStatus> listRelocationStatus(Predicate<IRelocationStatus> predicate);

    IRentMode getRentMode(int id);

    IRentMode findRentMode(Predicate<IRentMode> predicate);

    List<IRentMode> listRentModes(Predicate<IRentMode> predicate);

    IRentTerminationSender getRentTerminationSender(int id);

    IRentTerminationSender findRentTerminationSender(Predicate<IRentTerminationSender> predicate);

    List<IRentTerminationSender> listRentTerminationSenders(Predicate<IRentTerminationSender> predicate);

    IRelocationStatus getRelocationStatus(int id);

    IRelocationService getService(int id);

    List<IRelocationService> listServices(Predicate<IRelocationService> predicate);

    IRelocationTask getTask(int id);

    List<IRelocationTask> listTasks(Predicate<IRelocationTask> predicate);

    IRelocationServiceCategory getServiceCategory(int id);

    List<IRelocationServiceCategory> listServiceCategories(Predicate<IRelocationServiceCategory> predicate);

    IRelocationReason getReason(int id);

    List<IRelocationReason> listReasons(Predicate<IRelocationReason> predicate);

    IAgencyPayer getAgencyPayer(int id);

    List<IAgencyPayer> listAgencyPayers(Predicate<IAgencyPayer> predicate);

    /**
     * updateRemarks is an int rather than a boolean, so the values it accepts are set by the
     * implementation; StatusException is declared next to the store failure.
     */
    void updateVisitPlaceRemarks(int visitId, int expatVisitId, int updateRemarks, String remarks)
        throws ItemStoreException, StatusException;

    /**
     * Unlike updateVisitPlaceRemarks it returns a Trove TIntList, a primitive int list, which
     * callers read through Trove methods rather than java.util.List.
     */
    TIntList updateVisitPlaceChoice(IExpatriate expatriate, int visitId, int choiceIndex)
        throws ItemStoreException, StatusException;

    /**
     * Count and mark pairs: getUncheckedVisitCount reads a number and visitsChecked is the
     * matching write, and the same pattern repeats for appointments.
     */
    int getUncheckedVisitCount(IExpatriate expatriate)
        throws FetchException;

    void visitsChecked(IExpatriate expatriate)
        throws ItemStoreException;

    int getUncheckedAppointmentCount(IExpatriate expatriate)
        throws FetchException;

    void appointmentsChecked(IExpatriate expatriate)
        throws ItemStoreException;
    
    /**
     * The explicit public is redundant on an interface method; unlike getExpatMailId it declares
     * no checked exception.
     */
    public boolean isAcceptableMail(String mail);
    
    long getPlanningReport(IUpdatableUser account,IExpatriate expatriate)
    	throws FetchException;
    
    /**
     * Expat-side update of the caller's own profile: takes the IExpatUser rather than an id, and
     * family changes arrive as a list of IFamilyMemberGeneric plus a Trove int set named
     * removedIds.
     */
    void updateAccount(IExpatUser expatUser,IGender gender,String surName, String givenName, String commonName,
    		String mail, ICallCode codeAddress1, String address1, ICallCode codeAddress2, String address2, String remark,String locale, 
    		LocalDate BirthDate, String bornAt, String mailProf, String iban, LocalDate arrivalDate,String oldAddress,ICountry bornAtCountry,List<IFamilyMemberGeneric> listFamilyMembers,
		TIntSet removedIds)
        throws ItemStoreException;

    /**
     * Staff-side counterpart that targets an expatriate by int id and carries more fields (new and
     * temporary addresses, ameli pass, prefecture); gender sits after surName here, not first as
     * in updateAccount.
     */
    void updateExpat(IStaffUser staffUser , int id ,String surName,IGender gender,String givenName, String commonName,
    		String mail, String mailProf, ICallCode codeAddress1, String address1, ICallCode codeAddress2, String address2, 
    		LocalDate BirthDate, String bornAt,ICountry bornAtCountry,String oldAddress,String newAddress,String addressTemp,String iban,
    		String ameliPass,String Prefecture,String Remark,List<IFamilyMemberGeneric> familyMembers,TIntSet removedIds)throws ItemStoreException;
      
    /**
     * Many String and LocalDate parameters of the same type in a fixed order, so swapped arguments
     * still compile; refRentGuarantee is a boxed Integer that may be null, while the four flags
     * are primitive booleans.
     */
    void updateExpatSocialSecurity(IStaffUser staffUser , int expatId ,String socialSecurityRemark,String socialSecurityRemarkFamily,LocalDate startVisaDate,
    		LocalDate endVisaDate,
    		LocalDate endVisaDateSpouse,
    		LocalDate consulateDate,
    		LocalDate consulateDateFamily,
    		String ameliPass,
    		 String sin,
    		 String spouseSin,
    		 String ameliPassSpouse,
    		 String spouseForeignNumber,
    		 String child1ForeignNumber,
    		 String child2ForeignNumber, 
    		 String expatAmeliMail,
    		 String spouseAmeliMail,
    		 String anefPass,
    		 boolean isSensitive,
    		 boolean isWaitingForCpam,
    		 boolean isWaitingForExpat,
    		 boolean dataConservationAuthorization,
    		 String prefectureValue,
    		 String remarksValue,
    		 Integer refRentGuarantee,
    		 List<IFamilyMemberGeneric> familyMembers,
    		 TIntSet removedIds)throws ItemStoreException;
    
    /**
     * Overlaps updateExpatSocialSecurity on sin, spouseSin, anefPass, both ameli mails, the visa
     * dates and endVisaDateSpouse, which comes last here; the services list passes
     * IExpatriateSfServicePrototype rows and the ref and flag arguments are boxed, so they may be
     * null.
     */
    void updateExpatImmigration(IStaffUser staffUser , int expatId ,LocalDate expatFileLoadDate,
    		 LocalDate temporaryNumberReceptionDate,
    		 LocalDate startVisaDate,
    		 LocalDate endVisaDate,
    		 LocalDate endResPermitDate,
    		  String immigIdSpouse,
    		  String immigIdChild1,
    		 String immigIdChild2,
    		 String immigPwdSpouse,
    		 String immigPwdChild1,
    		 String immigPwdChild2,
    		 String  immigTelSpouse,
    		 String immigTelChild1,
    		 String immigTelChild2,
    		 LocalDate endResPermitDateSpouse,
    		 Integer refImmigrationStatusExpat,
    		 Integer refImmigrationStatusSpouse,
    	    Integer refImmigrationStatusChildren,
    	    Integer refPaperlessImmig,
    	    String immigTelExpat, 
    	    String anefPass,
    	    String expatAmeliMail, 
    	    String spouseAmeliMail,
    	    String commuteTime, 
    	    String sin,
    	    String spouseSin, 
    	    String remarks, List<IExpatriateSfServicePrototype> services,
    	    Boolean hasTrialPeriod,
    	    Boolean dataConservationAuthorization,
    	    LocalDate dateEndOfTemporaryHome,
    	    LocalDate dateGDPRCleared,LocalDate endVisaDateSpouse)
    			throws ItemStoreException;
    
    /**
     * Narrow write of a single field for the expat user, with no other profile data.
     */
    void updateArrivalDate(IExpatUser expatUser, LocalDate arrivalDate) throws ItemStoreException;

    int getExpatMailId(String mail)
        throws FetchException;

    String getExpatCommunication(IExpatriate expat)
        throws FetchException;

    List<IValidatedService> getValidatedServices(IExpatriate expatriate)
        throws FetchException;
    
    List<IServicePack> getServicePacks(IStaffUser staffUser)
        throws FetchException;

    /**
     * Amounts use BigDecimal to keep exact decimal values, while cmrLimitAmount and noticePeriod
     * are nullable Integers; reference choices are passed as objects and the int result comes back
     * from creation.
     */
    int createRelocationHR(IStaffUser agent, IClient client, List<IRelocationService> services, IGender gender, String surName, String givenName,String commonName,
        ICallCode phoneNumberCode, String phoneNumber, IRelocationReason reason, boolean transfer, BigDecimal budget, ILeaseType leaseType,
        BigDecimal monthlyRentAmount, BigDecimal billingFlatFee,BigDecimal deposit, IAgencyPayer agencyPayer, BigDecimal commissionRate, Integer cmrLimitAmount,
        LocalDate serviceStartDate, LocalDate serviceEndDate, LocalDate leaseStartDate, IRentTerminationSender noticeSender, String remarks, Integer noticePeriod,
        BigDecimal extraNotice,String commonExpenses)
        	throws AuthzException,ItemStoreException;
    
    /**
     * Looks up by mail and declares only AuthzException, with no fetch failure.
     */
    int checkRelocation(IStaffUser agent, String mail)
        throws AuthzException;
    
    /**
     * Takes service, service pack and expatriate as int ids instead of the objects that
     * createRelocationHR takes.
     */
    int createRelocationSF(IStaffUser staffUser, int service, int servicePack, int expat,String phoneNumber, String remarks, String comment)
    	throws AuthzException,ItemStoreException;
    
    List<IExpatriateSummaryHR> getCurrentRelocationsHR(IStaffUser staffUser)
        throws FetchException;

    List<IExpatriateSummaryHR> getDoneRelocationsHR(IStaffUser staffUser)
        throws FetchException;

    List<IExpatriateVisitHR> getExpatVisitsHR(IStaffUser staffUser, boolean includeCancelled, boolean includeCompleted, IVisitType visitType,int idClient)
        throws FetchException;

    /**
     * The stats methods return Trove maps keyed by int, with int values for the relocation and
     * usage counts and BigDecimal values for satisfaction.
     */
    TIntIntMap getStatsRelocationsByYear(IStaffUser staffUser)
        throws FetchException;

    TIntObjectMap<BigDecimal> getStatsSatisfactionByYear(IStaffUser staffUser)
        throws FetchException;

    TIntIntMap getStatsServicesTotalUsage(IStaffUser staffUser)
        throws FetchException;

	boolean isCallToActionCalendlyRequired(IExpatriate expatriate)
	    throws FetchException;

	/**
	 * From here the relocation writes declare no checked exceptions, unlike the earlier update
	 * methods, so any failure can only surface as an unchecked exception.
	 */
	void updateSpouseForSocialSecurity(IStaffUser staffUser,int expat,String spouseSurName,String spouseGivenName,LocalDate spouseBirthDate, boolean isWorking, int refPaperless);

	/**
	 * Lease type, rent mode, payer and termination sender are passed as int refs, and
	 * leaseDuration, rentPeriod and noticeDays are nullable Integers.
	 */
	void updateRelocation( IStaffUser staffUser,int relocationId,int refLeaseType,int refRentMode,int refAgencyPayer, int refTerminationSender, Integer leaseDuration, Integer rentPeriod,Integer noticeDays,LocalDate endDate, boolean hasRentGuarantee, boolean hasFurniture,List<IExpatriateSfServicePrototype> services);

	void cancelRelocation(IStaffUser staffUser, int relocationId);

	void terminateRelocation(IStaffUser staffUser, int relocationId);

	/**
	 * Returns an int, unlike cancelRelocation and terminateRelocation, which return nothing.
	 */
	int duplicateRelocation(IStaffUser staffUser, int relocationId);

	void addServiceToExpat(IStaffUser staffUser, int expatId, int serviceType);

	List<ICustomer> getCustomers(IStaffUser staffUser)
		throws FetchException;

	List<ICustomerContact> getCustomerContacts(IStaffUser staffUser)
		throws FetchException;

	/**
	 * Takes no user and declares no exception, unlike the customer reads above it.
	 */
	List<ILocomotionType> getLocomotionTypeList();

	String changePassword(IStaffUser staffUser, int expat);

	/**
	 * The matching date is readable through IExpatriateDetail.getDateGDPRCleared and is also a
	 * parameter of updateExpatImmigration.
	 */
	void requestGDPRClean(IStaffUser staffUser, int expat);
}
