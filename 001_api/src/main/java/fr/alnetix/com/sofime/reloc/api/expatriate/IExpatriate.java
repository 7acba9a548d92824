/*
 * Core read view of an expatriate: names plus relocation begin, end, arrival and visit dates,
 * layered on update tracking and a client reference; the light detail, summary and HR summary
 * views all extend it.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.identity.IClientReference;

import java.time.LocalDate;

public interface IExpatriate
    extends IUpdatable, IClientReference
{
    String getSurName();

    String getGivenName();

    String getCommonName();
    
    LocalDate getRelocationBegins();

    LocalDate getRelocationEnds();
    
    LocalDate getArrivalDate();
    
    LocalDate getVisitDate();
}
