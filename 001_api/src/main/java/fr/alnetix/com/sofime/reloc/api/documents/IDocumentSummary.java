/*
 * Describes a document without its content: file name, remarks, file size, type id, and whether a
 * thumbnail or a file is present.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

public interface IDocumentSummary extends IUpdatable, INamed {

	String getFileName();

	String getRemarks();

	long getFileSize();

	int getTypeId();

	boolean hasThumb();

	boolean hasFile();
}
