package fr.alnetix.com.sofime.reloc.api.supplier;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;

/**
 * A contact within a {@link ISupplier}.
 *
 */
public interface ISupplierContact extends IArchivable, INamed {

    /**
     * @return the related {@link DB_st_supplier} key
     */
    public int getSupplierId();

    /**
     * @return the contact phone
     */
    public String getTel();

    /**
     * @return the contact email
     */
    public String getEmail();

    /**
     * @return remarks about the contact, if any
     */
    public String getRemarks();

    /**
     * @return the related {@link ISupplier}
     */
    public ISupplier getSupplier();

    /**
     * TODO a support to intensively query those contacts by such flag
     */

    public boolean flagFurniture();

    /**
     * This is a separate getter from flagFurniture, and the interface does not tie the two values
     * together.
     */
    public boolean flagNofurniture();

    public boolean flagVisale();

    public boolean flagGarantMe();

    public boolean flagJobTrialPeriod();

    public boolean flagInstitution();

    /**
     * Each area has its own getter, so the interface allows several areas to be true for one
     * contact.
     */
    public boolean flagParisCenter();

    public boolean flagParisNorth();

    public boolean flagParisSouth();

    public boolean flagParisWest();

    public boolean flagParisEast();

    public boolean flagSuburbWest();

    public boolean flagNeuillyBoulogne();

    public boolean flagOtherSuburbs();

    /**
     * School level and programme flags follow the same pattern of one getter per flag.
     */
    public boolean flagElementary();

    public boolean flagMiddleSchool();

    public boolean flagHighSchool();

    public boolean flagBilingualProgram();

    public boolean flagIntlCourse();

    public boolean flagKindergarden();

    public boolean flagIntlLevelA();

    public boolean flagIbDiploma();

    public boolean flagAlurLaw();

    public boolean flagMailing();

}
