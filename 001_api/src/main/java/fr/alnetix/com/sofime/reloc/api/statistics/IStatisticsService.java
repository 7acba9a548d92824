/*
 * Fetches storage statistics in three groupings: by client, by document type and by relocation
 * status. Each call can fail with FetchException.
 */
package fr.alnetix.com.sofime.reloc.api.statistics;

import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.List;

public interface IStatisticsService {

    List<IClientStorage> fetchClientStorageStatistics() throws FetchException;

    List<IDocumentTypeStorage> fetchDocumentTypeStorageStatistics() throws FetchException;

    List<IRelocationStatusStorage> fetchRelocationStatusStorageStatistics() throws FetchException;

}
