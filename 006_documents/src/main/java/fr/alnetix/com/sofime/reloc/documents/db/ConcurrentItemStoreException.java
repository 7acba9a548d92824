/*
 * Wraps a SQLException that DataAccess classifies as a concurrent-transaction fault in an
 * ItemStoreException. Any other SQLException makes the constructor throw IllegalArgumentException.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.viewshell.api.data.ItemStoreException;

import java.sql.SQLException;

public class ConcurrentItemStoreException extends ItemStoreException {

    public ConcurrentItemStoreException(SQLException cause) {
        super(null, cause.getMessage(), ConcurrentStoreException.checkIsConcurrentTransactionFault(cause));
    }
    
    @Override
    public synchronized SQLException getCause() {
        return (SQLException) super.getCause();
    }

}
