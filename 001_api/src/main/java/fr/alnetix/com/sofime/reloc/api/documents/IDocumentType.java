package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.viewshell.api.locale.ITranslated;

/**
 * Describes a document category: remarks, visibility flags and independent category flags. Nothing
 * here keeps the category flags exclusive, so several may be true at once.
 */
public interface IDocumentType extends IArchivable, ITranslated, INamed, IDisplayOrdered,
		Comparable<IDocumentType> {

	String getRemarks();

	/**
	 * There is one visibility boolean per audience, each read separately.
	 */
	boolean getVisibilityExpat();

	boolean getVisibilityHr();

	boolean getVisibilityConsultant();

	String getMount_point();

	/**
	 * Is this document default one. This user define the document is one of
	 * these document required to added to the expat document list, such as
	 * passport, id ards...
	 *
	 * @return {@code true} if it is a default document.
	 */
	boolean isDefault();

	/**
	 * Is this document a personal one. This document should be retrieve by the
	 * expat it-self. He is the only one to view and modify this document.
	 *
	 * @return {@code true} if it is a personal document.
	 */
	boolean isPersonalDoc();

	/**
	 * Is this document a relocation document. Filter to regroup relocation
	 * documents.
	 *
	 * @return {@code true} if it is a relocation document.
	 */
	boolean isReloDoc();

	/**
	 * Is this document related to an administration issue.
	 *
	 * @return {@code true} if it is a administration one.
	 */
	boolean isAdmin();

	/**
	 * Is this document related to moving.
	 *
	 * @return {@code true} if it is related to a moving issue.
	 */
	boolean isMoving();

	/**
	 * Is this documents related to an invoice.
	 *
	 * @return {@code true} if it is related to an invoice.
	 */
	boolean isInvoice();

	/**
	 * Is this document related to an immigration issue.
	 *
	 * @return {@code true} if is is related to an immigration issue.
	 */
	boolean isImmigration();

	/**
	 * Is this document related to a housing issue.
	 * 
	 * @return {@code true} if is is related to a housing issue.
	 */
	boolean isHousing();

	/**
	 * Is this document related to health issue.
	 * 
	 * @return {@code true} if is is related to a health issue.
	 */
	boolean isHealth();

	/**
	 * This flag is separate from isDefault. The two are not tied together in this interface.
	 */
	boolean getRequiredHr();
}
