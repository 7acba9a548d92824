/*
 * Loads rent modes, each a display name plus a technical code, from the expat_rent_mode table into
 * a cache of immutable RentMode records. The query has no order by, so rows arrive in database
 * order, while compareTo orders records by name.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentMode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;

public final
class RentMode
	extends AbstractUpdatableRecord<IRentMode>
	implements IRentMode
{
public static final
class Cache
	extends AbstractUpdatableCache<IRentMode>
{
	Cache( final ExpatriateService service)
	{
		super( service::getDataSource, service::getLogger, "expat_rent_mode");
	}

	@Override
	protected
	String loadCacheSql()
	{
		return "select\n"
			+ "id, ctime, mtime, label as name, technicallabel as code\n"
			+ "from "+this._tableName;
	}

	@Override
	protected
	IRentMode createRecord( final ResultSet row) throws SQLException
	{
		return new RentMode(
			row.getInt( "id")
			, row.getTimestamp( "ctime")
			, row.getTimestamp( "mtime")
			, row.getString( "name")
			, row.getString( "code")
			);
	}
}

	private final String _name;
	private final String _code;

	private
	RentMode(
		final int id
		, final Timestamp ctime
		, final Timestamp mtime
		, final String name
		, final String code
		)
	{
		super( id, ctime, mtime);

		_name = name;
		_code = code;
	}

	@Override
	public
	String toString()
	{
		return getId() + ": " + getName();
	}

	@Override
	public
	int compareTo( final IRentMode o)
	{
		// A null argument throws NullPointerException; records with the same id compare as 0 even
		// when their names differ.
		if( this == Objects.requireNonNull( o) || getId() == o.getId())
			return 0;

		// Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		return getName().compareTo( o.getName());
	}

	@Override
	public
	String getName()
	{
		return _name;
	}

	@Override
	public
	String getTechnicalLabel()
	{
		return _code;
	}
}
