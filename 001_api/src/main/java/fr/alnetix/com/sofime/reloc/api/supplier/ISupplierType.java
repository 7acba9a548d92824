package fr.alnetix.com.sofime.reloc.api.supplier;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;

/**
 * A supplier type within the dictionary.
 *
 */
public interface ISupplierType extends IArchivable, INamed {

    /**
     * @return true if the type designates estate agents.
     */
    public boolean isEstateAgent();
}
