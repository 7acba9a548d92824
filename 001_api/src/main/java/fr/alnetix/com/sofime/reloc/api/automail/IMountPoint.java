package fr.alnetix.com.sofime.reloc.api.automail;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

/**
 * An automail mount point.
 * <br>
 */
public interface IMountPoint extends IUpdatable, INamed
{
	
	/**
	 * Adds a single flag to the updatable and named contracts.
	 */
	boolean isExpatriate();
	
} // interface
