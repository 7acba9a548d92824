/*
 * Holds one of a client's two service packs: a name, the client id, the pack number and a
 * read-only set of service ids. The record id is derived from the pack number and the client id,
 * so each client has at most two distinct pack ids.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractRow;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IServicePack;

import gnu.trove.TCollections;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

public final
class ServicePack
	extends AbstractRow
	implements IServicePack
{
	private final String _name;
	private final int _clientId;
	private final int _packNumber; // [1; 2]
	private final TIntSet _serviceIds;

	/**
	 * Throws IllegalArgumentException unless packNumber is 1 or 2; null or empty serviceIds share
	 * DataAccess.EMPTY_INT_SET, and other arrays are copied into a new set in which duplicates
	 * collapse.
	 */
	ServicePack( final int packNumber, final int clientId, final String name, final int[] serviceIds)
	{
		// For example, pack 2 of client 42 gives 2 * 100000000 + 42 = 200000042; ids stay distinct
		// while client ids stay below 100000000. The range check runs only after this call.
		super( packNumber * 1_000_000_00 + clientId); // RECORD ID

		if( packNumber < 1 || packNumber > 2)
			throw new IllegalArgumentException( "packNumber: " + packNumber);

		_name = name;
		_clientId = clientId;
		_packNumber = packNumber;

		// On protège l'ensemble des services en lecture.
		_serviceIds = serviceIds != null && serviceIds.length > 0
			? TCollections.unmodifiableSet( new TIntHashSet( serviceIds))
			: DataAccess.EMPTY_INT_SET;
	}

	@Override
	public String getName() { return _name; }

	@Override
	public int getPackNumber() { return _packNumber; }

	@Override
	public int getClientId() { return _clientId; }

	@Override
	public TIntSet getServiceIds() { return _serviceIds; }

}
