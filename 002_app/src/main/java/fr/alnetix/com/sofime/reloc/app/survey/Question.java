/*
 * Holds one question definition and the cache that loads all of them. Question.Cache builds a
 * query that reads every question row, with its option ids and locale translations gathered per
 * row, and createRecord turns each row into an immutable Question. Weekday flags and option ids
 * are frozen into unmodifiable sets at construction. A question keeps only option ids, and
 * getOptions resolves them against the service's option lookup on each call.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestionOption;

import gnu.trove.TCollections;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.THashSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Question
	extends AbstractUpdatableRecord<IQuestion>
	implements IQuestion
{
	private final SurveyService _service;
	private final QuestionType _questionType;
	private final String _name;
	private final Map<Locale,String> _translations;
	private final boolean _mandatory;
	private final Integer _cardinality;
	private final Integer _minInt;
	private final Integer _maxInt;
	private final boolean _selectableOther;
	private final Set<DayOfWeek> _selectableDaysOfWeek;
	private final TIntSet _optionIds;
	private final boolean _archived;


	/**
	 * Receives the seven weekday flags as separate booleans in the query's column order and folds
	 * them into one set.
	 */
	private Question(SurveyService service, int id, Timestamp ctime, Timestamp mtime, QuestionType questionType, String name, Map<Locale,String> translations, boolean mandatory,
		Integer cardinality, Integer minInt, Integer maxInt, boolean selectableOther, boolean selectableMon, boolean selectableTue, boolean selectableWed, boolean selectableThu,
		boolean selectableFri, boolean selectableSat, boolean selectableSun, int[] optionIds, boolean archived)
	{
		super(id, ctime, mtime);
		_service = service;
		_questionType = questionType;
		_name = name;
		_translations = translations;
		_mandatory = mandatory;
		_cardinality = cardinality;
		_minInt = minInt;
		_maxInt = maxInt;
		_selectableOther = selectableOther;

		// Each true flag adds its day; for example mon=true and fri=true with the rest false gives
		// {MONDAY, FRIDAY}.
		final Set<DayOfWeek> selectableDaysOfWeek = new THashSet<>();

		if (selectableMon)
			selectableDaysOfWeek.add(DayOfWeek.MONDAY);

		if (selectableTue)
			selectableDaysOfWeek.add(DayOfWeek.TUESDAY);

		if (selectableWed)
			selectableDaysOfWeek.add(DayOfWeek.WEDNESDAY);

		if (selectableThu)
			selectableDaysOfWeek.add(DayOfWeek.THURSDAY);

		if (selectableFri)
			selectableDaysOfWeek.add(DayOfWeek.FRIDAY);

		if (selectableSat)
			selectableDaysOfWeek.add(DayOfWeek.SATURDAY);

		if (selectableSun)
			selectableDaysOfWeek.add(DayOfWeek.SUNDAY);

		// An empty result is replaced by the shared empty set, so a question with no selectable
		// day answers false from isSelectable for every day.
		_selectableDaysOfWeek = selectableDaysOfWeek.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(selectableDaysOfWeek);
		// A null or empty option array maps to the shared DataAccess.EMPTY_INT_SET; otherwise the
		// ids go into a hash set, so duplicate ids collapse and their order is lost.
		_optionIds = (optionIds == null || optionIds.length <= 0) ? DataAccess.EMPTY_INT_SET : TCollections.unmodifiableSet(new TIntHashSet(optionIds));
		_archived = archived;
	}


	@Override
	public boolean isMandatory()
	{
		return _mandatory;
	}

	@Override
	public QuestionType getQuestionType()
	{
		return _questionType;
	}


	@Override
	public Integer getCardinality()
	{
		return _cardinality;
	}


	@Override
	public Integer getMinInt()
	{
		return _minInt;
	}


	@Override
	public Integer getMaxInt()
	{
		return _maxInt;
	}


	@Override
	public boolean isSelectableOther()
	{
		return _selectableOther;
	}


	@Override
	public boolean isSelectable(DayOfWeek dayOfWeek)
	{
		return _selectableDaysOfWeek.contains(dayOfWeek);
	}


	@Override
	public Set<DayOfWeek> getSelectableDaysOfWeek()
	{
		return _selectableDaysOfWeek;
	}


	@Override
	public List<IQuestionOption> getOptions()
	{
		// Skips the service call when there are no options; otherwise it filters the service's
		// options by id membership, so the list order is whatever the service returns, not any
		// order of ids here.
		return _optionIds.isEmpty() ? Collections.emptyList() : _service.getQuestionOptions(it -> _optionIds.contains(it.getId()));
	}


	@Override
	public boolean isArchived()
	{
		return _archived;
	}


	@Override
	public String getName()
	{
		return _name;
	}


	@Override
	public String getGlobalText()
	{
		// The global text is the stored name itself; localized variants live only in the
		// translations map.
		return _name;
	}


	@Override
	public Set<Locale> getTextLocales()
	{
		return _translations.keySet();
	}


	@Override
	public String getLocalText(Locale locale)
	{
		// Yields null for a locale without a translation row; no fallback to the global text
		// happens here.
		return _translations.get(locale);
	}


	/**
	 * Loads every row of the question table and builds one Question per row through createRecord.
	 */
	public static final class Cache
		extends AbstractUpdatableCache<IQuestion>
	{
		private final SurveyService _service;

		Cache(SurveyService service)
		{
			super(service::getDataSource, service::getLogger, "question");
			_service = service;
		}

		@Override
		protected String loadCacheSql()
		{
			// Comparing flags with =1 makes NULL or any value other than 1 read as false.
			// Correlated subqueries gather the option ids and the translations per question, the
			// latter as a JSON array of {code, text} objects that deserializeTranslations turns
			// into the map.
			return "select\n"
				+ "q.id, q.ctime, q.mtime, q.name, q.type_code, q.is_archived=1 as archived, q.is_mandatory=1 as mandatory, q.cardinality, q.min_int, q.max_int,\n"
				+ "q.selectable_other=1 as sel_other, q.selectable_mon=1 as sel_mon, q.selectable_tue=1 as sel_tue, q.selectable_wed=1 as sel_wed, q.selectable_thu=1 as sel_thu, "
				+ "q.selectable_fri=1 as sel_fri, q.selectable_sat=1 as sel_sat, q.selectable_sun=1 as sel_sun,\n"
				+ "array( select id from question_option where ref_question = q.id ) as options,\n"
				+ "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from question_text where ref_question = q.id )) as translations\n"
				+ "from " + _tableName + " q\n"
				+ "order by q.id";
		}

		@Override
		protected IQuestion createRecord(ResultSet row)
			throws SQLException
		{
			// Nullable integer columns are read with getObject and cast, so SQL NULL stays null
			// instead of becoming 0 as getInt would return; the column names must match the
			// aliases in loadCacheSql.
			return new Question(_service, row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"), QuestionType.deserialize(row.getString("type_code")),
				row.getString("name"), DataAccess.deserializeTranslations(_service.getSharedJsonMapper(), row.getString("translations")), row.getBoolean("mandatory"),
				(Integer)row.getObject("cardinality"), (Integer)row.getObject("min_int"), (Integer)row.getObject("max_int"), row.getBoolean("sel_other"),
				row.getBoolean("sel_mon"), row.getBoolean("sel_tue"), row.getBoolean("sel_wed"), row.getBoolean("sel_thu"),
				row.getBoolean("sel_fri"), row.getBoolean("sel_sat"), row.getBoolean("sel_sun"), DataAccess.getIntArray(row, "options"), row.getBoolean("archived"));
		}
	}
}
