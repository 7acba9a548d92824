/*
 * Storage indicator for one document type, with a flag that marks photo types.
 */
package fr.alnetix.com.sofime.reloc.api.statistics;

import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;

public interface IDocumentTypeStorage extends IStorageIndicator {
    IDocumentType getDocumentType();
    boolean isPhotoType();
}
