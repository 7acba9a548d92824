/*
 * Carries one row of per-client storage totals, keeping only the client id and resolving the
 * client through the owning StatisticsService on each getClient call.
 */
package fr.alnetix.com.sofime.reloc.statistics;

import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.statistics.IClientStorage;

final class ClientStorage extends StorageIndicator implements IClientStorage {

    private final StatisticsService _service;
    private final int _clientId;

    ClientStorage(StatisticsService service, String name, int fileCount, long fileStorageUsage, int clientId) {
        super(name, fileCount, fileStorageUsage);

        _service = service;
        _clientId = clientId;
    }

    @Override
    public IClient getClient() {
        return _service.getClient(_clientId);
    }

    @Override
    public boolean hasClientReference() {
        // Every instance carries a client id, so this is constant.
        return true;
    }
}
