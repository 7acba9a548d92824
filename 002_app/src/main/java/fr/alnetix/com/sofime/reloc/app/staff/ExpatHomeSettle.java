/*
 * Holds a home-settle record as immutable values, with id, creation and modification times and the
 * archived flag handed to the archivable base record. The constructor stores every argument as
 * given except the supplier id, which it zeroes when no positive service id is set. Getters return
 * fields unchanged, and toString renders them as name=value pairs.
 */
package fr.alnetix.com.sofime.reloc.app.staff;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.staff.IHomeSettle;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;

final class ExpatHomeSettle extends AbstractArchivableRecord<IHomeSettle> implements IHomeSettle
{
	private final String _addressFinal;

	/**
	 * _homeSearchSupplierId depends on _homeSearchServiceId; see the constructor.
	 */
	private final int _homeSearchSupplierId;
	private final int _homeSearchServiceId;

	private final String _floor;
	private final String _digicode1;
	private final String _digicode2;
	private final BigDecimal _surface;

	private final String _internet, _insurance,
			_electricity, _gasContract;

	/**
	 * These are independent flags, and nothing here stops _furnished and _unfurnished from both
	 * being true or both false.
	 */
	private final boolean _furnished, _unfurnished, _horsMarche;

	/**
	 * These are also independent flags, so zero, one or several rent types can be set at once.
	 */
	private final boolean _rentTypeCodeCivil, _rentTypeLoiAlur, _rentTypeHighIncome;
	private final BigDecimal _rent, _deposit;
	private final String _housingManager;

	private final String _remarks;

	private final LocalDate _arrival, _moving;

	/**
	 * Covers the fields in declaration order except the three rent-type flags. It adds _id, which
	 * is inherited from the base record; ctime, mtime and archived do not appear. Strings are
	 * quoted, and a null prints as null, e.g. _floor='null'.
	 */
	@Override
	public String
	toString()
	{
		final StringBuilder sb;
		sb = new StringBuilder("ExpatHomeSettle{");
		sb.append("_addressFinal='").append(_addressFinal).append('\'');
		sb.append(", _homeSearchSupplierId=").append(_homeSearchSupplierId);
		sb.append(", _homeSearchServiceId=").append(_homeSearchServiceId);
		sb.append(", _floor='").append(_floor).append('\'');
		sb.append(", _digicode1='").append(_digicode1).append('\'');
		sb.append(", _digicode2='").append(_digicode2).append('\'');
		sb.append(", _surface=").append(_surface);
		sb.append(", _internet='").append(_internet).append('\'');
		sb.append(", _insurance='").append(_insurance).append('\'');
		sb.append(", _electricity='").append(_electricity).append('\'');
		sb.append(", _gasContract='").append(_gasContract).append('\'');
		sb.append(", _furnished=").append(_furnished);
		sb.append(", _unfurnished=").append(_unfurnished);
		sb.append(", _horsMarche=").append(_horsMarche);
		sb.append(", _rent=").append(_rent);
		sb.append(", _deposit=").append(_deposit);
		sb.append(", _housingManager='").append(_housingManager).append('\'');
		sb.append(", _remarks='").append(_remarks).append('\'');
		sb.append(", _arrival=").append(_arrival);
		sb.append(", _moving=").append(_moving);
		sb.append(", _id=").append(_id);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Arguments follow neither field order nor toString order: archived comes after remarks, then
	 * the three rent-type flags, then the two dates.
	 */
	ExpatHomeSettle(final int id, final Timestamp ctime, final Timestamp mtime, final String addressFinal,
			final int homeSearchSupplierId, final int homeSearchServiceId,
			final String floor, final String digicode1, final String digicode2, final BigDecimal surface,
			final String internet, final String insurance,
			final String electricity, final String gasContract,
			final boolean furnished, final boolean unfurnished, final boolean horsMarche,
			final BigDecimal rent, final BigDecimal deposit, final String housingManager,
			final String remarks, final boolean archived, final boolean rentTypeCodeCivil,
			final boolean rentTypeLoiAlur, final boolean rentTypeHighIncome, final LocalDate arrival,
			final LocalDate moving)
	{
		super(id, ctime, mtime, archived);

		_addressFinal = addressFinal;

		_homeSearchServiceId = homeSearchServiceId;
		// The supplier id is kept only when the service id is positive. Service 7 with supplier 42
		// stores 42, while service 0 or -1 with supplier 42 stores 0, so getHomeSearchSupplierId
		// reports 0 whenever no positive service id is set.
		_homeSearchSupplierId = homeSearchServiceId > 0 ? homeSearchSupplierId : 0;

		_floor = floor;
		_digicode1 = digicode1;
		_digicode2 = digicode2;
		_surface = surface;

		_internet = internet;

		_insurance = insurance;

		_electricity = electricity;
		_gasContract = gasContract;

		_furnished = furnished;
		_unfurnished = unfurnished;
		_horsMarche = horsMarche;

		_rentTypeCodeCivil = rentTypeCodeCivil;
		_rentTypeLoiAlur = rentTypeLoiAlur;
		_rentTypeHighIncome = rentTypeHighIncome;

		_rent = rent;
		_deposit = deposit;

		_housingManager = housingManager;

		_remarks = remarks;

		_arrival = arrival;
		_moving = moving;
	}

	public String
	getAddressFinal()
	{
		return _addressFinal;
	}

	public int
	getHomeSearchSupplierId()
	{
		return _homeSearchSupplierId;
	}

	public int
	getHomeSearchServiceId()
	{
		return _homeSearchServiceId;
	}

	public String
	getFloor()
	{
		return _floor;
	}

	public String
	getDigicode1()
	{
		return _digicode1;
	}

	public String
	getDigicode2()
	{
		return _digicode2;
	}

	public BigDecimal
	getSurface()
	{
		return _surface;
	}

	public String
	getInsurance()
	{
		return _insurance;
	}

	public String
	getElectricity()
	{
		return _electricity;
	}

	public String
	getInternet()
	{
		return _internet;
	}

	public String
	getGasContract()
	{
		return _gasContract;
	}

	public boolean
	isFurnished()
	{
		return _furnished;
	}

	public boolean
	isUnfurnished()
	{
		return _unfurnished;
	}

	public boolean
	isHorsMarche()
	{
		return _horsMarche;
	}

	public boolean
	isRentTypeCodeCivil()
	{
		return _rentTypeCodeCivil;
	}

	public boolean
	isRentTypeLoiAlur()
	{
		return _rentTypeLoiAlur;
	}

	public boolean
	isRentTypeHighIncome()
	{
		return _rentTypeHighIncome;
	}

	/**
	 * getRentPrice, not getRent, is the accessor for _rent.
	 */
	public BigDecimal
	getRentPrice()
	{
		return _rent;
	}

	public BigDecimal
	getDeposit()
	{
		return _deposit;
	}

	public String
	getHousingManager()
	{
		return _housingManager;
	}

	public String
	getRemarks()
	{
		return _remarks;
	}

	public LocalDate
	getArrival()
	{
		return _arrival;
	}

	public LocalDate
	getMoving()
	{
		return _moving;
	}
}
