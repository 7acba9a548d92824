/*
 * Empty base class extended by the report data holders; it adds no state.
 */
package fr.alnetix.com.sofime.reloc.reports.relodata;

public class ReloData {

	public ReloData() {
	}
	

}
