/*
 * Splits a file name into head and tail and returns a resolved variant.
 */
package fr.alnetix.com.sofime.reloc.api.io;

public interface IFileNameConflictResolver {

	String headOf(String name);
	
	String tailOf(String name);
	
	String resolved(String name);
}
