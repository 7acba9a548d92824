/*
 * Staff-side service for relocation follow-up. It reads accessible expats, their to-do tasks,
 * memos, delegations, and home search and settle data. It also writes task status, visits, visit
 * places, and home search and settle records. Nearly every method takes the acting IStaffUser
 * first. Read methods declare FetchException. Most writes declare AuthzException alongside
 * ItemStoreException or StoreException.
 */
package fr.alnetix.com.sofime.reloc.api.staff;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationTask;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntLongMap;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

public interface IStaffService {

	/**
	 * Last-modified stamp for to-do task data; takes no user.
	 */
	long getTasksTodoLastModified();
	
	/**
	 * Trove int-to-long map, so get() on an absent key returns the map's no-entry value rather
	 * than null.
	 */
	TIntLongMap fetchExpatDetailsLastChecked(IStaffUser user) throws FetchException;

	/**
	 * Declares only ItemStoreException, with no AuthzException, unlike most writes here.
	 */
	void expatDetailsChecked(IExpatriate expat, IStaffUser user) throws ItemStoreException;

	/**
	 * Expat ids come back as a primitive Trove int collection, with no boxing.
	 */
	TIntCollection fetchAccessibleExpatIds(IStaffUser user) throws FetchException;

	/**
	 * lang is an int code, not a Locale.
	 */
	List<ITaskTodo> fetchTasksTodo(IStaffUser user, IExpatriate expat, int lang) throws FetchException;

	IExpatriate fetchExpat(IStaffUser user, int expatId) throws FetchException;

	/**
	 * Unlike fetchMemoExpats and fetchMemoTasks, this read may also raise AuthzException.
	 */
	List<IMemoDelegation> fetchMemoDelegation(IStaffUser user) throws FetchException, AuthzException;
	
	List<IExpatriate> fetchMemoExpats(IStaffUser user) throws FetchException;

	List<IRelocationTask> fetchMemoTasks(IStaffUser user, boolean isJoin) throws FetchException;

	/**
	 * Declares StoreException rather than ItemStoreException and returns an int.
	 */
	int createMemo(IStaffUser user, int expatId, int taskId, int age, LocalDate dateStart, String memoText)
			throws StoreException, AuthzException;

	void updateExpatTaskRemarks(IStaffUser user, ITaskTodo task, LocalDate deadLine, boolean isNextTask, String note,
			int config, LocalDate dateOut, LocalTime timeOut) throws ItemStoreException, AuthzException;

	/**
	 * expatTaskDone and expatTaskNA share one parameter list, so a caller switching between them
	 * passes the same values; userId is an int separate from the acting user.
	 */
	void expatTaskDone(IStaffUser user, ITaskTodo task, LocalDate newDeadLine, boolean isNextTask, String note,
			boolean isDone, int userId, LocalDate dateChecked, LocalTime timeChecked)
					throws ItemStoreException, AuthzException;

	void expatTaskNA(IStaffUser user, ITaskTodo task, LocalDate newDeadLine, boolean isNextTask, String note,
			boolean isDone, int userId, LocalDate dateChecked, LocalTime timeChecked)
					throws ItemStoreException, AuthzException;

	void updateVisitTime(IStaffUser user, int visitId, LocalDate dateUpdate, LocalTime timeUpdate)
			throws ItemStoreException, AuthzException;

	void updateVisitPlaceTime(IStaffUser user, int visitId, int placeId, LocalTime timeUpdate)
			throws ItemStoreException, AuthzException;

	IHomeSearch fetchExpatHomeSearch(IStaffUser iUser, int id) throws FetchException, AuthzException;

	IHomeSettle fetchExpatHomeSettle(IStaffUser iUser, int id) throws FetchException, AuthzException;

	/**
	 * Declares no checked exceptions, unlike the other writes, and returns an int.
	 */
	int upsertExpatVisitWithOverride(IStaffUser user, LocalDate dateArrive, String visitRemarks, int idvisittype);

	/**
	 * <p>
	 * Updates relocation data for "Accompagnement à la recherche d'un appartement".
	 * </p>
	 */
	void updateExpatHomeSearchForSF(IStaffUser user, int idexpat, boolean trialPeriod, BigDecimal yearlyIncome,
			BigDecimal budget, BigDecimal companyBudget, BigDecimal grant, int rentModeId, int agencyPaidById,
			String remarks, BigDecimal temporaryHomeBudget, String temporaryHomeDuration,
			String temporaryHomeExpenses, int criteria1, int criteria2, int criteria3, int criteria4, int criteria5,
			int criteria6, int criteria7, int criteria8, int criteria9, int criteria10, LocalDate tour,
			LocalDate secondTour, boolean confirmed) throws ItemStoreException, AuthzException;

	/**
	 * Two overloads: this one has no second tour date, and the next one adds secondTour.
	 */
	void updateExpatHomeSearchForCT(IStaffUser user, int idexpat, boolean confirmed, int criteria1, int criteria2,
			int criteria3, int criteria4, int criteria5, int criteria6, int criteria7, int criteria8, int criteria9,
			int criteria10, LocalDate tour)
					throws ItemStoreException, AuthzException;

	void updateExpatHomeSearchForCT(IStaffUser user, int idexpat, boolean confirmed, int criteria1, int criteria2,
			int criteria3, int criteria4, int criteria5, int criteria6, int criteria7, int criteria8, int criteria9,
			int criteria10, LocalDate tour, LocalDate secondTour)
					throws ItemStoreException, AuthzException;

	void updateVisitAddress(IStaffUser iUser, int visitId, String address, String postcode, String city)
			throws ItemStoreException, AuthzException;

	void updateVisitSupplier(IStaffUser iUser, int visitId, int supplierId)
					throws ItemStoreException, AuthzException;

	void updateVisitRemarks(IStaffUser iUser, int idvisit, String newValue)
					throws ItemStoreException, AuthzException;

	/**
	 * firstId and secondId are boxed Integer, so callers may pass null, unlike the int ids
	 * elsewhere; supplier and service are passed as objects rather than ids.
	 */
	void updateExpatHomeSettle(IStaffUser iUser, int idexpat, String addressFinal, ISupplier supplier,
			IRelocationService service, BigDecimal surface, BigDecimal rentPrice, BigDecimal deposit, String floor,
			String digicode1, String digicode2, String insurance, boolean furnished, boolean unfurnished,
			boolean horsMarche, boolean rentTypeCodeCivil, boolean rentTypeLoiAlur, boolean rentTypeHighIncome,
			String electricity, String internet, String gasContract, String housingManager, String remarks,
			LocalDate arrival, boolean flag1, boolean flag2, boolean flag3, String comment, Integer firstId,
			Integer secondId)
					throws ItemStoreException, AuthzException;

	/**
	 * GPS position is given as a BigDecimal latitude and longitude plus a place id string.
	 */
	int createVisitPlace(IStaffUser iUser, IExpatriate expat, LocalDate date, LocalTime time, ISupplier supplier,
			String label, String address, String city, String postCode, String phone, String contact, String email,
			String remarks, BigDecimal gpsLatitude, BigDecimal gpsLongitude, String googlePlaceId, boolean confirmed,
			boolean selected, int idmedia) throws ItemStoreException, AuthzException;

	/**
	 * Takes visit and place ids and has job and place where createVisitPlace has contact and
	 * googlePlaceId. The order differs too, with phone before address here but after postCode
	 * there, so positional calls must follow each signature.
	 */
	void updateVisitPlace(IStaffUser iUser, IExpatriate expat, int idvisit, int idplace, LocalDate dateVisit,
			LocalTime timeVisit, ISupplier supplier, String label, String phone, String job, String address,
			String city, String postCode, String email, String remarks, BigDecimal gpsLat, BigDecimal gpsLng,
			String place, boolean confirmed, boolean selected, int idmedia)
					throws ItemStoreException, AuthzException;

	void deleteVisitPlace(IStaffUser iUser, IExpatriate expat, int idvisit, int idplace)
			throws ItemStoreException, AuthzException;

	/**
	 * value is the selection flag written for that place within the visit.
	 */
	void selectVisitPlace(IStaffUser iUser, IExpatriate expat, int idvisit, int idplace, ISupplier supplier,
			boolean value) throws ItemStoreException, AuthzException;
	
	/**
	 * Takes a raw expat id and no user, and declares no checked exceptions.
	 */
	void updateTaskSocialSecurityInfo(int expatId, String socialSecurity, LocalDate taskDatePlan);

}
