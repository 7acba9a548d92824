/*
 * Read-only EXIF metadata of an image: GPS point, orientation, capture date-time, and camera make
 * and model.
 */
package fr.alnetix.com.sofime.reloc.api.image;

import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;

import java.time.LocalDateTime;

public interface IExifInfo {

	IGisPoint getGpsCoordinates();
	
	IPhoto.Orientation getOrientation();
	
	LocalDateTime getDateTime();
	
	String getMake();
	
	String getModel();
}
