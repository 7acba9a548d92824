/*
 * Loads service categories from the service_category table into a cache and exposes each one as an
 * immutable record with a label and per-locale translations. Cache supplies the query and turns
 * each result row into a RelocationServiceCategory. It decodes the JSON translations column
 * through the activator's shared ObjectMapper. Distinct records order themselves by label through
 * AppActivator.COMPARATOR.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationServiceCategory;
import fr.alnetix.com.sofime.reloc.app.AppActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final
class RelocationServiceCategory
	extends AbstractUpdatableRecord<IRelocationServiceCategory>
	implements IRelocationServiceCategory
{
public static final
class Cache
	extends AbstractUpdatableCache<IRelocationServiceCategory>
{
	private final Supplier<ObjectMapper> _jsonMapperDelegate;

	Cache( final ExpatriateService service)
	{
		// The table name given here becomes _tableName, which loadCacheSql splices into both the
		// main table and its "_text" companion table, so changing it changes both parts of the
		// query.
		super( service::getDataSource, service::getLogger, "service_category");

		// The activator is fetched now, when the bound method reference is built;
		// getSharedJsonMapper itself runs on each get, at row time.
		_jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
	}

	@Override
	protected
	String loadCacheSql()
	{
		return "select\n"
			+ "d.id, d.ctime, d.mtime, d.label,\n"
			+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from "+this._tableName+"_text where ref_"+this._tableName+" = d.id )) as translations" + "\n"
			+ "from "+this._tableName+" d" + "\n"
			+ "order by d.label, d.id";
	}

	@Override
	protected
	IRelocationServiceCategory createRecord( final ResultSet row) throws SQLException
	{
		return new RelocationServiceCategory(
			row.getInt( "id")
			, row.getTimestamp( "ctime")
			, row.getTimestamp( "mtime")
			, row.getString( "label")
			, DataAccess.deserializeTranslations( this._jsonMapperDelegate.get(), row.getString("translations"))
			);
	}
}

	private final String _name;
	private final Map<Locale, String> _translations;

	RelocationServiceCategory(
		final int id
		, final Timestamp ctime
		, final Timestamp mtime
		, final String name
		, final Map<Locale, String> translations
		)
	{
		super( id, ctime, mtime);

		_name = name;
		_translations = translations;
	}

	@Override
	public
	String getName()
	{
		return _name;
	}

	@Override
	public Set<Locale> getTextLocales() { return _translations.keySet(); }

	@Override
	public String getLocalText( final Locale locale) { return _translations.get( locale); }

	@Override
	public String getGlobalText() { return _name; }

	@Override
	public
	int compareTo( final IRelocationServiceCategory o)
	{
		// Equal records compare as 0 before any name is read, so compareTo agrees with equals; any
		// other pair is ordered by name only.
		if( this == o || equals( o))
			return 0;

		return AppActivator.COMPARATOR.compare( getName(), o.getName());
	}

	@Override
	public
	String toString()
	{
		return getName();
	}
}
