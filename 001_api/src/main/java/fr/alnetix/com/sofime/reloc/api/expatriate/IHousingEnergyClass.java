/*
 * Plain id and label pair, listed by listHousingEnergyClasses with no predicate or timestamp.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface IHousingEnergyClass
{
    int getId();

    String getLabel();
}
