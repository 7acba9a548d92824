/*
 * Named storage figure: a file count plus the total size of those files in bytes.
 */
package fr.alnetix.com.sofime.reloc.api.statistics;

import fr.alnetix.com.sofime.reloc.api.data.INamed;

public interface IStorageIndicator extends INamed {
    public int getFileCount();
    public long getFileStorageUsage();            // size in bytes
}
