/*
 * Archivable home-search data for a relocation: income and trial period, budgets and grant, rent
 * mode and agency payer ids, temporary housing details, and tour and end dates.
 */
package fr.alnetix.com.sofime.reloc.api.staff;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;

import java.math.BigDecimal;
import java.time.LocalDate;

public interface IHomeSearch extends IArchivable {

	BigDecimal getYearlyIncome();

	boolean hasTrialPeriod();

	int getRentModeId();

	BigDecimal getBudget();

	BigDecimal getCompanyBudget();

	BigDecimal getGrant();

	int getAgencyPaidById();

	String getRemarks();

	BigDecimal getTemporaryHomeBudget();

	String getTemporaryHomeDuration();

	String getTemporaryHomeExpenses();

	LocalDate getTour();

	LocalDate getDateEndOfTemporaryHome();
}
