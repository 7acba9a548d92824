/*
 * Loads rent termination senders from the rent_termination_sender table into a cache and exposes
 * each one as an immutable record with a label and per-locale translations. Cache runs one query
 * per load. A correlated subquery packs the translations of each row into JSON, which is then
 * decoded through the activator's shared ObjectMapper.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentTerminationSender;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final
class RentTerminationSender
	extends AbstractUpdatableRecord<IRentTerminationSender>
	implements IRentTerminationSender
{
public static final
class Cache
	extends AbstractUpdatableCache<IRentTerminationSender>
{
	private final Supplier<ObjectMapper> _jsonMapperDelegate;

	Cache( final ExpatriateService service)
	{
		super( service::getDataSource, service::getLogger, "rent_termination_sender");

		// The activator is resolved now; getSharedJsonMapper runs on each get, so each row uses
		// whatever mapper the activator shares at that moment.
		_jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
	}

	@Override
	protected
	String loadCacheSql()
	{
		return "select\n"
			+ "id, ctime, mtime, label,\n"
			+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from "+this._tableName+"_text where ref_"+this._tableName+" = "+this._tableName+".id )) as translations" + "\n"
			+ "from "+this._tableName+"\n"
			+ "order by id";
	}

	@Override
	protected
	IRentTerminationSender createRecord( final ResultSet row) throws SQLException
	{
		return new RentTerminationSender(
			row.getInt( "id")
			, row.getTimestamp( "ctime")
			, row.getTimestamp( "mtime")
			, row.getString( "label")
			, DataAccess.deserializeTranslations( _jsonMapperDelegate.get(), row.getString("translations"))
			);
	}
}

	private final String _name;
	private final Map<Locale, String> _translations;

	private
	RentTerminationSender(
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
	String toString()
	{
		return getId() + ": " + getName();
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
}
