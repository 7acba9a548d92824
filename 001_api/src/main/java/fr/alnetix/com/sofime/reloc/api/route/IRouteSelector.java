/*
 * Picks a home address string for a user and holds the theme and style names.
 */
package fr.alnetix.com.sofime.reloc.api.route;

import fr.alnetix.viewshell.api.auth.IUser;

@FunctionalInterface
public interface IRouteSelector {

	String THEME_NAME = "relocation";
	
	String STYLE_NAME = "sofime";
	
	String selectHomeAddress(IUser iUser);
	
}
