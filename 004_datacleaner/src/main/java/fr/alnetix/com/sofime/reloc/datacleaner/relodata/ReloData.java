package fr.alnetix.com.sofime.reloc.datacleaner.relodata;

/**
 * General class to implement as Relocation Data classes to make good use of the Relo classe
 */
public class ReloData {

    public ReloData() {
    }
}
