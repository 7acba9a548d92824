/*
 * Storage indicator grouped under one relocation status, as returned by the statistics service.
 */
package fr.alnetix.com.sofime.reloc.api.statistics;

import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;

public interface IRelocationStatusStorage extends IStorageIndicator {
    IRelocationStatus getRelocationStatus();

}
