/*
 * Lease type contract: it extends IUpdatable, INamed and IDisplayOrdered, sorts against other
 * lease types, and adds flags for budget, company budget and grant.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

public interface ILeaseType extends IUpdatable, INamed, IDisplayOrdered, Comparable<ILeaseType> {
	public boolean isIndicateBudget();
	public boolean isIndicateCompanyBudget();
	public boolean isIndicateGrant();
}
