/*
 * Loads relocation statuses from the expat_status table into a cache and exposes each one as an
 * immutable record with a label and four role flags. Cache runs the query, ordered by id, and maps
 * each row to a RelocationStatus. The flags are turned into booleans in SQL so the row mapper can
 * read them with getBoolean.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.function.Supplier;

public final
class RelocationStatus
	extends AbstractUpdatableRecord<IRelocationStatus>
	implements IRelocationStatus
{
public static final
class Cache
	extends AbstractUpdatableCache<IRelocationStatus>
{
	private final Supplier<ObjectMapper> _jsonMapperDelegate;

	Cache( final ExpatriateService service)
	{
		super( service::getDataSource, service::getLogger, "expat_status");

		_jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
	}

	@Override
	protected
	String loadCacheSql()
	{
		return "select\n"
			+ "id, ctime, mtime, label, \n"
			+ "is_finished_status=1 as is_finished_status,\n"
			+ "is_starting_status=1 as is_starting_status,\n"
			+ "is_abandonned_status=1 as is_abandonned_status,\n"
			+ "is_comeback_status=1 as is_comeback_status\n"
			+ "from "+this._tableName+"\n"
			+ "order by id";
	}

	@Override
	protected
	IRelocationStatus createRecord( final ResultSet row) throws SQLException
	{
		// Arguments must follow the constructor's parameter order; the four booleans are
		// positional, so swapping two of them still compiles but gives the status the wrong roles.
		return new RelocationStatus(
			row.getInt( "id")
			, row.getTimestamp( "ctime")
			, row.getTimestamp( "mtime")
			, row.getString( "label")
			, row.getBoolean( "is_finished_status")
			, row.getBoolean( "is_starting_status")
			, row.getBoolean( "is_abandonned_status")
			, row.getBoolean( "is_comeback_status")
			);
	}
}

	private final String _name;
	private final boolean _isFinishedStatus;
	private final boolean _isStartingStatus;
	private final boolean _isAbandonnedStatus;
	private final boolean _isComebackStatus;

	/**
	 * Private, so records are built only by Cache.createRecord.
	 */
	private
	RelocationStatus(
		final int id
		, final Timestamp ctime
		, final Timestamp mtime
		, final String name
		, final boolean isFinishedStatus
		, final boolean isStartingStatus
		, final boolean isAbandonnedStatus
		, final boolean isComebackStatus
		)
	{
		super( id, ctime, mtime);

		_name = name;
		_isFinishedStatus = isFinishedStatus;
		_isStartingStatus = isStartingStatus;
		_isAbandonnedStatus = isAbandonnedStatus;
		_isComebackStatus = isComebackStatus;
	}

	@Override
	public
	String toString()
	{
		// For example, status 3 labelled "X" prints as "3: X".
		return getId() + ": " + getName();
	}

	@Override
	public
	String getName()
	{
		return _name;
	}

	@Override
	public
	boolean isStartingStatus()
	{
		return _isStartingStatus;
	}

	@Override
	public
	boolean isFinishedStatus()
	{
		return _isFinishedStatus;
	}

	@Override
	public
	boolean isAbandonedStatus()
	{
		// Backed by the value read from the is_abandonned_status column.
		return _isAbandonnedStatus;
	}

	@Override
	public
	boolean isComebackStatus()
	{
		return _isComebackStatus;
	}
}
