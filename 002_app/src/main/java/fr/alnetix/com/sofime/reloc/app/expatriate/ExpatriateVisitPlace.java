/*
 * Holds one place visited during an expatriate visit as an archivable immutable record,
 * normalising its raw inputs in the constructor. Blank text fields become null, and the post code
 * produces a map point only when it is all digits. A malformed advert URL is dropped, and the
 * three choice flags are reduced so at most one is true. The supplier is not stored; it is fetched
 * by id through the parent visit's chain of services when asked for.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisit;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitPlace;
import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;
import fr.alnetix.com.sofime.reloc.api.location.IMapPoint;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.app.location.MapPoint;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Expatriate visit place: location, supplier (real estate), visit description fields.
 *
 */
public final class ExpatriateVisitPlace
        extends AbstractArchivableRecord<IExpatriateVisitPlace>
        implements IExpatriateVisitPlace {
    
    /**
     * Parent visit. getSupplier walks from it to the supplier service, so it must be set on any
     * record with a positive supplier id.
     */
    private final ExpatriateVisit _visit;
    private final int _supplierId;
    private final LocalDate _visitDate;
    private final LocalTime _visitTime;
    private final IMapPoint _location;
    private final String _addressLine;
    private final String _cityLine;
    private final String _postCodeLine;
    private final String _summary;
    private final String _remarks;
    private final String _realEstateAgent;
    private final URL _advertUrl;
    private final BigDecimal _surface;
    private final BigDecimal _price;
    private final String _floor;
    private final boolean _elevator;
    private final boolean _offMarket;
    private final boolean _choice1;
    private final boolean _choice2;
    private final boolean _choice3;
    private final boolean _selected;
    private final String _contactTel;
    
    
    /**
     * The raw address, city and post code are kept as passed, alongside the derived location, so
     * callers can show the text even when no map point could be built.
     */
    ExpatriateVisitPlace(ExpatriateVisit visit, int id, Timestamp ctime, Timestamp mtime, boolean archived, int supplierId, LocalDate visitDate, LocalTime visitTime, IGisPoint coordinates, String summary, String remarks, String realEstateAgent, String address, String city, String postCode, String advertUrl, BigDecimal surface, BigDecimal price, String floor, boolean elevator, boolean offMarket, boolean choice1, boolean choice2, boolean choice3, boolean selected, String contactTel) {
        super(id, ctime, mtime, archived);
        _visit = visit;
        _visitDate = visitDate;
        _visitTime = visitTime;
        // The post code must be digits only. "75008" gives 75008 and "01000" gives 1000 after
        // parsing, while "2A004", " 75008" or an empty string leave the location null.
        _location = ((postCode != null) && (postCode.matches("\\d+")))
                ? new MapPoint(address, city, Integer.parseInt(postCode, 10), coordinates)
                : null
        ;
        _addressLine = address;
        _cityLine = city;
        _postCodeLine = postCode;
        _supplierId = supplierId;
        // Each text field is trimmed and kept only if something remains. So null, "" and "   " all
        // become null, and "  Flat  " is stored as "Flat".
        _summary = ((summary != null && !(summary=summary.trim()).isEmpty()))
                ? summary : null
        ;
        _remarks = ((remarks != null && !(remarks=remarks.trim()).isEmpty()))
                ? remarks : null
        ;
        _realEstateAgent = ((realEstateAgent != null && !(realEstateAgent=realEstateAgent.trim()).isEmpty()))
                ? realEstateAgent : null
        ;
        URL url = null;
        // The URL is trimmed first, and a blank value skips parsing. A value the URL constructor
        // rejects leaves the field null instead of failing the whole record.
        if (advertUrl != null && !(advertUrl=advertUrl.trim()).isEmpty()) {
            try {
                url = new URL(advertUrl);
            } catch (MalformedURLException | RuntimeException ex) {
                // invalid advert URLs are ignored
            }
        }
        _advertUrl = url;
        _surface = surface;
        _price = price;
        _floor = floor;
        _elevator = elevator;
        _offMarket = offMarket;

        _choice1 = choice1;
        // Choice 1 wins over the others: input (true, true, false) gives choice 2 false.
        _choice2 = choice2 && !_choice1;
        // Choice 3 is dropped when choice 1 or the adjusted choice 2 is set. Input (true, true, true) gives
        // (true, false, false), and input (false, true, true) gives (false, true, false).
        _choice3 = choice3 && !_choice1 && !_choice2;
        _selected = selected;

        _contactTel = contactTel;
    }

    @Override
    public IExpatriateVisit getVisit() {
        return _visit;
    }

    
    @Override
    public ISupplier getSupplier() {
        // Returns null without lookup for a supplier id of 0 or less. Otherwise it goes from the
        // visit to the expatriate, its service, the activator and the supplier service, and
        // returns what that service gives for the id.
        return ((_supplierId > 0)
                ? (_visit.getExpatriate().getService().getActivator().getSupplierService()
                    .getSupplier(_supplierId)
                  )
                : null
        )
        ;
    }


    @Override
    public LocalDate getVisitDate() {
        return _visitDate;
    }
    
    @Override
    public LocalTime getVisitTime() {
        return _visitTime;
    }


    @Override
    public IMapPoint getLocation() {
        return _location;
    }

    
    @Override
    public String getAddressLine() {
        return _addressLine;
    }


    @Override
    public String getCityLine() {
        return _cityLine;
    }


    @Override
    public String getPostCodeLine() {
        return _postCodeLine;
    }


    @Override
    public String getSummary() {
        return _summary;
    }


    @Override
    public String getRemarks() {
        return _remarks;
    }


    @Override
    public String getRealEstateAgent() {
        return _realEstateAgent;
    }


    @Override
    public URL getAdvertUrl() {
        return _advertUrl;
    }


    @Override
    public BigDecimal getSurface() {
        return _surface;
    }


    @Override
    public BigDecimal getPrice() {
        return _price;
    }


    @Override
    public String getFloor() {
        return _floor;
    }


    @Override
    public boolean hasElevator() {
        return _elevator;
    }


    @Override
    public boolean isOffMarket() {
        return _offMarket;
    }


    @Override
    public boolean isChoice1() {
        return _choice1;
    }


    @Override
    public boolean isChoice2() {
        return _choice2;
    }


    @Override
    public boolean isChoice3() {
        return _choice3;
    }


    @Override
    public boolean isSelected() {
        return _selected;
    }


    @Override
    public String getContactTel() {
        return _contactTel;
    }

}
