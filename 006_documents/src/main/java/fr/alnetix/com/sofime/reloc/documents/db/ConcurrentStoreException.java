/*
 * Store-level wrapper that accepts only SQLExceptions DataAccess reports as concurrent-transaction
 * faults. It also hosts the check shared with ConcurrentItemStoreException.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.viewshell.api.connector.StoreException;

import java.sql.SQLException;

public class ConcurrentStoreException extends StoreException {

    /**
     * Returns e unchanged, so it can be used inline inside a super call. Any other fault throws
     * IllegalArgumentException with e as its cause.
     */
    static SQLException checkIsConcurrentTransactionFault(SQLException e) {
        if (!DataAccess.isConcurrentTransactionFault(e)) {
            throw new IllegalArgumentException("unexpected fault type", e);
        }
        return e;
    }

    public ConcurrentStoreException(SQLException cause) {
        super(cause.getMessage(), checkIsConcurrentTransactionFault(cause));
    }
    
    @Override
    public synchronized SQLException getCause() {
        return (SQLException) super.getCause();
    }

}
