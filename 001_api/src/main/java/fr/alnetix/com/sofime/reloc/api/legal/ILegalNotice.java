/*
 * Legal notice that has an update stamp, a name and translations.
 */
package fr.alnetix.com.sofime.reloc.api.legal;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface ILegalNotice extends IUpdatable, INamed, ITranslated {

}
