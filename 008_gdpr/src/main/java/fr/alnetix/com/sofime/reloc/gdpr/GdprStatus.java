/*
 * Holds an immutable snapshot of one expat's GDPR clearing state: the two dates, the do-clear
 * flag, and each date pre-formatted as a label for the locale given at construction.
 */
package fr.alnetix.com.sofime.reloc.gdpr;

import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprStatus;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Implementation of IGdprStatus
 */
public class GdprStatus implements IGdprStatus {

	private final Date _gdprDtClearRequest;
	private final Date _gdprDtCleared;
	private final boolean _gdprDoClear;

	private final String _gdprDtClearRequestLabel;
	private final String _gdprDtClearedLabel;

	public GdprStatus(
			final GdprActivator activator, 
			final Locale locale, 
			final Date gdprDtClearRequest,
			final boolean gdprDoClear,
			final Date gdprDtCleared) {

		// SHORT style follows the locale's numeric convention, for example day first for
		// Locale.FRANCE and month first for Locale.US.
		final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);

		// A missing date leaves both the date and its label null, so callers must check either one
		// before use.
		if (gdprDtClearRequest != null) {
			_gdprDtClearRequest = gdprDtClearRequest;
			_gdprDtClearRequestLabel = df.format(gdprDtClearRequest);
		} else {
			_gdprDtClearRequest = null;
			_gdprDtClearRequestLabel = null;
		}

		_gdprDoClear = gdprDoClear;

		if (gdprDtCleared != null) {
			_gdprDtCleared = gdprDtCleared;
			_gdprDtClearedLabel = df.format(gdprDtCleared);
		} else {
			_gdprDtCleared = null;
			_gdprDtClearedLabel = null;
		}
	}

	/**
	 * Get gdpr clear request date
	 * 
	 * @return the gdpr clear request date
	 */
	@Override
	public Date getGdprDtClearRequest() {
		return _gdprDtClearRequest;
	}

	/**
	 * Get gdpr clear date
	 * 
	 * @return the gdpr clear date
	 */
	@Override
	public Date getGdprDtCleared() {
		return _gdprDtCleared;
	}

	/**
	 * Get gdpr do clear
	 * 
	 * @return gdpr do clear
	 */
	@Override
	public boolean isGdprCleared() {
		// Returns the do-clear flag read from the query, not whether a cleared date is present.
		return _gdprDoClear;
	}

	/**
	 * 
	 * @see fr.alnetix.com.sofime.reloc.api.gdpr.IGdprStatus#getGdprDtClearRequestLabel()
	 */
	@Override
	public String getGdprDtClearRequestLabel() {
		return _gdprDtClearRequestLabel;
	}

	/**
	 * 
	 * @see fr.alnetix.com.sofime.reloc.api.gdpr.IGdprStatus#getGdprDtClearedLabel()
	 */
	@Override
	public String getGdprDtClearedLabel() {
		return _gdprDtClearedLabel;
	}
}
