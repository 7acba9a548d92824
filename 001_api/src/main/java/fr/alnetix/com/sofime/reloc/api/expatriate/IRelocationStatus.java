/*
 * Named, updatable relocation status with four boolean flags marking it as starting, finished,
 * abandoned or comeback.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

public interface IRelocationStatus extends IUpdatable, INamed {
	public boolean isStartingStatus();
	public boolean isFinishedStatus();
	public boolean isAbandonedStatus();
	public boolean isComebackStatus();
}
