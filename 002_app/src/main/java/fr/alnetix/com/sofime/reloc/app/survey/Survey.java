/*
 * Models a survey definition and its cache. Survey.Cache loads every survey row with its section
 * ids, its translations as a JSON array and its flag columns turned into booleans, and
 * createRecord builds an immutable Survey from each row. Sections are held only as ids.
 * getSections filters the service's sections by membership, and getSection fetches one section by
 * id and checks that it belongs to this survey.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveySection;

import gnu.trove.TCollections;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Survey
	extends AbstractUpdatableRecord<ISurvey>
	implements ISurvey
{
	private final SurveyService _service;
	private final String _name;
	private final Map<Locale, String> _translations;
	private final TIntSet _sectionIds;
	private final boolean _initiallyLocked;
	private final boolean _initiallyHidden;
	private final boolean _sofimeFrontQuickAccess;
	private final boolean _housing;
	private final boolean _archived;


	private Survey(SurveyService service, int id, Timestamp ctime, Timestamp mtime, String name, Map<Locale, String> translations, int[] sectionIds, boolean initiallyLocked,
				   boolean initiallyHidden, boolean sofimeFrontQuickAccess, boolean housing, boolean archived)
	{
		super(id, ctime, mtime);
		_service = service;
		_name = name;
		_translations = translations;
		// The query orders section ids by display_order and then id, but the hash set drops that
		// order, so the order of getSections comes from the service.
		_sectionIds = (sectionIds == null || sectionIds.length <= 0) ? DataAccess.EMPTY_INT_SET : TCollections.unmodifiableSet(new TIntHashSet(sectionIds));
		_initiallyLocked = initiallyLocked;
		_initiallyHidden = initiallyHidden;
		_sofimeFrontQuickAccess = sofimeFrontQuickAccess;
		_housing = housing;
		_archived = archived;
	}


	@Override
	public String toString()
	{
		// Renders as the id and the name, for example "3: Arrival" for survey 3 named Arrival.
		return getId() + ": " + getName();
	}


	@Override
	public String getName()
	{
		return _name;
	}


	@Override
	public boolean isInitiallyLocked()
	{
		return _initiallyLocked;
	}


	@Override
	public boolean isInitiallyHidden()
	{
		return _initiallyHidden;
	}


	@Override
	public boolean isSofimeFrontQuickAccess()
	{
		return _sofimeFrontQuickAccess;
	}


	@Override
	public boolean isHousing()
	{
		return _housing;
	}


	@Override
	public boolean isArchived()
	{
		return _archived;
	}


	@Override
	public List<ISurveySection> getSections()
	{
		// Asks the service again on every call and keeps only sections whose id is in the cached
		// id set.
		return _service.getSurveySections(sec -> _sectionIds.contains(sec.getId()));
	}


	@Override
	public ISurveySection getSection(int id)
	{
		final ISurveySection section = _service.getSurveySection(id);
		// Ownership is checked against the section's own survey id rather than the cached id set,
		// so asking survey 2 for a section whose survey id is 5 returns null, as does an unknown
		// id.
		return (section == null || section.getSurveyId() != getId()) ? null : section;
	}


	@Override
	public Set<Locale> getTextLocales()
	{
		return _translations.keySet();
	}


	@Override
	public String getLocalText(Locale locale)
	{
		return _translations.get(locale);
	}


	@Override
	public String getGlobalText()
	{
		return _name;
	}


	public static final class Cache
		extends AbstractUpdatableCache<ISurvey>
	{
		private final SurveyService _service;

		Cache(SurveyService service)
		{
			super(service::getDataSource, service::getLogger, "survey");
			_service = service;
		}

		@Override
		protected String loadCacheSql()
		{
			// Comparing flag columns with =1 turns a NULL flag into false through getBoolean in
			// createRecord.
			return "select\n"
					+ "s.id, s.ctime, s.mtime, s.name,\n"
					+ "array( select id from survey_section where ref_survey = s.id order by display_order, id ) as sections,\n"
					+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from survey_text where ref_survey = s.id )) as translations,\n"
					+ "s.is_initially_locked=1 as initially_locked, s.is_initially_hidden=1 as initially_hidden, s.is_sf_front_quick_access=1 as sf_front_quick_access, "
					+ "s.is_housing=1 as housing, s.is_archived=1 as archived\n"
					+ "from " + _tableName + " s\n"
					+ "order by s.id";
		}


		@Override
		protected ISurvey createRecord(ResultSet row)
			throws SQLException
		{
			// Arguments follow the constructor's order: locked before hidden, then the front
			// quick-access, housing and archived flags.
			return new Survey(_service, row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"), row.getString("name"),
				DataAccess.deserializeTranslations(_service.getSharedJsonMapper(), row.getString("translations")), DataAccess.getIntArray(row, "sections"),
				row.getBoolean("initially_locked"), row.getBoolean("initially_hidden"), row.getBoolean("sf_front_quick_access"),
				row.getBoolean("housing"), row.getBoolean("archived"));
		}
	}
}
