package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.viewshell.api.fs.IMediaType;

import java.util.List;
import java.util.function.Predicate;

/**
 * Interface documents related data service.
 *
 *
 */
public interface IDocumentService {

	/**
	 * Documents and document types each have their own last-modified value, so changes to each are
	 * tracked apart.
	 */
	long getDocumentsLastModified();

	long getDocumentTypeLastModified();

	/**
	 * The id matches IDocumentSummary.getTypeId.
	 */
	IDocumentType getDocumentType(int typeId);

	IMediaType getMediaType(String mimeType);

	/**
	 * List document types visible by connected user to the given list predicate
	 * filter;
	 *
	 * @param filter document type filter.
	 * @return visible document types.
	 */
	List<IDocumentType> listDocumentTypes(Predicate<IDocumentType> filter);
}
