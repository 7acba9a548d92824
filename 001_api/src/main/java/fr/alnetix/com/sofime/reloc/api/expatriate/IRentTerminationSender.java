/*
 * Rent termination sender with no members of its own beyond IUpdatable, INamed and ITranslated.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface IRentTerminationSender extends IUpdatable, INamed, ITranslated {
}
