/*
 * Loads genders from the gender table into a cache and maps each row to an immutable record
 * holding a label and per-locale translations. Unlike the archivable records it has no archived
 * flag. Rows arrive sorted by label then id. In memory, records order by comparing their names
 * with AppActivator.COMPARATOR, and the label doubles as the global text and the toString result.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.app.AppActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class Gender extends AbstractUpdatableRecord<IGender> implements IGender {

	public static final class Cache extends AbstractUpdatableCache<IGender> {

		private final Supplier<ObjectMapper> _jsonMapperDelegate;

		Cache(final ExpatriateService service) {
			super(service::getDataSource, service::getLogger, "gender");
			// Binds the activator returned now; the shared JSON mapper itself is requested anew
			// for each row decoded.
			_jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
		}

		@Override
		protected String loadCacheSql() {
			// Translations come back as one JSON array of code/text objects per gender, collected
			// from the gender_text rows whose ref_gender matches. In PostgreSQL a gender without
			// text rows yields an empty array.
			return "select\n"
					+ "g.id, g.ctime, g.mtime, g.label,\n"
					+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from gender_text where ref_gender = g.id )) as translations\n" +
					"from " + _tableName + " g\n"
					+ "order by g.label, g.id";
		}

		@Override
		protected IGender createRecord(final ResultSet row) throws SQLException {
			return new Gender(
					row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
					row.getString("label"), DataAccess.deserializeTranslations(_jsonMapperDelegate.get(), row.getString("translations"))
					);
		}

	}

	private final String _name;
	private final Map<Locale, String> _translations;

	Gender(final int id, final Timestamp ctime, final Timestamp mtime, final String name, final Map<Locale, String> translations) {
		super(id, ctime, mtime);
		this._name = name;
		this._translations = translations;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public Set<Locale> getTextLocales() {
		return _translations.keySet();
	}

	@Override
	public String getLocalText(final Locale locale) {
		return _translations.get(locale);
	}

	@Override
	public String getGlobalText() {
		return _name;
	}

	@Override
	public int compareTo(final IGender o) {
		// Equal records return 0 without comparing names; for any other pair the order depends
		// only on the two names as judged by the shared comparator.
		if ( this == o || equals(o) )
			return 0;
		return AppActivator.COMPARATOR.compare(getName(), o.getName());
	}

	@Override
	public String toString() {
		return getName();
	}

}
