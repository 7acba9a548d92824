/*
 * Base class for the document services: it holds the shared activator, configuration,
 * document-type cache and image processor, and provides JDBC helpers that subclasses use to read
 * and write document rows. Document-type lookups all go to one cache built per service instance.
 * SQL failures are wrapped as FetchException or ItemStoreException, with concurrency conflicts
 * given their own subclass. Writes that span several statements expect the caller's connection to
 * have auto-commit turned off. Thumbnail generation reads a file from the table named at
 * construction, converts it and writes it back on a second connection in its own transaction.
 */
package fr.alnetix.com.sofime.reloc.documents;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.api.image.IConversion;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.api.io.IFileSource;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.com.sofime.reloc.documents.db.AbstractDocument;
import fr.alnetix.com.sofime.reloc.documents.db.ConcurrentItemStoreException;
import fr.alnetix.com.sofime.reloc.documents.db.DocumentType;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.sql.DataSource;

import org.slf4j.Logger;

public abstract class AbstractDocumentService implements IDocumentService {
	protected final DocumentsActivator _activator;
	protected final IConfigService _config;
	private final DocumentType.Cache _expatDocumentTypeCache;
	private final IImageProcessor _imageProcessor;
	/**
	 * Table whose file_data, thumb_data and thumb_type columns the thumbnail methods read and
	 * write; it is put into the SQL text with String.format.
	 */
	private final String _tablename;

	public AbstractDocumentService(DocumentsActivator activator, IServiceContext context, String tablename) {
		_activator = activator;
		_config = activator.getConfigService();
		_expatDocumentTypeCache = new DocumentType.Cache(activator);
		_tablename = tablename;
		// The image processor is resolved through the declared-service lookup once, when the
		// service is built, and kept for later thumbnail work.
		_imageProcessor = context.getService(context.getDeclaredService(IImageProcessor.class));
	}

	DataSource getDataSource() {
		return _activator.getDataSource();
	}

	Logger getLogger() {
		return _activator.getLogger();
	}

	ObjectMapper getSharedJsonMapper() {
		return _activator.getSharedJsonMapper();
	}

	public IImageProcessor getImageProcessor() {
		return _imageProcessor;
	}

	public DocumentType.Cache getExpatDocumentTypeCache() {
		return _expatDocumentTypeCache;
	}

	@Override
	public long getDocumentTypeLastModified() {
		return _expatDocumentTypeCache.getLastModified();
	}

	@Override
	public IDocumentType getDocumentType(final int id) {
		return _expatDocumentTypeCache.get(id);
	}

	@Override
	public List<IDocumentType> listDocumentTypes(final Predicate<IDocumentType> predicate) {
		return _expatDocumentTypeCache.list(predicate);
	}

	public static FetchException asFetchException(final Exception cause) {
		return new FetchException("Cannot fetch data, due to " + cause, cause);
	}

	/**
	 * SQL errors that DataAccess reports as concurrent-transaction faults become
	 * ConcurrentItemStoreException, so callers can pick out concurrency conflicts by type; every
	 * other error becomes a plain ItemStoreException.
	 */
	public static ItemStoreException asItemStoreException(final Exception cause) {
		if (cause instanceof SQLException) {
			final SQLException x = (SQLException) cause;
			if (DataAccess.isConcurrentTransactionFault(x))
				return new ConcurrentItemStoreException(x);
		}
		return new ItemStoreException(null, "Cannot store data, due to " + cause, cause);
	}

	public Connection connect() throws SQLException {
		return _activator.getDataSource().getConnection();
	}

	public IMediaType getMediaType(final String mediaType) {
		return _config.getMediaType(mediaType);
	}

	/**
	 * Appends the ids as a comma-separated list, for example ids 1 and 2 give "(1,2)" with
	 * parentheses and "1,2" without; an empty iterable gives "()" or nothing.
	 */
	public static StringBuilder csv(final StringBuilder builder, final Iterable<? extends IUpdatable> values,
			final boolean withParentheses) {
		if (withParentheses) {
			builder.append('(');
		}

		for (final Iterator<? extends IUpdatable> it = values.iterator(); it.hasNext();) {
			builder.append(it.next().getId());

			if (it.hasNext()) {
				builder.append(',');
			}
		}

		if (withParentheses) {
			builder.append(')');
		}

		return builder;
	}

	/**
	 * Makes the link table for oneId hold exactly the given ids, using a delete and then an insert
	 * on the same statement. For oneId 7 and ids 3 and 5 it runs "DELETE ... WHERE refColOne = 7
	 * AND refColMany NOT IN (3,5)" and then inserts (7,3),(7,5), skipping pairs that already
	 * exist.
	 */
	void updateManyToOne(final Statement stmt, final String manyToOneTable, final String refColOne,
			final String refColMany, final int oneId, final List<? extends IUpdatable> many) throws SQLException {
		// Auto-commit must be off so the delete and the insert commit or roll back together in the
		// caller's transaction.
		if (stmt.getConnection().getAutoCommit()) {
			throw new SQLException("auto-commit disallowed");
		}

		final StringBuilder sql = new StringBuilder(512);
		sql.append("DELETE FROM ").append(manyToOneTable);
		sql.append(" WHERE ").append(refColOne).append(" = ").append(oneId);

		// With an empty list the NOT IN clause is left out, so every link for oneId is deleted and
		// no insert runs.
		if (!many.isEmpty()) {
			sql.append(" AND ").append(refColMany).append(" NOT IN (");

			for (final Iterator<? extends IUpdatable> it = many.iterator(); it.hasNext();) {
				sql.append(it.next().getId());

				if (it.hasNext()) {
					sql.append(',');
				}
			}

			sql.append(')');
		}

		stmt.executeUpdate(sql.toString());

		if (!many.isEmpty()) {
			sql.setLength(0);
			sql.append("INSERT INTO ").append(manyToOneTable);
			sql.append(" (").append(refColOne).append(", ").append(refColMany).append(") VALUES ");

			for (final Iterator<? extends IUpdatable> it = many.iterator(); it.hasNext();) {
				sql.append('(').append(oneId).append(',').append(it.next().getId()).append(')');

				if (it.hasNext()) {
					sql.append(',');
				}
			}

			sql.append(" ON CONFLICT DO NOTHING");
			stmt.executeUpdate(sql.toString());
		}
	}

	/**
	 * Binds a file and its metadata to a prepared statement. The data index is always bound, and
	 * each optional index is bound only when it is greater than zero. The hash is stored exactly
	 * as passed in, and a null file source binds SQL NULL to each bound index.
	 */
	void setFileSource(final PreparedStatement stmt, final IFileSource fileSource, final byte[] hash,
			final int parameterIndexOfData, final int parameterIndexOfType, final int parameterIndexOfSize,
			final int parameterIndexOfHash) throws IOException, SQLException {
		if (fileSource != null) {
			stmt.setBinaryStream(parameterIndexOfData, fileSource.get(), fileSource.getFileSize());

			if (parameterIndexOfType > 0) {
				stmt.setString(parameterIndexOfType, fileSource.getType().toString());
			}

			if (parameterIndexOfSize > 0) {
				stmt.setInt(parameterIndexOfSize, (int) fileSource.getFileSize());
			}

			if (parameterIndexOfHash > 0) {
				stmt.setBytes(parameterIndexOfHash, hash);
			}

		} else {
			stmt.setNull(parameterIndexOfData, Types.BINARY);

			if (parameterIndexOfType > 0) {
				stmt.setNull(parameterIndexOfType, Types.VARCHAR);
			}

			if (parameterIndexOfSize > 0) {
				stmt.setNull(parameterIndexOfSize, Types.INTEGER);
			}

			if (parameterIndexOfHash > 0) {
				stmt.setNull(parameterIndexOfHash, Types.BINARY);
			}
		}
	}

	/**
	 * Returns the latest change time in milliseconds across the given tables, counting both their
	 * mtime columns and their deletion entries in last_deleted.
	 */
	public long getMaxMtime(final String... tableNames) throws SQLException {
		if (tableNames == null || tableNames.length == 0)
			throw new IllegalArgumentException("tableNames");

		/**
		 * <code>SELECT MAX(mtime) FROM <i>tableName</i>;</code>
		 */
		final StringBuilder sql = new StringBuilder(tableNames.length * 32);

		// Tables a and b give "SELECT MAX(mtime) FROM a UNION SELECT MAX(mtime) FROM b", followed
		// by the last_deleted query.
		for (final String tableName : tableNames) {
			if (sql.length() > 0) {
				sql.append(" UNION ");
			}

			sql.append("SELECT MAX(mtime) FROM ").append(tableName);
		}

		sql.append(" UNION SELECT MAX(deleted) FROM last_deleted WHERE table_name IN (");
		for (int i = 0, iz = tableNames.length; i < iz; ++i) {
			if (i > 0) {
				sql.append(',');
			}

			// Each table name is wrapped in $$ delimiters so that it becomes a string literal
			// inside the IN list.
			sql.append('$').append('$').append(tableNames[i]).append('$').append('$');
		}

		sql.append(')');

		// Fixed floor: the result never goes below this value, even when every table is empty.
		long max = 1569888000000L;

		try (Connection conn = connect()) {
			try (Statement stmt = DataAccess.createStatement(conn)) {
				try (ResultSet rset = stmt.executeQuery(sql.toString())) {
					while (rset.next()) {
						final ZonedDateTime ts = DataAccess.getZonedDateTime(rset, 1);

						// MAX over an empty table yields NULL, and those rows are skipped.
						if (ts != null) {
							max = Math.max(max, DataAccess.msec(ts));
						}
					}
				}
			}
		}

		return max;
	}

	/**
	 * Builds an A4 portrait thumbnail from the document's stored file and returns true only when
	 * it was written. A row with no file_data returns false.
	 */
	boolean processThumbImage(final AbstractDocument document) throws SQLException {
		final int id = document.getId();
		final IImageProcessor imageProcessor = getImageProcessor();
		final IImageProcessor.ThumbFormat thumbFormat = IImageProcessor.ThumbFormat.a4portrait;

		try (Connection conn = connect()) {
			final String sql = String
					.format("SELECT file_data FROM %s WHERE id = ? AND file_data IS NOT NULL LIMIT 1", _tablename);

			boolean thumbCreated = false;

			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.setInt(1, id);

				try (ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						try (InputStream source = rset.getBinaryStream(1)) {
							final IConversion conversion = imageProcessor.thumb(thumbFormat, document.getFileName(),
									source);

							conversion.convert();

							// This runs on a separate connection while the read connection is
							// still open. If it throws, the outer catch logs the error and
							// thumbCreated stays false.
							updateThumbData(id, conversion.getConvertedData(), conversion.getConvertedType());
							thumbCreated = true;
						} catch (IOException ioFailure) {
							getLogger().error(String.format("Fail to create thumb image due to %s",
									ioFailure.getMessage()));
						}
					}
				}
			} catch (SQLException sqlException) {
				getLogger().error(String.format("Fail to create thumb image due to %s",
						sqlException.getMessage()));
			}

			return thumbCreated;
		}
	}

	private void updateThumbData(final int id, final InputStream thumbData, final IMediaType thumbType)
			throws SQLException {
		try (Connection conn = connect()) {
			// The connection's original auto-commit state is kept so the finally block can restore
			// it.
			final boolean initialAutoCommitState = DataTransaction.tryEnableTransaction(conn);
			
			try {
				final String sql = String.format("UPDATE %s SET thumb_data = ?, thumb_type = ? WHERE id = ?",
						_tablename);
				
				try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
					int parameterIndex = 0;
					
					stmt.setBinaryStream(++parameterIndex, thumbData);
					
					// The stored type is built only from the type and the subtype.
					final String canonicalInputType = thumbType.getType() + '/' + thumbType.getSubtype();
					stmt.setString(++parameterIndex, canonicalInputType);
					
					stmt.setInt(++parameterIndex, id);
					stmt.executeUpdate();
				}
				
				conn.commit();
			} catch (SQLException sqlFailure) {
				// The update is rolled back before the error is rethrown, so a failed write leaves
				// no partial change.
				conn.rollback();
				throw sqlFailure;
			} finally {
				DataTransaction.tryEnableAutoCommitIf(conn, initialAutoCommitState, getLogger());
			}
		}
	}

	public ITrackingService getTrackingService() {
		return _activator.getTrackingService();
	}
}
