/*
 * Loads relocation reasons from the relo_cause table into a cache and maps each row to an
 * immutable record with a label and per-locale translations. Records sort by name using
 * AppActivator.COMPARATOR. The label also serves as the global text and as toString.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationReason;
import fr.alnetix.com.sofime.reloc.app.AppActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class RelocationReason extends AbstractUpdatableRecord<IRelocationReason> implements IRelocationReason {

	public static final class Cache extends AbstractUpdatableCache<IRelocationReason> {

		private final Supplier<ObjectMapper> _jsonMapperDelegate;

		Cache(final ExpatriateService service) {
			super(service::getDataSource, service::getLogger, "relo_cause");
			// Same delegate pattern: the activator is bound here, and its shared mapper is
			// requested for each decoded row.
			_jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
		}

		@Override
		protected String loadCacheSql() {
			// Both the text table and its foreign key are built from _tableName. With "relo_cause"
			// the subquery reads relo_cause_text filtered on ref_relo_cause, so renaming the main
			// table means both of those must carry the new name.
			return "select\n"
					+ "d.id, d.ctime, d.mtime, d.label,\n"
					+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from "+_tableName+"_text where ref_"+_tableName+" = d.id )) as translations\n" +
					"from " + _tableName + " d\n"
					+ "order by d.label, d.id";
		}

		@Override
		protected IRelocationReason createRecord(final ResultSet row) throws SQLException {
			return new RelocationReason(
					row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
					row.getString("label"), DataAccess.deserializeTranslations(_jsonMapperDelegate.get(), row.getString("translations"))
					);
		}

	}

	private final String _name;
	private final Map<Locale, String> _translations;

	RelocationReason(final int id, final Timestamp ctime, final Timestamp mtime, final String name, final Map<Locale, String> translations) {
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
	public int compareTo(final IRelocationReason o) {
		// Equal records tie at 0. Other pairs are ordered by name alone, so two distinct reasons
		// whose labels the comparator judges equal also return 0.
		if ( this == o || equals(o) )
			return 0;
		return AppActivator.COMPARATOR.compare(getName(), o.getName());
	}

	@Override
	public String toString() {
		return getName();
	}

}
