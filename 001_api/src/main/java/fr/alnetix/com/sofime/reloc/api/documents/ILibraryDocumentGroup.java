/*
 * A library document group that adds no members of its own, combining the archivable, named and
 * display-ordered contracts and comparable to other groups.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.INamed;

public interface ILibraryDocumentGroup extends IArchivable, INamed, IDisplayOrdered,
		Comparable<ILibraryDocumentGroup> {

}
