/*
 * Flat HR visit record holding expatriate, client and visit type as int ids rather than objects,
 * unlike IExpatriateVisitSummary; getExpatVisitsHR returns these, filtered by cancelled and
 * completed state.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.time.LocalDate;
import java.time.LocalTime;

public interface IExpatriateVisitHR
    extends IUpdatable
{
    int getExpatriateId();

    int getClientId();

    int getVisitTypeId();

    LocalDate getVisitDate();

    LocalTime getVisitTime();

    String getSubject();

    boolean isCancelled();

    boolean isCompleted();
}
