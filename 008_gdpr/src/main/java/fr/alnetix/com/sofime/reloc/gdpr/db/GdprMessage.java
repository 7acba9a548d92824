/*
 * Represents one row of the gdpr_messages table as an immutable message. The nested Cache loads
 * every row with a single SELECT and turns each row into a record through createRecord. Only Cache
 * can build records, because the constructor is private.
 */
package fr.alnetix.com.sofime.reloc.gdpr.db;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprMessage;
import fr.alnetix.com.sofime.reloc.gdpr.GdprActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * Implementation of IGdprMessage
 */
public final class GdprMessage extends AbstractUpdatableRecord<IGdprMessage> implements IGdprMessage {

	private final String _name;
	private final Locale _locale;
	private final String _text;

	/**
	 * Create new message
	 * 
	 * @param id
	 * @param ctime
	 * @param mtime
	 * @param name
	 * @param locale
	 * @param message
	 */
	private GdprMessage(int id, Timestamp ctime, Timestamp mtime, String name, String locale, String message) {
		super(id, ctime, mtime);

		_name = name;
		// The raw locale text is converted through DataAccess.toCachedLocale, and GdprService
		// matches on the resulting Locale with equals.
		_locale = DataAccess.toCachedLocale(locale);
		_text = message;
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return _name;
	}

	/**
	 * @return the locale
	 */
	@Override
	public Locale getLocale() {
		return _locale;
	}

	/**
	 * @return the text
	 */
	@Override
	public String getText() {
		return _text;
	}

	public static final class Cache extends AbstractUpdatableCache<IGdprMessage> {

		public Cache(final GdprActivator activator) {
			super(activator::getDataSource, activator::getLogger, "gdpr_messages");
		}

		@Override
		protected String loadCacheSql() {
			// Column order here must match the positional reads in createRecord, and the location
			// column becomes the message name.
			return String.format(
				"SELECT id, ctime, mtime, location, locale_text, message "
					+ " FROM %1$s",
				_tableName);
		}

		@Override
		protected IGdprMessage createRecord(final ResultSet row) throws SQLException {

			// Arguments are evaluated left to right, so ++p reads columns 2 to 6 in order: ctime,
			// mtime, location, locale_text, message.
			int p = 0;
			final int id = row.getInt(++p);
			return
			new GdprMessage(
				id, row.getTimestamp(++p), row.getTimestamp(++p),
				row.getString(++p), row.getString(++p), row.getString(++p));
		}
	}

}
