/*
 * Holds one task-to-do record and passes the expat-task id and the creation and modification times
 * to the updatable base record. Getters return fields as stored, and two derived flags test the
 * service code.
 */
package fr.alnetix.com.sofime.reloc.app.staff;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.staff.ITaskTodo;

import java.sql.Timestamp;
import java.time.LocalDate;

class TaskTodo extends AbstractUpdatableRecord<ITaskTodo> implements ITaskTodo
{

	private final int _welcomerId;
	private final int _clientId;
	private final int _expatId;
	private final int _taskId;
	private final boolean _nextTask;
	private final String _expatName;
	private final String _remarks;
	private final int _automailoutbox;
	private final int _visitId;
	private LocalDate _visit_date;
	private String _visit_time;
	private final LocalDate _deadline;
	private final String _serviceCode;
	private final int _serviceManagerId;

	/**
	 * Boxed, unlike the other ids, so it may be null, and callers unboxing it must check for that.
	 */
	private final Integer _rdvTypeId;

	/**
	 * The first argument becomes the record id in the base class. It is separate from taskId,
	 * which getTaskId returns.
	 */
	TaskTodo(final int expatTaskId,
			final Timestamp ctime, final Timestamp mtime,
			final int welcomerId, final int clientId, final int expatId, final int taskId, final boolean nextTask,
			final String expatName, final String remarks, final int automailoutbox,
			final int visitId, final LocalDate visit_date, final String visit_time, final LocalDate deadline,
			final String serviceCode, final int serviceManagerId, final Integer rdvTypeId)
	{
		super(expatTaskId, ctime, mtime);

		_welcomerId = welcomerId;
		_clientId = clientId;
		_expatId = expatId;
		_taskId = taskId;
		_nextTask = nextTask;
		_expatName = expatName;
		_remarks = remarks;
		_automailoutbox = automailoutbox;
		_visitId = visitId;
		_visit_date = visit_date;
		_visit_time = visit_time;
		_deadline = deadline;
		_serviceCode = serviceCode;
		_serviceManagerId = serviceManagerId;
		_rdvTypeId = rdvTypeId;
	}

	@Override
	public int
	getWelcomerId()
	{
		return _welcomerId;
	}

	@Override
	public int
	getClientId()
	{
		return _clientId;
	}

	@Override
	public int
	getExpatId()
	{
		return _expatId;
	}

	/**
	 * Returns the stored expat name under the Cn accessor name.
	 */
	@Override
	public String
	getExpatCn()
	{
		return _expatName;
	}

	@Override
	public int
	getTaskId()
	{
		return _taskId;
	}

	@Override
	public boolean
	isNextTask()
	{
		return _nextTask;
	}

	@Override
	public String
	getRemarks()
	{
		return _remarks;
	}

	@Override
	public LocalDate
	getDeadline()
	{
		return _deadline;
	}

	@Override
	public String
	getServiceCode()
	{
		return _serviceCode;
	}

	@Override
	public int
	getVisitId()
	{
		return _visitId;
	}

	@Override
	public LocalDate
	get_visit_date()
	{
		return _visit_date;
	}

	@Override
	public String
	get_visit_time()
	{
		return _visit_time;
	}

	@Override
	public int
	getAutomailoutbox()
	{
		return _automailoutbox;
	}

	@Override
	public boolean
	isSocialSecurity()
	{
		// A case-sensitive substring test on the service code, false when the code is null:
		// SocialSecurity gives true, while socialsec gives false.
		return _serviceCode != null ? _serviceCode.contains("SocialSec") : false;
	}

	@Override
	public boolean
	isImmigration()
	{
		// Searching for mmigration, without its first letter, lets both Immigration and
		// immigration match; a null code gives false.
		return _serviceCode != null ? _serviceCode.contains("mmigration") : false;
	}

	@Override
	public int
	getServiceManagerId()
	{
		return _serviceManagerId;
	}

	@Override
	public Integer
	getRdvTypeId()
	{
		return _rdvTypeId;
	}

}
