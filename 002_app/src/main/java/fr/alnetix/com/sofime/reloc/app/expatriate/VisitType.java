/*
 * Loads visit types from the visit_type table into a cache and exposes each one as an immutable
 * record with a label, two behaviour flags, an archived flag and per-locale translations. Cache
 * selects every row ordered by id, converts the integer flags to booleans in SQL and decodes the
 * translations JSON through the activator's shared ObjectMapper. The record keeps its own archived
 * flag, since it extends the updatable record rather than the archivable one.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final
class VisitType
	extends AbstractUpdatableRecord<IVisitType>
	implements IVisitType
{
public static final
class Cache
	extends AbstractUpdatableCache<IVisitType>
{
	private final Supplier<ObjectMapper> _jsonMapperDelegate;

	Cache( final ExpatriateService service)
	{
		super( service::getDataSource, service::getLogger, "visit_type");

		_jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
	}

	@Override
	protected
	String loadCacheSql()
	{
		return "select\n"
			+ "id, ctime, mtime, label, overrides_dt_visit=1 as overrides_dt_visit, use_places=1 as use_places,\n"
			+ "is_archived=1 as archived,\n"
			+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from "+this._tableName+"_text where ref_"+this._tableName+" = "+this._tableName+".id )) as translations" + "\n"
			+ "from "+this._tableName+"\n"
			+ "order by id";
	}

	@Override
	protected IVisitType createRecord( final ResultSet row) throws SQLException
	{
		// The three booleans are positional; keep them in constructor order, which here matches
		// the select list.
		return new VisitType(
			row.getInt( "id")
			, row.getTimestamp( "ctime")
			, row.getTimestamp( "mtime")
			, row.getString( "label")
			, row.getBoolean( "overrides_dt_visit")
			, row.getBoolean( "use_places")
			, row.getBoolean( "archived")
			, DataAccess.deserializeTranslations( _jsonMapperDelegate.get(), row.getString("translations"))
			);
	}
}

	private final String _name;
	private final boolean _overridesVisitDate;
	private final boolean _usingPlaces;
	/**
	 * Kept here because AbstractUpdatableRecord takes no archived flag.
	 */
	private final boolean _archived;
	private final Map<Locale, String> _translations;

	private
	VisitType(
		final int id
		, final Timestamp ctime
		, final Timestamp mtime
		, final String name
		, final boolean overridesVisitDate
		, final boolean usingPlaces
		, final boolean archived
		, final Map<Locale, String> translations
		)
	{
		super( id, ctime, mtime);

		_name = name;
		_overridesVisitDate = overridesVisitDate;
		_usingPlaces = usingPlaces;
		_archived = archived;
		_translations = translations;
	}

	@Override
	public
	String toString()
	{
		return getId() + ": " + getName();
	}

	@Override
	public boolean isArchived() { return _archived; }

	@Override
	public
	String getName()
	{
		return _name;
	}

	@Override
	public
	boolean isOverridingVisitDate()
	{
		return _overridesVisitDate;
	}

	@Override
	public
	boolean isUsingPlaces()
	{
		return _usingPlaces;
	}

	@Override
	public Set<Locale> getTextLocales() { return _translations.keySet(); }

	@Override
	public String getLocalText( final Locale locale) { return _translations.get( locale); }

	@Override
	public String getGlobalText() { return _name; }
}
