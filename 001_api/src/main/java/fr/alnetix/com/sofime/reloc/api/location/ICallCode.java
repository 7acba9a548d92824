/*
 * International call prefix tied to a country; Comparable, so lists of codes can be sorted.
 */
package fr.alnetix.com.sofime.reloc.api.location;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

public interface ICallCode extends IUpdatable, Comparable<ICallCode> {

	ICountry getCountry();
	
	String getCallPrefix();
}
