/*
 * To-do task row for a staff member. It holds welcomer, client and expat ids, task id and
 * deadline, remarks, linked visit date and time, service code and manager, and flags. getRdvTypeId
 * is a boxed Integer and may return null.
 */
package fr.alnetix.com.sofime.reloc.api.staff;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.time.LocalDate;

public interface ITaskTodo extends IUpdatable {

	int getWelcomerId();

	int getClientId();

	int getExpatId();

	String getExpatCn();

	int getTaskId();

	boolean isNextTask();

	LocalDate getDeadline();
	
	String getRemarks();

	int getVisitId();

	LocalDate get_visit_date();

	String get_visit_time();

	int getAutomailoutbox();

	String getServiceCode();

	int getServiceManagerId();

	boolean isSocialSecurity();

	boolean isImmigration();

	Integer getRdvTypeId();
}
