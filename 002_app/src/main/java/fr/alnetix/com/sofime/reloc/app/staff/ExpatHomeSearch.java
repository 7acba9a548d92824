/*
 * Holds one home-search record as immutable values. The constructor passes id, creation and
 * modification times and the archived flag to the archivable base record and stores the rest, and
 * each getter returns its field unchanged. Nothing is validated, so null amounts, text or dates
 * pass straight through to callers.
 */
package fr.alnetix.com.sofime.reloc.app.staff;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.staff.IHomeSearch;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;

final class ExpatHomeSearch extends AbstractArchivableRecord<IHomeSearch> implements IHomeSearch
{
	private final BigDecimal _yearlyIncome;
	private final BigDecimal _budget;

	private final BigDecimal _companyBudget;
	private final BigDecimal _grant;

	private final boolean _hasTrialPeriod;

	/**
	 * Kept as plain ints and exposed as ids through getRentModeId and getAgencyPaidById.
	 */
	private final int _rentMode;
	private final int _agencyPaidBy;

	private final String _remarks;

	private final BigDecimal _temporaryHomeBudget;
	/**
	 * Duration and expenses of the temporary home are free text, unlike its budget, which is a
	 * BigDecimal.
	 */
	private final String _temporaryHomeDuration;
	private final String _temporaryHomeExpenses;

	/**
	 * Date-only values with no time or zone attached.
	 */
	private final LocalDate _tour;
	private final LocalDate _dateEndOfTemporaryHome;

	/**
	 * Arguments do not follow field order: archived sits between temporaryHomeExpenses and tour,
	 * so a caller matching by position must place it there.
	 */
	ExpatHomeSearch(final int id, final Timestamp ctime, final Timestamp mtime,
			final BigDecimal yearlyIncome, final BigDecimal budget,
			final BigDecimal companyBudget, final BigDecimal grant, final boolean hasTrialPeriod,
			final int rentMode, final int agencyPaidBy,
			final String remarks, final BigDecimal temporaryHomeBudget, final String temporaryHomeDuration,
			final String temporaryHomeExpenses, final boolean archived, final LocalDate tour,
			final LocalDate dateEndOfTemporaryHome)
	{
		super(id, ctime, mtime, archived);

		_yearlyIncome = yearlyIncome;
		_budget = budget;
		_companyBudget = companyBudget;
		_grant = grant;
		_hasTrialPeriod = hasTrialPeriod;
		_rentMode = rentMode;
		_agencyPaidBy = agencyPaidBy;
		_remarks = remarks;
		_temporaryHomeBudget = temporaryHomeBudget;
		_temporaryHomeDuration = temporaryHomeDuration;
		_temporaryHomeExpenses = temporaryHomeExpenses;
		_tour = tour;
		_dateEndOfTemporaryHome = dateEndOfTemporaryHome;
	}

	public BigDecimal
	getYearlyIncome()
	{
		return _yearlyIncome;
	}

	public boolean
	hasTrialPeriod()
	{
		return _hasTrialPeriod;
	}

	public int
	getRentModeId()
	{
		return _rentMode;
	}

	public BigDecimal
	getBudget()
	{
		return _budget;
	}

	public BigDecimal
	getCompanyBudget()
	{
		return _companyBudget;
	}

	public BigDecimal
	getGrant()
	{
		return _grant;
	}

	public int
	getAgencyPaidById()
	{
		return _agencyPaidBy;
	}

	public String
	getRemarks()
	{
		return _remarks;
	}

	public BigDecimal
	getTemporaryHomeBudget()
	{
		return _temporaryHomeBudget;
	}

	public String
	getTemporaryHomeDuration()
	{
		return _temporaryHomeDuration;
	}

	public String
	getTemporaryHomeExpenses()
	{
		return _temporaryHomeExpenses;
	}

	public LocalDate
	getTour()
	{
		return _tour;
	}

	public LocalDate
	getDateEndOfTemporaryHome()
	{
		return _dateEndOfTemporaryHome;
	}
}
