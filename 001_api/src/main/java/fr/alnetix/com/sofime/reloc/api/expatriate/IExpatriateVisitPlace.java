/*
 * One place within a visit, pointing back to its IExpatriateVisit and carrying schedule, location,
 * address lines, supplier, listing data and selection flags. Surface and price are BigDecimal for
 * exact values, and the advert link is a java.net.URL.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalTime;

public interface IExpatriateVisitPlace
    extends IArchivable
{
    IExpatriateVisit getVisit();

    LocalDate getVisitDate();

    LocalTime getVisitTime();

    IMapPoint getLocation();

    String getAddressLine();

    String getCityLine();

    String getPostCodeLine();

    ISupplier getSupplier();

    String getSummary();

    String getRemarks();

    String getRealEstateAgent();

    URL getAdvertUrl();

    BigDecimal getSurface();

    BigDecimal getPrice();

    String getFloor();

    boolean hasElevator();

    boolean isOffMarket();

    /**
     * Three separate choice flags plus isSelected are independent booleans; updateVisitPlaceChoice
     * in IExpatriateService takes a choiceIndex and a visitId to change them.
     */
    boolean isChoice1();

    boolean isChoice2();

    boolean isChoice3();

    boolean isSelected();

    String getContactTel();
}
