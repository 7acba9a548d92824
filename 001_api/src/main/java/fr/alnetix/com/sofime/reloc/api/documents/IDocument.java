/*
 * Extends a document summary with display ordering and comparison, gives media types for its
 * thumbnail and file, writes either one to a caller's stream, and returns its document type.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.IOException;
import java.io.OutputStream;

public interface IDocument extends IDocumentSummary, IDisplayOrdered, Comparable<IDocument> {

	IMediaType getThumbType();

	IMediaType getFileType();

	void writeThumbTo(final OutputStream out) throws IOException;

	void writeDocumentTo(final OutputStream out) throws IOException;

	IDocumentType getDocumentType();
}
