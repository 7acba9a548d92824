/*
 * Reads countries and call codes, as a list or by id, each set with its own last-modified stamp.
 */
package fr.alnetix.com.sofime.reloc.api.location;

import java.util.List;

public interface ILocationService {

	long getCountriesLastModified();
	
	List<ICountry> listCountries();
	
	ICountry getCountry(int countryId);

	long getCallCodesLastModified();
	
	List<ICallCode> listCallCodes();
	
	ICallCode getCallCode(int valueId);
	
}
