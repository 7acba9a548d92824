/*
 * Archivable settled-home data: final address, supplier and service ids, floor and door codes,
 * surface, utility contracts, furnished and rent-type flags, rent and deposit, manager, remarks,
 * and arrival and moving dates.
 */
package fr.alnetix.com.sofime.reloc.api.staff;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;

import java.math.BigDecimal;
import java.time.LocalDate;

public interface IHomeSettle extends IArchivable {

	String getAddressFinal();

	int getHomeSearchSupplierId();

	int getHomeSearchServiceId();

	String getFloor();

	String getDigicode1();

	String getDigicode2();

	BigDecimal getSurface();

	String getInsurance();

	String getElectricity();

	String getInternet();

	String getGasContract();

	boolean isFurnished();
	
	boolean isUnfurnished();
	
	boolean isHorsMarche();
	
	boolean isRentTypeCodeCivil();

	boolean isRentTypeLoiAlur();

	boolean isRentTypeHighIncome();

	BigDecimal getRentPrice();

	BigDecimal getDeposit();
	
	String getHousingManager();

	String getRemarks();

	LocalDate getArrival();

	LocalDate getMoving();
}
