/*
 * Relocation service contract: archivable, named, translated and sortable, it exposes boolean
 * flags classifying the service, two translated descriptions, a category, a service code and an
 * immigration status reference that, being an Integer, can be null.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.viewshell.api.locale.ITranslated;

import gnu.trove.TIntCollection;

public interface IRelocationService extends IArchivable, INamed, ITranslated, Comparable<IRelocationService> {
	boolean isInternal();
	boolean isAutoAddAtStart();
	boolean isHomeSearch();
	boolean isTempHomeSearch();
	boolean isDepartureHelp();
	boolean showPrestation();
	boolean requiresTelCall();
	boolean isIntlSchool();
	boolean isMobilipass();
	ITranslated getDescriptionHr();
	IRelocationServiceCategory getCategory();
	ITranslated getDescription();
	/**
	 * Supplier ids come as primitive ints in a Trove collection, so no boxed Integer objects are
	 * involved.
	 */
	TIntCollection getSupplierIds();
	public boolean isFreeTask();
	public boolean isShownInMyRelocations();
	public String getServiceCode();
	public Integer getRefImmigrationStatus();
}
