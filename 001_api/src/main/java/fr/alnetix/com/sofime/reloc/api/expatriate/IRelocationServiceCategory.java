/*
 * Category returned by IRelocationService.getCategory; it only combines IUpdatable, INamed,
 * ITranslated and ordering among categories.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface IRelocationServiceCategory extends IUpdatable, INamed, ITranslated, Comparable<IRelocationServiceCategory> {
}
