/*
 * Point on a map: GIS coordinates with address, city and a numeric post code.
 */
package fr.alnetix.com.sofime.reloc.api.location;

public interface IMapPoint {

	IGisPoint getGisPoint();
	
	String getAddress();
	
	String getCity();
	
	int getPostCode();

	
}
