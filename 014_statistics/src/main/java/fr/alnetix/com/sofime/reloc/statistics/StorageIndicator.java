/*
 * Immutable base for every storage row: a name (the source table tag from the query), a file count
 * and a total byte size. The getters are final, so subclasses only add their id lookup.
 */
package fr.alnetix.com.sofime.reloc.statistics;

import fr.alnetix.com.sofime.reloc.api.statistics.IStorageIndicator;

abstract class StorageIndicator implements IStorageIndicator {

    private final String _name;
    private final int _fileCount;
    private final long _fileStorageUsage;

    StorageIndicator(String name, int fileCount, long fileStorageUsage) {
        _name = name;
        _fileCount = fileCount;
        _fileStorageUsage = fileStorageUsage;
    }

    @Override
    public String toString() {
        // Display text is the table tag alone, without the counts.
        return _name;
    }

    @Override
    public final int getFileCount() {
        return _fileCount;
    }

    @Override
    public final long getFileStorageUsage() {
        return _fileStorageUsage;
    }

    @Override
    public final String getName() {
        return _name;
    }
}
