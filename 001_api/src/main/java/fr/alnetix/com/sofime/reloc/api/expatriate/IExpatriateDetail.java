/*
 * Full read view of one expatriate, extending the light detail (and so its relocation status) with
 * personal, contact, immigration, social-security, housing and report data. Most ref-prefixed int
 * getters mirror Integer parameters of the update methods in IExpatriateService, so a value read
 * here can be passed back to them. Several values exist in both a boolean and a LocalDate form,
 * and the family comes back as a sorted set.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;

import java.time.LocalDate;
import java.util.SortedSet;

public interface IExpatriateDetail extends IExpatriateLightDetail {
	String getLocale();

	String getHomeMail();

	String getWorkMail();

	String getIban();

	IGender getGender();

	int getRelocationReason();

	/**
	 * Boolean form of the report state; getGeneratingReport and getReportGenerated further down
	 * return LocalDate values under nearly the same names.
	 */
	boolean isGeneratingReport();

	boolean isReportGenerated();

	LocalDate getBirthDate();

	LocalDate getLastActionDate();

	LocalDate getExpatFileLoadDate();

	LocalDate getTemporaryNumberReceptionDate();

	LocalDate getStartVisaDate();

	LocalDate getEndVisaDate();
	
	LocalDate getEndVisaDateSpouse();

	LocalDate getConsulateDate();

	LocalDate getConsulateDateFamily();

	LocalDate getEndResPermitDate();
	
	LocalDate getEndResPermitDateSpouse();

	LocalDate getPrefectureDate();

	LocalDate getPrefectureDateFamily();

	String getBirthPlace();

	ICountry getBirthCountry();

	ICountry getOldCountry();

	String getOldAddress();

	String getNewAddress();
	
	String getAddressTemp();
	
	IMapPoint getJobLocation();

	ICallCode getTelCode1();

	String getTel1();

	ICallCode getTelCode2();

	String getTel2();

	/**
	 * A SortedSet, so iteration follows the set's ordering; IFamilyMemberDetail inherits
	 * Comparable<IFamilyMember>, which gives that order when the set has no comparator.
	 */
	SortedSet<IFamilyMemberDetail> getFamilyMembers();

	String getRemarks();
	
	LocalDate getGeneratingReport();

	LocalDate getReportGenerated();
	
	String getSocialSecurityRemark();

	String getSocialSecurityRemarkFamily();

	String getAmeliPass();

	String getSIN();

	String getSpouseSIN();
	
	String getAmeliPassSpouse();
	
	String getSpouseForeignNumber();

	String getChild1ForeignNumber();

	String getChild2ForeignNumber();

	String getImmigIdSpouse();

	String getImmigIdChild1();

	String getImmigIdChild2();

	String getImmigPwdSpouse();

	String getImmigPwdChild1();

	String getImmigPwdChild2();

	String getImmigTelSpouse();

	String getImmigTelChild1();

	String getImmigTelChild2();
	
	String getImmigTelExpat();
	
	/**
	 * These four flags line up with the isSensitive, isWaitingForCpam, isWaitingForExpat and
	 * dataConservationAuthorization parameters of updateExpatSocialSecurity.
	 */
	boolean getIsSensitive();
	
	boolean getIsWaitingForCpam();
	
	boolean getIsWaitingForExpat();
	
	/**
	 * Primitive boolean here, while updateExpatImmigration takes hasTrialPeriod and
	 * dataConservationAuthorization as Boolean, which may be null.
	 */
	boolean getHasTrialPeriod();
	
	boolean getDataConservationAuthorization();
	
	int getCustomerContactId();
	
	String getCustomerContactName();
	
	String getPrefecture();
	
	String getImmigId();
	
	String getAnefPass();
	
	String getForeignNumber();
	
	String getExpatAmeliMail();
	
	String getSpouseAmeliMail();
	
	boolean hasHousingSurvey();

    boolean hasOnFootAccess();

    boolean hasBikePoint();

    boolean hasPMRAccess();

    String getCommuteTime();

    int getEnergyClass();
    
    /**
     * These refs are primitive ints, whereas the update methods accept them as Integer, so a null
     * sent on update cannot be read back as null from these getters.
     */
    int getRefRentGuarantee();
    
    int getRefPaperlessImmig();
    
    int getRefPaperlessSecu();
    
    int getRefImmigrationStatusExpat();
    
    int getRefImmigrationStatusSpouse();
    
    int getRefImmigrationStatusChildren();
    
    LocalDate getDateEndOfTemporaryHome();

	LocalDate getDateGDPRCleared();
}
