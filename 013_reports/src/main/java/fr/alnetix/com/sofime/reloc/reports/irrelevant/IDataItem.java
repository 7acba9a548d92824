/*
 * Marker type that carries no members and bounds the item types built by the paging utility.
 */
package fr.alnetix.com.sofime.reloc.reports.irrelevant;

public interface IDataItem
{
}
