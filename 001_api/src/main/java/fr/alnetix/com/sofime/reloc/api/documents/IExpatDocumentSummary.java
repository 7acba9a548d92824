/*
 * A document summary that also carries the expatriate id and a required flag.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

public interface IExpatDocumentSummary extends IDocumentSummary {

	int getExpatId();

	boolean isRequired();
}
