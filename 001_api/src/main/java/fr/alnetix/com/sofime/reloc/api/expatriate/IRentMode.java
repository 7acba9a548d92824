/*
 * Named, updatable, sortable rent mode that also carries a technical label beside its name.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

public interface IRentMode extends IUpdatable, INamed, Comparable<IRentMode> {
	public String getTechnicalLabel();
}
