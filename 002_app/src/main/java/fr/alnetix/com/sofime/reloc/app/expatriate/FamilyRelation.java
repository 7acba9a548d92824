/*
 * Loads family relation types from the expat_family_relation table into a cache and turns each row
 * into an immutable record with a label, per-locale translations and an archived flag. The cache
 * gives its SQL and a row mapper to AbstractUpdatableCache, which runs the query. createRecord
 * reads each row's columns by alias and decodes the translation JSON with the activator's shared
 * mapper.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyRelation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class FamilyRelation extends AbstractArchivableRecord<IFamilyRelation> implements IFamilyRelation {

	public static final class Cache extends AbstractUpdatableCache<IFamilyRelation> {

		private final Supplier<ObjectMapper> _jsonMapperDelegate;

		Cache(final ExpatriateService service) {
			super(service::getDataSource, service::getLogger, "expat_family_relation");
			// The activator is fetched once, when the cache is built, while getSharedJsonMapper is
			// called again for every row through this supplier.
			_jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
		}

		@Override
		protected String loadCacheSql() {
			// A correlated subquery folds each relation's expat_family_relation_text rows into one
			// JSON array of code/text objects. In PostgreSQL a relation with no text rows gets an
			// empty array. "is_archived=1" turns the stored flag into a boolean that getBoolean
			// can read.
			return "select\n"
					+ "fr.id, fr.ctime, fr.mtime, fr.label, fr.is_archived=1 as archived,\n"
					+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from expat_family_relation_text where ref_expat_family_relation = fr.id )) as translations\n" +
					"from " + _tableName + " fr\n" +
					"order by fr.id";
		}

		@Override
		protected IFamilyRelation createRecord(final ResultSet row) throws SQLException {
			return new FamilyRelation(
					row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
					row.getString("label"), DataAccess.deserializeTranslations(_jsonMapperDelegate.get(), row.getString("translations")),
					row.getBoolean("archived")
					);
		}

	}

	private final String _name;
	private final Map<Locale, String> _translations;

	private FamilyRelation(final int id, final Timestamp ctime, final Timestamp mtime, final String name, final Map<Locale, String> translations, final boolean archived) {
		super(id, ctime, mtime, archived);
		this._name = name;
		this._translations = translations;
	}

	@Override
	public String toString() {
		return getId() + ": " + getName();
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public Set<Locale> getTextLocales() {
		// Returns the map's key view rather than a copy; these are the locales getLocalText can
		// answer for.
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

}
