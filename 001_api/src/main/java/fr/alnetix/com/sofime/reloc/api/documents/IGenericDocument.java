/*
 * Adds no members to the document contract and serves as the generic service's result type.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

public interface IGenericDocument extends IDocument {

}
