/*
 * Numbered pack tied to one client id, holding its service ids in a Trove primitive int set, so an
 * id appears at most once.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IRow;

import gnu.trove.set.TIntSet;

public interface IServicePack extends IRow, INamed {
	public int	getPackNumber();
	public int	getClientId();
	public TIntSet	getServiceIds();
}
