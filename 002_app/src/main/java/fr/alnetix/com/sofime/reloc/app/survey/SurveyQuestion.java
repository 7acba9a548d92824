/*
 * Links one survey section to one question with a display order and its own archived flag. Records
 * are built only by the nested Cache, which reads every row of the survey_question table ordered
 * by id. Each record keeps the service and resolves its section and question by id on demand. As a
 * result, the name and the archived state partly depend on the question data the service currently
 * returns.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveySection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class SurveyQuestion extends AbstractUpdatableRecord<ISurveyQuestion> implements ISurveyQuestion
{
    private final SurveyService _service;
    private final int           _sectionId;
    private final int           _questionId;
    private final int           _displayOrder;
    private final boolean       _archived;

    /**
     * Private, so only the nested Cache can create instances, one per result-set row.
     */
    private SurveyQuestion(SurveyService service, int id, Timestamp ctime, Timestamp mtime,
                    int refSection, int refQuestion, int displayOrder, boolean archived)
    {
        super(id, ctime, mtime);

        _service = service;
        _sectionId = refSection;
        _questionId = refQuestion;
        _displayOrder = displayOrder;
        _archived = archived;
    }

    @Override
    public int compareTo(ISurveyQuestion o)
    {
        // Sorting goes by display order through the shared IDisplayOrdered helper, not by id.
        return IDisplayOrdered.compareDisplayOrder(this, o);
    }

    @Override
    public String toString()
    {
        // Goes through the service to fetch the question name, giving for example "12: Arrival
        // date" for link id 12.
        return getId() + ": " + getName();
    }

    @Override
    public int getSectionId()
    {
        return _sectionId;
    }

    @Override
    public int getQuestionId()
    {
        return _questionId;
    }

    @Override
    public ISurveySection getSection()
    {
        return _service.getSurveySection(this._sectionId);
    }

    @Override
    public IQuestion getQuestion()
    {
        return _service.getQuestion(_questionId);
    }

    @Override
    public int getDisplayOrder()
    {
        return _displayOrder;
    }

    @Override
    public String getName()
    {
        return getQuestion().getName();
    }

    @Override
    public boolean isArchived()
    {
        // True if either this link row or the linked question is archived; the question is not
        // looked up when the link flag is already set.
        return _archived || getQuestion().isArchived();
    }

    public static final class Cache extends AbstractUpdatableCache<ISurveyQuestion>
    {
        private final SurveyService _service;

        Cache(SurveyService service)
        {
            // The table name handed to the superclass is the one loadCacheSql reads back as
            // _tableName.
            super(service::getDataSource, service::getLogger, "survey_question");
            _service = service;
        }

        @Override
        protected String loadCacheSql()
        {
            // The comparison is_archived=1 turns the numeric column into a boolean aliased
            // "archived", which createRecord reads with getBoolean.
            return "select\n"
                            + "sq.id, sq.ctime, sq.mtime, sq.ref_section, sq.ref_question, sq.display_order, sq.is_archived=1 as archived\n"
                            + "from " + this._tableName + " sq\n"
                            + "order by sq.id";
        }

        @Override
        protected ISurveyQuestion createRecord(ResultSet row) throws SQLException
        {
            // The column labels read here must match the aliases selected in loadCacheSql, or
            // getInt and getTimestamp will throw SQLException.
            return new SurveyQuestion(this._service, row.getInt("id"),
                            row.getTimestamp("ctime"), row.getTimestamp("mtime"),
                            row.getInt("ref_section"), row.getInt("ref_question"), row.getInt("display_order"),
                            row.getBoolean("archived"));
        }
    }

}
