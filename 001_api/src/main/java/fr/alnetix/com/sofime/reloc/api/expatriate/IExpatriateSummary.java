/*
 * Expatriate view extended with hidden and locked survey counts and housing search preferences:
 * separate boolean flags for furnished or unfurnished and for each area, so several can be true at
 * once.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface IExpatriateSummary
    extends IExpatriate
{
	int getHiddenSurveyCount();

	int getLockedSurveyCount();

	boolean housingSearchFurniture();

	boolean housingSearchNofurniture();

	boolean housingSearchParisCenter();

	boolean housingSearchParisNorth();

	boolean housingSearchParisSouth();

	boolean housingSearchParisWest();

	boolean housingSearchParisEast();

	boolean housingSearchSuburbWest();

	boolean housingSearchNeuillyBoulogne();

	boolean housingSearchOtherSuburbs();
}
