/*
 * HR-side expatriate summary adding prefecture and consulate dates and two service lists; returned
 * by getCurrentRelocationsHR and getDoneRelocationsHR.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import java.time.LocalDate;
import java.util.List;

public interface IExpatriateSummaryHR
    extends IExpatriate
{
    LocalDate getPrefectureDate();

    LocalDate getConsulateDate();

    List<IRelocationService> getTaskCreatedServices();

    List<IRelocationService> getTaskShownInMyRelocation();
}
