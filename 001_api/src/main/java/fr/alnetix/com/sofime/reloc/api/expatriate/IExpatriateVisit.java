/*
 * Full visit extending the summary with its places, cancelled and completed flags, supplier id,
 * contact phone and transport ref.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import java.util.List;

public interface IExpatriateVisit
    extends IExpatriateVisitSummary
{
    List<IExpatriateVisitPlace> getPlaces();

    boolean isCancelled();

    boolean isCompleted();

    int getSupplierId();

    String getContactTel();

    int getRefTransportation();
}
