/*
 * Named entry exposing an int id, listed by listImmigrationStatus with no filter.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;

public interface IImmigrationStatus
    extends INamed
{
	public int getId();
}
