package fr.alnetix.com.sofime.reloc.api.data.impl;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * <p>
 * A DataTransaction object allows to control transaction within a specified
 * code block. A transaction is started if not already one, and try to restore
 * auto-commit and previous transaction isolation level (if changed) when
 * closing the resource.
 * <p>
 *
 * <p>
 * <strong>Safety:</strong> This object does not protect from unexpected
 * behaviour if the transaction status is changed during the running period
 * (except if commit() method is called).
 * </p>
 *
 */
public class DataTransaction implements AutoCloseable {

	/** Initial auto-commit state of the connection. */
	private boolean _initialAutoCommit;
	/** Initial transaction isolation level of the connection. */
	private Integer _initialIsolationLevel;
	/**
	 * Weak reference to the db connection. Connection usage is out of the scope
	 * of this transaction allocator.
	 */
	private WeakReference<Connection> _connectionRef;

	/**
	 * Set only once commit() succeeds so that close() skips the rollback. begin() clears it again.
	 */
	private boolean _committed;

	/**
	 * Create a new transaction handler for an active connection.
	 * <p>
	 * <strong>Safety:</strong> The connection is only weak-referenced, and is
	 * not expected to be closed while transaction is used. It do not take
	 * ownership nor try to manage connection life-cycle directly. Use
	 * {@code Connection.isClosed} method or call {@code begin} method to verify
	 * connection state prior to use.
	 * </p>
	 *
	 * @param conn an active connection.
	 * @param desiredIsolationLevel isolation level required.
	 * @throws SQLException if isolation level is not valid (using
	 *             {@code java.sql.Connection} constants) or driver does not
	 *             support it.
	 *
	 * @see java.sql.Connection
	 */
	public DataTransaction(final Connection conn, final Integer desiredIsolationLevel)
			throws SQLException {
		// Arguments are checked before any connection state is read or changed, so a rejected
		// argument leaves the connection untouched.
		Objects.requireNonNull(conn, "connection");
		Objects.requireNonNull(desiredIsolationLevel, "transaction isolation level");
		checkIsolationLevel(desiredIsolationLevel);

		_committed = false;
		_connectionRef = new WeakReference<>(conn);
		// Both initial values are captured before either setter runs, because close() restores
		// exactly these values.
		_initialAutoCommit = conn.getAutoCommit();
		_initialIsolationLevel = conn.getTransactionIsolation();

		// Auto-commit is switched off only when it was on, so a connection already in manual mode
		// is joined as it is.
		if (_initialAutoCommit) {
			conn.setAutoCommit(false);
		}
		// The level changes only when it differs. Example: the connection is at READ_COMMITTED and
		// SERIALIZABLE is asked, so it is set, and close() puts READ_COMMITTED back.
		if (!desiredIsolationLevel.equals(_initialIsolationLevel)) {
			try {
				conn.setTransactionIsolation(desiredIsolationLevel);
			} catch (final SQLException e) {
				// No object is returned to close, so auto-commit is put back here.
				if (_initialAutoCommit) {
					try {
						conn.setAutoCommit(true);
					} catch (final SQLException restoreError) {
						e.addSuppressed(restoreError);
					}
				}
				throw e;
			}
		}
	}

	/**
	 * Get active connection.
	 *
	 * @return connection active.
	 * @throws SQLException if connection is no more available.
	 */
	private Connection connection() throws SQLException {
		// A null reference means close() already ran. A cleared one means the connection was
		// collected. Both throw instead of returning null.
		final WeakReference<Connection> ref = _connectionRef;
		final Connection conn = (ref != null) ? ref.get() : null;
		if (conn == null) {
			throw new SQLException("connection de-referenced");
		}
		return conn;
	}

	/**
	 * Apply all operations of the transaction (commit) and mark the
	 * transaction as committed, so that it will not be rolled back on close.
	 *
	 * @throws SQLException if commit fails or if connection is not available.
	 *
	 * @see #begin()
	 */
	public void commit() throws SQLException {
		// The flag is set only after commit returns, so a failed commit leaves it false and
		// close() still rolls back.
		connection().commit();
		_committed = true;
	}

	/**
	 * Permits to restart a new transaction after a call to internal
	 * {@code commit} command for example or like a full reset of internal
	 * transaction state.
	 *
	 * @throws SQLException if connection is no longer available.
	 *
	 * @see #commit()
	 */
	public void begin() throws SQLException {
		// Called only for its check. It throws before the flag is cleared if the connection is
		// gone.
		connection();
		_committed = false;
	}

	/**
	 * Close the transaction if not committed previously by rollback the
	 * transaction (if not committed). Transaction isolation level and
	 * auto-commit will be restored with their initial values.
	 *
	 * @throws SQLException if connection fails while closing current
	 *             transaction.
	 */
	@Override
	public void close() throws SQLException {
		final WeakReference<Connection> ref = _connectionRef;
		final Connection conn = (ref != null) ? ref.get() : null;
		// After a previous close(), or once the connection is collected, close() does nothing, so
		// calling it twice is harmless.
		if (conn == null) {
			return;
		}

		// Rollback if not committed.
		if (!_committed) {
			// The rollback must come before restoring auto-commit. Under JDBC, turning auto-commit
			// back on inside an open transaction commits that transaction.
			conn.rollback();
		}

		// Restore isolation level.
		trySetTransactionIsolation(conn, _initialIsolationLevel);

		// Reset auto-commit.
		if (_initialAutoCommit != conn.getAutoCommit()) {
			conn.setAutoCommit(_initialAutoCommit);
		}

		// Dropping the reference makes later commit() and begin() throw and a second close()
		// return early.
		_connectionRef = null;
	}

	/**
	 * Try to guess the failure due-to unicity constraint trigger by analyzing
	 * the SQLState of the given exception.
	 *
	 * @param e raised exception.
	 * @return {@code true} if it was trigger by a unicity constraint,
	 *         {@code false} otherwise.
	 */
	public static boolean isUniqueViolationFault(final SQLException e) {
		// A driver that reports no SQLState gives null, which compares unequal and yields false.
		final String sqlState = e.getSQLState();
		// Unique constraint violation
		return "23505".equals(sqlState);
	}

	/**
	 * Try to start a new transaction by disabling the auto-commit of a given
	 * connection and returns the initial auto-commit value. Operator should
	 * commit at the end of the code's block as it is bad practice to commit
	 * before the end as all operations may be dependent of each others. In
	 * order to be sure that operator is not forget and that the transaction is
	 * always properly closed, auto-commit MUST be restored.
	 *
	 * @param conn connection to work with.
	 * @return auto-commit initial state.
	 * @throws SQLException if connection driver throws any.
	 *
	 */
	public static boolean tryEnableTransaction(final Connection conn) throws SQLException {
		// The previous state is read before the change so the caller can hand it to
		// tryEnableAutoCommitIf. Auto-commit is set to false even when already false.
		final boolean initialAutoCommitState = conn.getAutoCommit();
		conn.setAutoCommit(false);
		return initialAutoCommitState;
	}

	/**
	 * Restore the auto-commit state to the given connection if the flag is
	 * {@code true} and connection is not {@code null}. Try to restore auto-commit
	 * will always act as nothing happen if an exception occur (with logging).
	 * <p>
	 * <strong>Safety:</strong> This is an internal function and should not be
	 * used unless there is no other way to restore a non automatic commited
	 * state.
	 * </p>
	 *
	 * @param conn connection to restore.
	 * @param autoCommit auto commit state to restore.
	 * @param logger logger for errors if exceptions occur.
	 */
	public static void tryEnableAutoCommitIf(final Connection conn, final boolean autoCommit,
			final Logger logger) {
		// Auto-commit is restored only when the saved flag is true. A failure is logged, not
		// thrown, so an exception already in flight is not replaced. The logger must be non-null
		// when the driver throws.
		if (autoCommit && conn != null) {
			try {
				conn.setAutoCommit(true);
			} catch (final SQLException e) {
				logger.error("Failed to restore auto-commit.", e);
			}
		}
	}

	/**
	 * Check is transaction isolation level is valid.
	 *
	 * @param isolationLevel level to check.
	 * @throws SQLException if isolation level is not valid (using
	 *             {@code java.sql.Connection} constants).
	 *
	 * @see java.sql.Connection
	 */
	private static void checkIsolationLevel(final int isolationLevel) throws SQLException {
		// Only the five Connection constants pass. Any other int throws before the driver is
		// called.
		switch (isolationLevel) {
		case Connection.TRANSACTION_NONE:
		case Connection.TRANSACTION_READ_COMMITTED:
		case Connection.TRANSACTION_READ_UNCOMMITTED:
		case Connection.TRANSACTION_REPEATABLE_READ:
		case Connection.TRANSACTION_SERIALIZABLE:
			break;

		default:
			throw new SQLException("invalid transaction isolation level: " + isolationLevel);
		}
	}

	/**
	 * Try to set transaction isolation level on a given active connection and
	 * returns previous value before the set-up. If new value match previous
	 * one, the function will act as nothing have changed.
	 *
	 * @param conn connection to setup.
	 * @param desiredIsolationLevel level to apply.
	 * @return previous transaction level, or {@code null} if no level given.
	 * @throws SQLException if connection fails or if isolation level is not
	 *             valid (using {@code java.sql.Connection} constants) or
	 *             driver does not support it.
	 *
	 * @see java.sql.Connection
	 */
	public static Integer trySetTransactionIsolation(final Connection conn,
			final Integer desiredIsolationLevel) throws SQLException {
		// A null level means there is nothing to apply. The connection is not touched.
		if (desiredIsolationLevel == null) {
			return null;
		}
		checkIsolationLevel(desiredIsolationLevel);

		final int isolationLevel = conn.getTransactionIsolation();
		// When unchanged, the desired level equals the current one, so the previous level is
		// returned in both cases.
		if (desiredIsolationLevel.equals(isolationLevel)) {
			return desiredIsolationLevel; // Discard.
		}

		conn.setTransactionIsolation(desiredIsolationLevel);
		return isolationLevel;
	}
}
