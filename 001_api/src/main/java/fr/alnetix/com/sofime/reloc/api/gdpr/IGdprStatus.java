/*
 * GDPR clearing state: request and clear dates as java.sql.Date, a cleared flag, and a text label
 * for each date.
 */
package fr.alnetix.com.sofime.reloc.api.gdpr;

import java.sql.Date;

public interface IGdprStatus {
	public Date	getGdprDtClearRequest();
	public Date	getGdprDtCleared();
	public boolean	isGdprCleared();
	public String	getGdprDtClearRequestLabel();
	public String	getGdprDtClearedLabel();
}
