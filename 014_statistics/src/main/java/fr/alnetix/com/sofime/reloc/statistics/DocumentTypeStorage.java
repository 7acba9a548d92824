/*
 * Carries one row of per-document-type storage totals and resolves the type id through
 * StatisticsService only when asked. Photo rows have no document type and are flagged instead.
 */
package fr.alnetix.com.sofime.reloc.statistics;

import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.api.statistics.IDocumentTypeStorage;

final class DocumentTypeStorage extends StorageIndicator implements IDocumentTypeStorage {

    private final StatisticsService _service;
    private final int _documentTypeId;
    private final boolean _photo;

    DocumentTypeStorage(StatisticsService service, String name, int fileCount, long fileStorageUsage, int typeId, boolean isPhotoStorage) {
        super(name, fileCount, fileStorageUsage);

        _service = service;
        _documentTypeId = typeId;
        _photo = isPhotoStorage;
    }

    @Override
    public IDocumentType getDocumentType() {
        // Photo rows carry no real type id (StatisticsService passes 0 for them), so null is
        // returned without any lookup.
        if (_photo)
            return null;

        IDocumentType type = _service.getDocumentType(_documentTypeId);

        if (type == null)
            throw new NullPointerException("type: " + _documentTypeId);

        return type;
    }

    @Override
    public boolean isPhotoType() {
        return _photo;
    }
}
