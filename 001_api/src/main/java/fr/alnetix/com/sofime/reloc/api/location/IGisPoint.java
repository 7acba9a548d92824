/*
 * Geographic point held as BigDecimal coordinates, with latitude and longitude bounds.
 */
package fr.alnetix.com.sofime.reloc.api.location;

import java.math.BigDecimal;

public interface IGisPoint {

	BigDecimal MAX_LATITUDE  =	new BigDecimal(90);
	BigDecimal MIN_LATITUDE  =  new BigDecimal(-90);
	BigDecimal MAX_LONGITUDE = new BigDecimal(180);
	BigDecimal MIN_LONGITUDE = new BigDecimal(-180);

	
	BigDecimal getX();
	
	BigDecimal getY();
	
	/**
	 * BigDecimal.equals also compares scale, so a coordinate of 0.00 does not count as zero here.
	 */
	default boolean isZero() {
		return BigDecimal.ZERO.equals(getX()) &&
			BigDecimal.ZERO.equals(getY());
	}
	
}
