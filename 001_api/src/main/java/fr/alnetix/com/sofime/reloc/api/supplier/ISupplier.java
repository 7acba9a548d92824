package fr.alnetix.com.sofime.reloc.api.supplier;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;

/**
 * A supplier in the dictionary.
 *
 */
public interface ISupplier extends IArchivable, INamed {

    /**
     * @return the relative {@link ISupplierType}
     */
    public ISupplierType getType();

    /**
     * @return remarks about the supplier, if any
     */
    public String getRemarks();
}
