package fr.alnetix.com.sofime.reloc.api.automail;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

/**
 * Request Remarks Example item.
 * <br>
 */
public interface IRequestRemarksExample extends IUpdatable
{
	/**
	 * IAutoMailService.getDefaultRequestExample returns an instance of this type.
	 */
	String getRemarks();
	
} // interface
