/*
 * Extends a document with its expatriate id, a required flag and the ExpatSn, ExpatGn and ExpatCn
 * strings.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

public interface IExpatDocument extends IDocument {

	public static final String TABLENAME = "expat_document";

	int getExpatId();

	boolean isRequired();

	String getExpatSn();

	String getExpatGn();

	String getExpatCn();
}
