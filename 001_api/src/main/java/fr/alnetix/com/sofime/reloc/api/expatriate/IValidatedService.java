/*
 * Updatable record linking a relocation service with a supplier and a staff contact, each returned
 * as a full object rather than an id.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;

public interface IValidatedService extends IUpdatable {
	public IRelocationService	getRelocationService();
	public ISupplier	getSupplier();
	public IStaffUser	getContact();
}
