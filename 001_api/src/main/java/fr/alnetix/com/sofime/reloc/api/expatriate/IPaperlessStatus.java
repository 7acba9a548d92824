/*
 * Named paperless status that also exposes an integer identifier.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;

public interface IPaperlessStatus extends INamed {
	public int getId();
}
