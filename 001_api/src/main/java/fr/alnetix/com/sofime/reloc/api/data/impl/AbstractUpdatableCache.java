/*
 * Keeps an in-memory, read-only list of one table's rows and reloads it only when the database
 * reports a newer change. get, list, find, size and isEmpty each first call getLastModified, which
 * trusts the stored timestamp for five seconds after a check and otherwise runs revalidateCache.
 * That method reads the newest mtime or deletion time and, when it is newer, rebuilds the list
 * through the subclass's loadCacheSql and createRecord before advancing the timestamp.
 * invalidateCache zeroes both the timestamp and the expiry, so the next read checks and reloads.
 */
package fr.alnetix.com.sofime.reloc.api.data.impl;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Base de cache d'objets persistants stockés dans une table PostgreSQL et disposant de champs de suivi pour
 * mettre en place des caches.
 */
public abstract class AbstractUpdatableCache<T extends IUpdatable>
{
	private final Supplier<DataSource> _dataSourceDelegate;

	private final Supplier<Logger> _loggerDelegate;

	protected final String _tableName;

	/**
	 * Table whose mtime and last_deleted entry decide freshness; it equals _tableName unless the
	 * four-argument constructor sets it apart.
	 */
	protected final String _lastModifiedTableName;

	/**
	 * Epoch milliseconds of the change the current list reflects; 0 means not loaded yet or
	 * invalidated.
	 */
	private final AtomicLong _lastModified;

	/**
	 * Epoch millisecond time until which _lastModified is trusted without querying the database.
	 */
	private final AtomicLong _expires;

	/**
	 * Volatile so that a list built in revalidateCache is seen whole by readers that do not hold
	 * the lock.
	 */
	private volatile List<T> _cache;

	public static long getMaxCacheMtime(final AbstractUpdatableCache<?>... caches)
	{
		// Starts from the same floor that DataAccess.msec gives for a null time, so the result
		// never drops below it, and with no caches it is the floor itself. Each cache's
		// getLastModified may query the database.
		long lm = DataAccess.msec(LocalDate.of(2019, 10, 1).atStartOfDay().atZone(ZoneOffset.UTC));
		for (final AbstractUpdatableCache<?> cache : caches) {
			lm = Math.max(lm, cache.getLastModified());
		}
		return lm;
	}

	protected AbstractUpdatableCache(final Supplier<DataSource> dataSourceDelegate,
			final Supplier<Logger> loggerDelegate, final String tableName)
	{
		this(dataSourceDelegate, loggerDelegate, tableName, tableName);
	}

	protected AbstractUpdatableCache(final Supplier<DataSource> dataSourceDelegate,
			final Supplier<Logger> loggerDelegate, final String tableName, final String lastModifiedTableName)
	{
		_dataSourceDelegate = dataSourceDelegate;
		_loggerDelegate = loggerDelegate;
		_tableName = Objects.requireNonNull(tableName, "tableName");
		_lastModifiedTableName = Objects.requireNonNull(lastModifiedTableName, "lastModifiedTableName");
		_lastModified = new AtomicLong(0);
		_expires = new AtomicLong(0);
		_cache = Collections.emptyList();
	}

	@Override
	public final String toString()
	{
		// Reads the fields directly and does not refresh; the long timestamp is formatted as a
		// date and time, so 0 shows the epoch.
		return String.format("Cache[%s] %03d/%tFT%<tT", _tableName, _cache.size(), _lastModified.get());
	}

	/**
	 * @return le timestamp de la plus récente modification mettant en jeu des lignes en base de données.
	 */
	public final long getLastModified()
	{
		final long lm = _lastModified.get();
		// Fast path without locking: taken only when a load has happened and the five-second
		// window is still open.
		if (lm > 0 && _expires.get() >= System.currentTimeMillis()) {
			return lm;
		}
		revalidateCache();
		return _lastModified.get();
	}

	public final void invalidateCache()
	{
		_expires.set(0);
		_lastModified.set(0);
	}

	private synchronized void revalidateCache()
	{
		try (final Connection conn = _dataSourceDelegate.get().getConnection()) {
			final long lastModified = loadLastModified(conn);
			// Rows are reloaded only when the database time is strictly newer; after
			// invalidateCache the stored 0 lets any positive time through. If the query finds no
			// timestamp at all, 0 stays stored and every read comes back here.
			if (lastModified > _lastModified.get()) {
				loadCache(conn);
				// Set after loadCache so the new timestamp is only recorded once the matching list
				// is in place.
				_lastModified.set(lastModified);
			}
			// The window is renewed even when nothing changed. On SQLException it is not, so the
			// next read tries again.
			_expires.set(System.currentTimeMillis() + 5000);
		} catch (final SQLException e) {
			_loggerDelegate.get().error("Failed to revalidate cache.", e);
		}
	}

	private long loadLastModified(final Connection conn) throws SQLException
	{
		long lastModified = 0;
		// The union adds the table's last deletion time, so a deletion alone also triggers a
		// reload. For example, a max mtime of 10:00 and a deletion at 10:05 give 10:05.
		try (final Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				final ResultSet rset = stmt.executeQuery(
						"select max(mtime) from " + _lastModifiedTableName
								+ " union select deleted from last_deleted where table_name = $$"
								+ _lastModifiedTableName + "$$")) {
			while (rset.next()) {
				final ZonedDateTime ts = DataAccess.getZonedDateTime(rset, 1);
				// max(mtime) is NULL on an empty table, so null rows are skipped.
				if (ts != null) {
					lastModified = Math.max(lastModified, DataAccess.msec(ts));
				}
			}
		}
		return lastModified;
	}

	protected abstract String loadCacheSql();

	private void loadCache(final Connection conn) throws SQLException
	{
		// Sized from the previous load, with at least 8 slots.
		final List<T> cache = new ArrayList<>(Math.max(8, _cache.size()));
		final String sql = loadCacheSql();
		try (final Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				final ResultSet rset = stmt.executeQuery(sql)) {
			while (rset.next()) {
				// A null record fails the whole load with a NullPointerException naming
				// createRecord, and the previous list stays in place.
				cache.add(Objects.requireNonNull(createRecord(rset), "createRecord"));
			}
		}
		if (cache.isEmpty()) {
			_cache = Collections.emptyList();
		} else {
			// Wrapped read-only because the same list is handed out to callers by list(null).
			_cache = Collections.unmodifiableList(cache);
		}
	}

	protected abstract T createRecord(final ResultSet rset) throws SQLException;

	/**
	 * Scans the list in load order and returns the first row with that id, or null when none
	 * matches.
	 */
	public final T get(final int id)
	{
		getLastModified();
		for (final T it : _cache) {
			if (it.getId() == id) {
				return it;
			}
		}
		return null;
	}

	public final List<T> list(final Predicate<T> predicate)
	{
		getLastModified();
		// Takes one snapshot so that a concurrent reload cannot change the list between the check
		// and the filter.
		final List<T> cache = _cache;
		if (predicate == null || cache.isEmpty()) {
			// A null predicate returns the shared read-only list itself rather than a copy.
			return cache;
		}
		return cache.stream().filter(predicate).collect(Collectors.toList());
	}

	public final T find(final Predicate<T> predicate)
	{
		Objects.requireNonNull(predicate, "predicate");
		getLastModified();
		// Returns the first match in load order, or null.
		return _cache.stream().filter(predicate).findFirst().orElse(null);
	}

	public final int size()
	{
		getLastModified();
		return _cache.size();
	}

	public final boolean isEmpty()
	{
		getLastModified();
		return _cache.isEmpty();
	}
}
