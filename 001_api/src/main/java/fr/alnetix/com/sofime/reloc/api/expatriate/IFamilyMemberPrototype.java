/*
 * Adds only a working-in-France flag to the generic family member row.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface IFamilyMemberPrototype
    extends IFamilyMemberGeneric
{
    boolean isWorkingInFrance();
}
