/*
 * Staff id with delegate expat ids and free task ids as Trove int collections.
 */
package fr.alnetix.com.sofime.reloc.api.staff;

import gnu.trove.TIntCollection;

public interface IMemoDelegation {

	int getStaffId();
	TIntCollection getDelegateExpatIds();
	TIntCollection getDelegateFreeTaskIds();
}
