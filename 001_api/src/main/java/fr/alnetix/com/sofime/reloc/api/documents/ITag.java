package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;

/**
 * Interface to tag/keywords tables.
 *
 */
public interface ITag extends IArchivable, INamed {

}
