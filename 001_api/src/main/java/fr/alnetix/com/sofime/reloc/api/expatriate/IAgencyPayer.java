/*
 * Declares no methods of its own; it only combines the updatable, named, translated and comparable
 * contracts under one type.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface IAgencyPayer
    extends IUpdatable, INamed, ITranslated, Comparable<IAgencyPayer>
{
}
