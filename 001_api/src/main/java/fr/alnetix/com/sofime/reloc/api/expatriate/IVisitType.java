/*
 * Archivable, named, translated visit type whose two flags tell whether it overrides the visit
 * date and whether it uses places.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface IVisitType extends IArchivable, INamed, ITranslated {
	public boolean isOverridingVisitDate();
	public boolean isUsingPlaces();
}
