package fr.alnetix.com.sofime.reloc.api.data.impl;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Implantation partielle d'un objet persistant stocké dans une table PostgreSQL et disposant de champs de suivi pour
 * mettre en place des caches.
 */
public abstract class AbstractUpdatableRecord<T extends IUpdatable> extends AbstractRow implements IUpdatable
{
	private final long _ctime;

	private final long _mtime;

	protected AbstractUpdatableRecord(final int id, final Timestamp ctime, final Timestamp mtime)
	{
		super(id);
		// A null timestamp defaults to 1569888000000 (2019-10-01T00:00:00Z), the same value
		// DataAccess.msec uses. The Timestamp's wall-clock fields are read as UTC, not converted.
		_ctime = ctime != null ? DataAccess.msec(DataAccess.utc(ctime)) : 1569888000000L;
		_mtime = mtime != null ? DataAccess.msec(DataAccess.utc(mtime)) : 1569888000000L;
	}

	protected AbstractUpdatableRecord(final int id, final LocalDateTime ctime, final LocalDateTime mtime)
	{
		super(id);
		// The LocalDateTime is also read as UTC, so both constructors give the same milliseconds
		// for the same wall-clock value.
		_ctime = ctime != null ? ctime.toInstant(ZoneOffset.UTC).toEpochMilli() : 1569888000000L;
		_mtime = mtime != null ? mtime.toInstant(ZoneOffset.UTC).toEpochMilli() : 1569888000000L;
	}

	@Override
	public final long getCreated()
	{
		return _ctime;
	}

	@Override
	public final long getLastModified()
	{
		return _mtime;
	}
}
