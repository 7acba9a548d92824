/*
 * Gender entry with no members of its own, combining update tracking, a name, translation and
 * natural ordering, which IFamilyRelation lacks.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface IGender
    extends IUpdatable, INamed, ITranslated, Comparable<IGender>
{
}
