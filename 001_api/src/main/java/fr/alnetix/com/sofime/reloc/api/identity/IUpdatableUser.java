/*
 * Marker combining IUser with IUpdatable, adding no members of its own.
 */
package fr.alnetix.com.sofime.reloc.api.identity;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.viewshell.api.auth.IUser;

public interface IUpdatableUser extends IUser, IUpdatable {
}
