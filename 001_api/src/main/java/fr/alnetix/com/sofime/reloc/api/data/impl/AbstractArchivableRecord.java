/*
 * Adds a read-only archived flag to the id and the creation and modification times kept by
 * AbstractUpdatableRecord; each constructor hands those to the parent and stores the flag, which
 * isArchived returns.
 */
package fr.alnetix.com.sofime.reloc.api.data.impl;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Implantation partielle d'un objet persistant stocké dans une table PostgreSQL et présentant le champ archived.
 */
public abstract class AbstractArchivableRecord<T extends IArchivable> extends AbstractUpdatableRecord<T> implements IArchivable
{
	private boolean _archived;

	/**
	 * Integer form of the flag: only 1 means archived, so 0, 2 or -1 all give false.
	 */
	protected AbstractArchivableRecord(final int id, final Timestamp ctime, final Timestamp mtime, final int archived)
	{
		this(id, ctime, mtime, archived == 1);
	}

	protected AbstractArchivableRecord(final int id, final Timestamp ctime, final Timestamp mtime, final boolean archived)
	{
		super(id, ctime, mtime);
		_archived = archived;
	}

	protected AbstractArchivableRecord(final int id, final LocalDateTime ctime, final LocalDateTime mtime, final boolean archived)
	{
		super(id, ctime, mtime);
		_archived = archived;
	}

	@Override
	public final boolean isArchived()
	{
		return _archived;
	}
}
