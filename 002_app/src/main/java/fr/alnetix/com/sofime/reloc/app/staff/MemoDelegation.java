/*
 * Holds, for one staff id, a list of expat ids and a list of free-task ids as read-only int
 * collections, with equality and hashing based on the staff id alone.
 */
package fr.alnetix.com.sofime.reloc.app.staff;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.staff.IMemoDelegation;

import gnu.trove.TCollections;
import gnu.trove.TIntCollection;
import gnu.trove.list.array.TIntArrayList;

public final class MemoDelegation implements IMemoDelegation
{
	private final int _staffId;
	private final TIntCollection _expatIds, _freeTaskIds;

	MemoDelegation(final int staffId, final int[] expatIds, final int[] freeTaskIds)
	{
		super();

		_staffId = staffId;

		// A null or empty array maps to the shared DataAccess.EMPTY_INT_LIST. Otherwise the values
		// are wrapped in an unmodifiable view.
		_expatIds = expatIds != null && expatIds.length > 0 ?
				TCollections.unmodifiableList(new TIntArrayList(expatIds)) : DataAccess.EMPTY_INT_LIST;

		_freeTaskIds = freeTaskIds != null && freeTaskIds.length > 0 ?
				TCollections.unmodifiableList(new TIntArrayList(freeTaskIds)) : DataAccess.EMPTY_INT_LIST;
	}

	@Override
	public String
	toString()
	{
		return Integer.toString(_staffId, 10);
	}

	@Override
	public int
	hashCode()
	{
		return _staffId;
	}

	/**
	 * Two delegations with the same staff id are equal even when their id lists differ, which
	 * matches hashCode, since hashCode is the staff id itself.
	 */
	@Override
	public boolean
	equals(final Object obj)
	{
		return obj == this || obj != null && getClass().equals(obj.getClass())
				&& _staffId == ((MemoDelegation) obj)._staffId;
	}

	@Override
	public int
	getStaffId()
	{
		return _staffId;
	}

	@Override
	public TIntCollection
	getDelegateExpatIds()
	{
		return _expatIds;
	}

	@Override
	public TIntCollection
	getDelegateFreeTaskIds()
	{
		return _freeTaskIds;
	}
}
