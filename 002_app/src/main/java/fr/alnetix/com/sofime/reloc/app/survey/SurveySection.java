/*
 * Holds one survey section loaded from the database as an immutable record, and its nested Cache
 * builds these records from one SQL query that gathers each section's question ids, prerequisite
 * options and translations into array and JSON columns. createRecord parses those columns, using
 * deserializePrerequisteOptions for the prerequisites, and passes the results to the private
 * constructor. Questions, options and the parent survey are not kept as objects; each call looks
 * them up through the shared SurveyService and filters them by the ids held here.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestionOption;
import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveySection;

import gnu.trove.TCollections;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.THashSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class SurveySection
        extends AbstractUpdatableRecord<ISurveySection>
        implements ISurveySection
{
    private final SurveyService _service;

    private final String _name;
    private final Map<Locale,String> _translations;
    private final int _surveyId;
    private final int _displayOrder;
    private final TIntSet _surveyQuestionIds;
    /**
     * Maps each prerequisite option id to the group names parsed from its group_or text; an empty
     * set means the option belongs to no group.
     */
    private final TIntObjectMap<Set<String>> _prerequisiteOptions;
    private final boolean _archived;

    private SurveySection (
            SurveyService service,
            int id, Timestamp ctime, Timestamp mtime,
            int refSurvey, int displayOrder, String name,
            Map<Locale,String> translations,
            int[] surveyQuestionIds,
            TIntObjectMap<Set<String>> prerequisiteOptions,
            boolean archived)
    {
        super(id, ctime, mtime);
        _service = service;
        _surveyId = refSurvey;
        _displayOrder = displayOrder;
        _name = name;
        _translations = translations;
        // Null or empty ids share the common empty set instead of allocating one; otherwise the
        // ids are copied into a hash set, so duplicates collapse, and the set is wrapped as
        // unmodifiable.
        _surveyQuestionIds = surveyQuestionIds != null && surveyQuestionIds.length > 0
                ? TCollections.unmodifiableSet(new TIntHashSet(surveyQuestionIds))
                : DataAccess.EMPTY_INT_SET;
        _prerequisiteOptions = prerequisiteOptions;
        _archived = archived;
    }

    @Override
    public int compareTo (ISurveySection o)
    {
        return IDisplayOrdered.compareDisplayOrder(this, o);
    }

    @Override
    public String toString ()
    {
        return getId() + ": " + getName();
    }

    public int getDisplayOrder ()
    {
        return _displayOrder;
    }

    public String getName ()
    {
        return _name;
    }

    @Override
    public int getSurveyId ()
    {
        return _surveyId;
    }

    /**
     * Looked up by id through the service on every call; no reference to the survey is kept in
     * this record.
     */
    public ISurvey getSurvey ()
    {
        return _service.getSurvey(_surveyId);
    }

    @Override
    public boolean isArchived ()
    {
        return _archived;
    }

    @Override
    public List<ISurveyQuestion> getQuestions ()
    {
        // Filters the questions known to the service by membership in this section's id set, so
        // the order is whatever the service returns.
        return _service.getSurveyQuestions(
                it -> _surveyQuestionIds.contains(it.getId()));
    }

    @Override
    public ISurveyQuestion getQuestion (int id)
    {
        // Unlike getQuestions, this checks the question's own section id rather than the local id
        // set, and returns null when the id is unknown or belongs to another section.
        ISurveyQuestion sq = _service.getSurveyQuestion(id);
        return sq != null && sq.getSectionId() == getId() ? sq : null;
    }

    @Override
    public boolean hasPrerequisiteOptions ()
    {
        return !_prerequisiteOptions.isEmpty();
    }

    @Override
    public List<IQuestionOption> getPrerequisiteOptions ()
    {
        // Only the option ids are used here; the group names attached to them are ignored.
        return _service.getQuestionOptions(it -> _prerequisiteOptions.containsKey(it.getId()));
    }

    @Override
    public Map<String,TIntSet> getPrerequisiteEquivalentOptionGroups ()
    {
        // Inverts option to groups into group to options: option 5 with groups {a, b} and option 7
        // with {b} give a={5} and b={5, 7}. Options with an empty group set add nothing.
        if(_prerequisiteOptions.isEmpty())
            return Collections.emptyMap();
        THashMap<String,TIntSet> map = new THashMap<>(8);
        for(TIntIterator it = _prerequisiteOptions.keySet().iterator(); it.hasNext(); ) {
            final int optionId = it.next();
            for(String groupName : _prerequisiteOptions.get(optionId)) {
                TIntSet groupIds = map.get(groupName);
                if(groupIds == null) {
                    groupIds = new TIntHashSet(8);
                    map.put(groupName, groupIds);
                }
                groupIds.add(optionId);
            }
        }
        // The map can still be empty when no option has a group; with more than one group it is
        // copied into a TreeMap so callers iterate by group name, and a single entry is returned
        // as is.
        return map.isEmpty()
            ? Collections.emptyMap()
            : map.size() > 1
                ? new TreeMap<String,TIntSet>(map)
                : map;
    }

    public Set<Locale> getTextLocales ()
    {
        return _translations.keySet();
    }

    public String getLocalText (Locale locale)
    {
        return _translations.get(locale);
    }

    /**
     * The global text is the section name itself, alongside the per-locale translations.
     */
    public String getGlobalText ()
    {
        return _name;
    }

    /**
     * Supplies the query and the row mapping that the base cache uses for the survey_section
     * table.
     */
    public static final class Cache
            extends AbstractUpdatableCache<ISurveySection>
    {
        private final SurveyService _service;

        Cache (SurveyService service)
        {
            super(service::getDataSource,
                    service::getLogger,
                    "survey_section");
            _service = service;
        }

        @Override
        protected String loadCacheSql ()
        {
            // Each row carries its question ids ordered by display_order, ref_question and id, and
            // the prerequisites and translations as JSON arrays of objects; is_archived=1 turns
            // the stored flag into a boolean column.
            return "select\n"
                    // identity
                    + "s.id, s.ctime, s.mtime, s.name, s.ref_survey, s.display_order, s.is_archived=1 as archived,\n"
                    // questions
                    + "array( select id from survey_question where ref_section = s.id order by display_order, ref_question, id ) as questions,\n"
                    // prerequisites
                    + "array_to_json(array( select json_build_object('option', ref_option, 'group_or', group_or)"
                    + " from survey_section_option_dependency where ref_section = s.id )) as prerequisite_options,\n"
                    // translations
                    + "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text)"
                    + " from survey_section_text where ref_section = s.id )) as translations\n"
                    + "from " + _tableName + " s\n"
                    + "order by s.id";
        }

        @Override
        protected ISurveySection createRecord (ResultSet row)
                throws SQLException
        {
            // The same shared mapper parses both JSON columns of the row.
            final ObjectMapper m = _service.getSharedJsonMapper();
            final SurveySection q = new SurveySection(
                    _service,
                    row.getInt("id"),
                    row.getTimestamp("ctime"),
                    row.getTimestamp("mtime"),
                    row.getInt("ref_survey"),
                    row.getInt("display_order"),
                    row.getString("name"),
                    DataAccess.deserializeTranslations(m, row.getString("translations")),
                    DataAccess.getIntArray(row, "questions"),
                    deserializePrerequisteOptions(m, row.getString("prerequisite_options")),
                    row.getBoolean("archived")
            );
            return q;
        }
    }

    /**
     * Splits a group_or value on runs of whitespace, so several group names can share one field.
     */
    private static final Pattern RGX_SPLIT_GROUPS = Pattern.compile("\\s+");

    private static TIntObjectMap<Set<String>> deserializePrerequisteOptions (ObjectMapper jm, String json)
            throws RuntimeException
    {
        // A null value or an empty JSON array, which the query produces when a section has no
        // prerequisites, returns the shared empty map without parsing.
        if(json == null || "[]".equals(json))
            return DataAccess.emptyIntObjectMap();
        try {
            final JsonNode array = jm.readValue(json, JsonNode.class);
            final TIntObjectMap<Set<String>> map = new TIntObjectHashMap<>(array.size());
            for(JsonNode nd : array) {
                final int optionId = nd.path("option").intValue();
                // With Jackson's path(), a missing or non-text group_or reads as null, which leads
                // to the empty set below.
                final String group_or = nd.path("group_or").textValue();
                Set<String> groupOrNames = null;
                if(group_or != null) {
                    // For "b a b" the split gives b, a, b; the hash set collapses this to {a, b},
                    // and sets with more than one name are re-sorted through a TreeSet.
                    groupOrNames = new THashSet<>(Arrays.asList(RGX_SPLIT_GROUPS.split(group_or)));
                    if(groupOrNames.size() > 1)
                        groupOrNames = new TreeSet<>(groupOrNames);
                    groupOrNames = Collections.unmodifiableSet(groupOrNames);
                }
                if(groupOrNames == null || groupOrNames.isEmpty())
                    groupOrNames = Collections.emptySet();
                // If the same option id appears twice in the array, the later entry replaces the
                // earlier one.
                map.put(optionId, groupOrNames);
            }
            return TCollections.unmodifiableMap(map);
        }
        catch(IOException e) {
            // Parse errors are rethrown unchecked with the raw JSON in the message, so creating
            // the record fails.
            throw new RuntimeException("deserialization failed: "+json, e);
        }
    }
}
