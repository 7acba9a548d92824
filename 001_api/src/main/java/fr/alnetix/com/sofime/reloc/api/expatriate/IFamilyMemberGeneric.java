/*
 * Common row for family members: relationship, names, birth date and remarks; the update methods
 * in IExpatriateService take lists of this type.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IRow;

import java.time.LocalDate;

public interface IFamilyMemberGeneric
    extends IRow
{
    IFamilyRelation getRelationship();

    String getGivenName();

    String getSurName();
    
    LocalDate getBirthDate();

    String getRemarks();
}
