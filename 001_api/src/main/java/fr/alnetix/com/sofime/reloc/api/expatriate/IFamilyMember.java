/*
 * Adds archiving and natural ordering to the prototype; the ordering lets members sit in a
 * SortedSet.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;

public interface IFamilyMember
    extends IFamilyMemberPrototype, IArchivable, Comparable<IFamilyMember>
{
}
