/*
 * A signature file with label and flags, Comparable for sorting; getStaffId returns a boxed
 * Integer, unlike the primitive ids elsewhere.
 */
package fr.alnetix.com.sofime.reloc.api.automail;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

/**
 * Automail outbox signature.
 * <br>
 */
public interface IOutboxSignature extends Comparable<IOutboxSignature>, IUpdatable
{
	String getLabel();
	
	String getFilename();
	
	boolean isSofime();
	
	boolean isAvailable();
	
	boolean isStaffDefault();
	
	Integer getStaffId();
	
} // interface
