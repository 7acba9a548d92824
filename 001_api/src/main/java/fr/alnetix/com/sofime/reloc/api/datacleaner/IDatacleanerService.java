package fr.alnetix.com.sofime.reloc.api.datacleaner;

/**
 * <p>
 * Data cleaner service permits to clean-up old data in database.
 * </p>
 *
 */
public interface IDatacleanerService {
}
