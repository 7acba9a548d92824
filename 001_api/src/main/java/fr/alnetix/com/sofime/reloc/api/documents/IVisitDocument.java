/*
 * A document attached to a visit, which exposes that visit's id.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

public interface IVisitDocument extends IDocument {

	int getVisitId();
}
