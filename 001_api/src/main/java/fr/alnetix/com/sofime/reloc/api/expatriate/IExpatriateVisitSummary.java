/*
 * Base visit view holding the expatriate, visit type, date, time, subject, remarks, address and
 * map point; IExpatriateVisit extends it, and getPlannedVisitSummaries returns it directly.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;

import java.time.LocalDate;
import java.time.LocalTime;

public interface IExpatriateVisitSummary extends IUpdatable {
	IExpatriate getExpatriate();

	IVisitType getVisitType();

	LocalDate getVisitDate();

	LocalTime getVisitTime();

	String getSubject();

	String getRemarks();

	String getAddress();

	IMapPoint getLocation();
}
