/*
 * Relationship kind with no members of its own: archivable, named and translated;
 * listFamilyRelations lists these and getFamilyRelation fetches one.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface IFamilyRelation
    extends IArchivable, INamed, ITranslated
{
}
