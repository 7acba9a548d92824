/*
 * Carries one row of storage totals per relocation status, keeping the status id and resolving the
 * status through StatisticsService on each call.
 */
package fr.alnetix.com.sofime.reloc.statistics;

import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.statistics.IRelocationStatusStorage;

final class RelocationStatusStorage extends StorageIndicator implements IRelocationStatusStorage {

    private final StatisticsService _service;
    private final int _statusId;

    RelocationStatusStorage(StatisticsService service, String name, int fileCount, long fileStorageUsage, int typeId) {
        super(name, fileCount, fileStorageUsage);

        _service = service;
        _statusId = typeId;
    }

    @Override
    public IRelocationStatus getRelocationStatus() {
        IRelocationStatus status = _service.getRelocationStatus(_statusId);

        // An unknown id is reported as a NullPointerException naming the id, so callers never
        // receive null here.
        if (status == null)
            throw new NullPointerException("type: " + _statusId);

        return status;
    }
}
