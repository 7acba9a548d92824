/*
 * Expatriate user combining IUpdatableUser and IExpatriate and sortable among expatriate users;
 * its directory is narrowed to IExpatDirectory and its default common name is built from the given
 * name and surname.
 */
package fr.alnetix.com.sofime.reloc.api.identity;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;

public interface IExpatUser extends IUpdatableUser, IExpatriate, Comparable<IExpatUser> {
	@Override
	public IExpatDirectory	getDirectoryService();
	
	@Override
	public default String getCommonName() {
		// Returns null only when both names are null; otherwise a null name becomes empty, so
		// "Ann" and "Lee" give "Ann Lee", a surname alone gives "Lee", and two empty names give
		// "".
		String surName	= getSurName();
		String givenName = getGivenName();
		
		/*-- No name at all --*/
		if (null == surName && null == givenName) {
			return null;
		}
		
		surName	= null == surName ? "" : surName;
		givenName = null == givenName ? "" : givenName;
		
		final int snLength = surName.length(); 
		final int gnLength = givenName.length();
		
		if (snLength > 0 && gnLength > 0) {
			return givenName + ' ' + surName;
		} else if (snLength > 0) {
			return surName;
		} else {
			return givenName;
		}
	}
}
