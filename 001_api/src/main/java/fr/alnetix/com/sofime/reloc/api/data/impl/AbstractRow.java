package fr.alnetix.com.sofime.reloc.api.data.impl;

import fr.alnetix.com.sofime.reloc.api.data.IRow;

/**
 * Objet persistant identifié par l'id de sa ligne. Deux objets de même classe et de même id sont
 * égaux.
 */
public abstract class AbstractRow implements IRow
{
	protected final int _id;

	protected AbstractRow(final int id)
	{
		_id = id;
	}

	@Override
	public final int getId()
	{
		return _id;
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj == this || obj != null && obj.getClass() == getClass() && ((AbstractRow) obj)._id == _id;
	}

	@Override
	public int hashCode()
	{
		return Integer.hashCode(_id);
	}
}
