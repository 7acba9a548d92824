/*
 * Relocation reason with no members of its own; it only combines IUpdatable, INamed, ITranslated
 * and ordering among reasons.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface IRelocationReason extends IUpdatable, INamed, ITranslated, Comparable<IRelocationReason> {
}
