/*
 * Read view of a service row linking a staff ref and a service ref, with a creation flag and flags
 * for immigration, social security and temporary housing.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

public interface IExpatriateSfService
    extends IUpdatable
{
	int getRefStaff();

    int getRefService();
    
    boolean isCreated();
    
    boolean isImmigration();

	boolean isImmigrationDCEM();

	boolean isImmigrationFamily();

	boolean isSocialSecurity();

	boolean isSocialSecurityFamily();

	boolean isTempHousing();
}
