/*
 * Archivable, named task that refers to a service and a staff member by int id, with an order
 * number, a free-task flag and an offset.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;

public interface IRelocationTask extends IArchivable, INamed {
	public int	getServiceId();
	public int	getTaskOrder();
	public boolean	isFreeTask();
	public int	getFreeOffset();
	public int	getStaffId();
}
