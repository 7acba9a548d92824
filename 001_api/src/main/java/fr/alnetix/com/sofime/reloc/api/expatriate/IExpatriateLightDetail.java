/*
 * Adds only the relocation status to IExpatriate; the list reads getActiveExpatriates and
 * getExpatriates return this lighter view.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface IExpatriateLightDetail
    extends IExpatriate
{
    IRelocationStatus getRelocationStatus();
}
