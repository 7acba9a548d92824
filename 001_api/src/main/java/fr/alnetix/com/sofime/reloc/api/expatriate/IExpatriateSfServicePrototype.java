/*
 * Row form passed in lists to updateExpatImmigration and updateRelocation, with validated and
 * removed flags instead of category flags.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IRow;

public interface IExpatriateSfServicePrototype
extends IRow
{
	int getRefStaff();

	int getRefService();
	
	boolean isCreated();

	boolean isValidated();

	boolean isRemoved();
}
