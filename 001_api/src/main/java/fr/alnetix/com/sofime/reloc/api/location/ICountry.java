/*
 * Country record with update stamp, name and translations; Comparable, so country lists can be
 * sorted.
 */
package fr.alnetix.com.sofime.reloc.api.location;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.viewshell.api.locale.ITranslated;

public interface ICountry extends IUpdatable, INamed, ITranslated, Comparable<ICountry> {

	
}
