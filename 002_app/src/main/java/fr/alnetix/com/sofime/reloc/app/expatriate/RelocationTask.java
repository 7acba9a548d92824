/*
 * Loads relocation tasks from the task table into a cache and exposes each one as an immutable,
 * archivable record. Each task carries a label, its parent service id, an order, a free-task flag
 * with an offset, and a staff id. Cache builds one RelocationTask per row, ordered by id.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final
class RelocationTask
	extends AbstractArchivableRecord<IRelocationTask>
	implements IRelocationTask
{
public static final
class Cache
	extends AbstractUpdatableCache<IRelocationTask>
{
	Cache( final ExpatriateService service)
	{
		super( service::getDataSource, service::getLogger, "task");
	}

	@Override
	protected
	String loadCacheSql()
	{
		return "select\n"
			+ "d.id, d.ctime, d.mtime, d.label, d.task_order, d.is_free_task=1 as free_task, d.free_offset, d.ref_service, d.ref_staff,\n"
			+ "d.is_archived=1 as archived\n"
			+ "from "+this._tableName+" d" + "\n"
			+ "order by d.id";
	}

	@Override
	protected
	RelocationTask createRecord( final ResultSet row) throws SQLException
	{
		// Values are passed in constructor order, which differs from the select order; five of
		// them are ints, so a swap between them compiles silently.
		return new RelocationTask(
			row.getInt( "id")
			, row.getTimestamp( "ctime")
			, row.getTimestamp( "mtime")
			, row.getString( "label")
			, row.getInt( "ref_service")
			, row.getInt( "task_order")
			, row.getBoolean( "free_task")
			, row.getInt( "free_offset")
			, row.getInt( "ref_staff")
			, row.getBoolean( "archived")
			);
	}
}

	private final String _name;
	private final int _serviceId;
	private final int _taskOrder;
	private final boolean _freeTask;
	private final int _freeOffset;
	private final int _staffId;

	private
	RelocationTask(
		final int id
		, final Timestamp ctime
		, final Timestamp mtime
		, final String name
		, final int serviceId
		, final int taskOrder
		, final boolean freeTask
		, final int freeOffset
		, final int staffId
		, final boolean archived
		)
	{
		// The archived flag goes to AbstractArchivableRecord rather than to a field of this class.
		super( id, ctime, mtime, archived);

		_serviceId = serviceId;
		_name = name;
		_freeTask = freeTask;
		_taskOrder = taskOrder;
		_freeOffset = freeOffset;
		_staffId = staffId;
	}

	@Override
	public
	String toString()
	{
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
	int getServiceId()
	{
		return _serviceId;
	}

	@Override
	public
	int getTaskOrder()
	{
		return _taskOrder;
	}

	@Override
	public
	boolean isFreeTask()
	{
		return _freeTask;
	}

	@Override
	public
	int getFreeOffset()
	{
		// Stored exactly as read, with no check against isFreeTask.
		return _freeOffset;
	}

	@Override
	public
	int getStaffId()
	{
		// This is 0 when ref_staff was NULL in the database.
		return _staffId;
	}
}
