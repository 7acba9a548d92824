/*
 * Serves survey definitions from five in-memory caches and reads and writes each expatriate's
 * survey state directly through JDBC on the activator's data source. Read paths build
 * SurveyRespondent objects and then, on the same connection, attach answers, choices, remarks
 * (addAnswers) and reviews (addReviews). Write paths resolve the respondent row first
 * (getSurveyResponseId) and then store answers per question type through the store*,
 * deleteAnswers, deleteChoices and upsertChoices helpers inside one repeatable-read
 * DataTransaction. SQL errors and runtime exceptions are logged and rethrown as FetchException or
 * ItemStoreException, except in the indicator counts and last-modified lookup, which log and
 * return a fallback value.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestionOption;
import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyDescriptor;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyHandle;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyRespondent;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveySection;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.TIntCollection;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Implementation of ISurveyService. Every cache receives this instance, which is how the cache and
 * model classes reach the logger, data source and JSON mapper through the package-private
 * accessors below.
 */
public final class SurveyService implements ISurveyService {

    /**
     * Source of the data source, logger, shared JSON mapper and the expat and staff directories;
     * the service holds no database state of its own.
     */
    private final AppActivator _activator;

    /**
     * Caches for survey definitions, all keyed by integer id; get(id) and list(predicate) on the
     * public accessors delegate straight to them, and a null predicate lists every cached entry.
     */
    private final Question.Cache _questionCache;
    private final QuestionOption.Cache _questionOptionCache;
    private final Survey.Cache _surveyCache;
    private final SurveySection.Cache _surveySectionCache;
    private final SurveyQuestion.Cache _surveyQuestionCache;

    /**
     * Each cache is created once here and kept for the life of the service, so definitions are
     * shared by every call.
     */
    public SurveyService(AppActivator activator) {
        _activator = activator;
        _questionCache = new Question.Cache(this);
        _questionOptionCache = new QuestionOption.Cache(this);
        _surveyCache = new Survey.Cache(this);
        _surveySectionCache = new SurveySection.Cache(this);
        _surveyQuestionCache = new SurveyQuestion.Cache(this);
    }

    /**
     * Package-private so the caches and model objects in this package use the activator's
     * resources without holding the activator themselves.
     */
    Logger getLogger() { return _activator.getLogger(); }
    DataSource getDataSource() { return _activator.getDataSource(); }
    ObjectMapper getSharedJsonMapper() { return _activator.getSharedJsonMapper(); }

    @Override
    public long getSurveysLastModified() {
        final var sql = new StringBuilder(512);
        final var tableList = new String[] {
            "question", "question_text", "question_option", "question_option_text",
            "survey", "survey_text", "survey_section", "survey_section_text",
            "survey_question", "survey_hidden", "survey_locked",
            "survey_respondent", "survey_answer", "survey_choice", "survey_remark",
            "survey_review"
        };
        // The union separator is only written before the second and later selects, so the text
        // starts with "select max(mtime) from question" and each further table adds "union all" on
        // its own line.
        for(var i = 0; i < tableList.length; i++) {
            if(i > 0) {
                sql.append("\nunion all");
            }
            sql.append("\nselect max(mtime) from ").append(tableList[i]);
        }
        // deletions are tracked separately in last_deleted
        sql.append("\nunion all");
        // Deleted rows leave no mtime behind, so the last_deleted row for the same tables is
        // needed for a deletion to move the returned time forward.
        sql.append("\nselect max(deleted) from last_deleted where table_name in (");
        for(var i = 0; i < tableList.length; i++) {
            if(i > 0) {
                sql.append(',');
            }
            // Names are written as PostgreSQL dollar-quoted literals, producing an in-list such as
            // $$question$$,$$question_text$$,...
            sql.append("$$").append(tableList[i]).append("$$");
        }
        sql.append(')');

        // Floor value returned when every row is null or the query fails before any timestamp is
        // read.
        long lastModified = 1569888000000L;  // 2019/10/01 00:00:00
        try(var conn = _activator.getDataSource().getConnection()) {
            try(var stmt = DataAccess.createStatement(conn)) {
                try(var rset = stmt.executeQuery(sql.toString())) {
                    while(rset.next()) {
                        final Timestamp ts = rset.getTimestamp(1);
                        // max() over an empty table yields SQL NULL, which is skipped rather than
                        // treated as zero.
                        if(ts == null) {
                            continue;
                        }
                        final long tsValue = DataAccess.msec(DataAccess.utc(ts));
                        lastModified = Math.max(lastModified, tsValue);
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            _activator.getLogger().error("Failed to get last-modified time", e);
        }

        return lastModified;
    }

    @Override
    public int getActiveSurveyCount(IExpatUser expatUser) {
        try(var conn = getDataSource().getConnection()) {
            try(var stmt = conn.prepareStatement("select\n" +
                    "count(sr.*)\n" +
                    "from survey_respondent sr\n" +
                    "left join survey_hidden sh on sh.ref_survey = sr.ref_survey and sh.ref_expat = sr.ref_respondent\n" +
                    "left join survey_locked sl on sl.ref_survey = sr.ref_survey and sl.ref_expat = sr.ref_respondent\n" +
                    "where sr.ref_respondent = ? and sr.is_done is distinct from 1 and sl.is_locked is distinct from 1 " +
                                    "and sh.is_hidden is distinct from 1")) {
                stmt.setInt(1, expatUser.getId());
                try(var rset = stmt.executeQuery()) {
                    if(rset.next()) {
                        return rset.getInt(1);
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            getLogger().error("Indicator query failed", e);
        }
        return 0;
    }

    @Override
    public int getActiveSurveyCount(IStaffUser staffUser) {
        final var client = staffUser.getClient();
        final var sql = staffUser.getProfile() == IStaffUser.Profile.SF ?
                new StringBuilder(256)
                        .append("select count(*)")
                        .append("\nfrom survey_handle sh")
                        .append("\njoin expat xp on sh.expat_id = xp.id")
                        .append(client != null ? " and xp.ref_customer = ?" : "")
                        .append("\nleft join expat_status xs on xp.ref_expat_status = xs.id")
                        .append("\nwhere sh.done = true and xs.is_finished_status is distinct from 1")
                        .append("\nand xp.id in (select expat_id from get_staff_expats(?))")
                        :
                new StringBuilder(256)
                        .append("select count(*)")
                        .append("\nfrom survey_handle sh")
                        .append("\njoin expat xp on sh.expat_id = xp.id")
                        .append(client != null ? " and xp.ref_customer = ?" : "")
                        .append("\nleft join expat_status xs on xp.ref_expat_status = xs.id")
                        .append("\nwhere sh.done = true and xs.is_finished_status is distinct from 1")
                        .append("\nand xp.id in (select expat_id from get_staff_expats(?))");
        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn, sql)) {
                // Placeholders are numbered in text order: the customer filter sits in the join
                // before the get_staff_expats call, so with a client the client id is parameter 1
                // and the staff id parameter 2; without a client the staff id is parameter 1.
                var p = 0;
                if(client != null) {
                    stmt.setInt(++p, client.getId());
                }
                stmt.setInt(++p, staffUser.getId());
                try(var rset = stmt.executeQuery()) {
                    if(rset.next()) {
                        return rset.getInt(1);
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            getLogger().error("Indicator query failed", e);
        }
        return 0;
    }

    @Override
    public IQuestion getQuestion(int id) {
        return _questionCache.get(id);
    }

    @Override
    public List<IQuestion> getQuestions() {
        // A null predicate makes the cache return every entry.
        return _questionCache.list(null);
    }

    public IQuestionOption getQuestionOption(int id) {
        return _questionOptionCache.get(id);
    }

    public List<IQuestionOption> getQuestionOptions(Predicate<IQuestionOption> predicate) {
        return _questionOptionCache.list(predicate);
    }

    @Override
    public ISurvey getSurvey(int id) {
        return _surveyCache.get(id);
    }

    @Override
    public List<ISurvey> getSurveys() {
        return _surveyCache.list(null);
    }

    public ISurveySection getSurveySection(int id) {
        return _surveySectionCache.get(id);
    }

    public List<ISurveySection> getSurveySections(Predicate<ISurveySection> predicate) {
        return _surveySectionCache.list(predicate);
    }

    public ISurveyQuestion getSurveyQuestion(int id) {
        return _surveyQuestionCache.get(id);
    }

    public List<ISurveyQuestion> getSurveyQuestions(Predicate<ISurveyQuestion> predicate) {
        return _surveyQuestionCache.list(predicate);
    }

    IExpatUser getExpatUser(int id) {
        // Never returns null: a missing directory fails with NullPointerException "directory", an
        // unknown id with "expat:<id>".
        return Objects.requireNonNull(Objects.requireNonNull(_activator.getExpatDirectory(), "directory")
                .getUser(id), "expat:" + id);
    }

    IStaffUser getStaffUser(int id) {
        // Same contract as getExpatUser for staff users, with message "staff:<id>" for an unknown
        // id.
        return Objects.requireNonNull(Objects.requireNonNull(_activator.getStaffDirectory(), "directory")
        .getUser(id), "staff:" + id);
    }

    @Override
    public List<ISurveyDescriptor> getSurveyDescriptors(IExpatUser forExpatUser) throws FetchException {
        final var surveyIds = getSurveyIds(forExpatUser, /*onlyWithResponses=*/false);
        if(surveyIds.isEmpty()) {
            return Collections.emptyList();
        }

        final var lockMap = getLockedSurveyIds(forExpatUser);
        final var hideMap = getHiddenSurveyIds(forExpatUser);
        final var doneMap = getDoneSurveyIds(forExpatUser);

        final var descriptors = new ArrayList<ISurveyDescriptor>(surveyIds.size());

        for(var it = surveyIds.iterator(); it.hasNext();) {
            final var id = it.next();
            final var survey = _surveyCache.get(id);
            if(survey != null) {
                final boolean locked = lockMap.containsKey(id);
                final boolean hidden = hideMap.containsKey(id);
                final boolean done = doneMap.containsKey(id);
                descriptors.add(new SurveyDescriptor(survey,
                        hidden, hidden ? hideMap.get(id) : 0L,
                        locked, locked ? lockMap.get(id) : 0L,
                        done));
            }
        }
        // An empty result is returned as the shared immutable empty list; a non-empty one as the
        // mutable list built here.
        return descriptors.isEmpty() ? Collections.emptyList() : descriptors;
    }

    @Override
    public List<ISurveyHandle> getSurveyHandles(IStaffUser forStaffUser,
                                                IExpatriate optionalExpatFilter, IClient optionalClientFilter,
                                                ISurvey optionalSurveyFilter)
            throws FetchException, AuthzException {
        if(optionalExpatFilter != null && optionalExpatFilter.hasClientReference() &&
                forStaffUser.hasClientReference()
                && !Objects.equals(forStaffUser.getClient(), optionalExpatFilter.getClient())) {
            throw new AuthzException(forStaffUser,
                    "forbidden for expat(" + optionalExpatFilter.getId() + ")");
        }

        // Capacity is only a sizing hint: more rows are expected when an expat filter is given.
        final List<ISurveyHandle> list = new ArrayList<>(optionalExpatFilter != null ? 64 : 8);
        final var sql = new StringBuilder(256)
                .append("select")
                .append("\nsh.survey_id, sh.expat_id, sh.archived, sh.initially_locked, sh.locked, sh.lock_id, sh.initially_hidden, sh.hidden, sh.hide_id, sh.sf_front_quick_access, sh.housing, sh.done, sh.response_id, sh.reviewer_ids")
                .append("\nfrom survey_handle sh")
                .append("\njoin expat e on sh.expat_id = e.id")
                .append("\nwhere not(sh.archived)")
                .append("\nand e.credentials is not null");

        // Each condition appended here must be bound below in the same order, because p counts
        // placeholders as they appear in the text. Example: a non-SF staff user with expat and
        // survey filters binds 1 = staff key, 2 = expat id, 3 = survey id.
        if(IStaffUser.Profile.SF != forStaffUser.getProfile()) {
            sql.append("\nand sh.expat_id in (select expat_id from get_staff_expats(?))");
        }

        if(optionalExpatFilter != null) {
            sql.append("\nand sh.expat_id = ?");
        }
        if(optionalClientFilter != null) {
            sql.append("\nand e.ref_customer = ?");
        }
        if(optionalSurveyFilter != null) {
            sql.append("\nand sh.survey_id = ?");
        }

        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn, sql)) {
                var p = 0;
                if(IStaffUser.Profile.SF != forStaffUser.getProfile()) {
                    // DataAccess.setKey binds the staff user to the get_staff_expats placeholder.
                    DataAccess.setKey(stmt, ++p, forStaffUser);
                }
                if(optionalExpatFilter != null) {
                    stmt.setInt(++p, optionalExpatFilter.getId());
                }
                if(optionalClientFilter != null) {
                    stmt.setInt(++p, optionalClientFilter.getId());
                }
                if(optionalSurveyFilter != null) {
                    stmt.setInt(++p, optionalSurveyFilter.getId());
                }
                try(var rset = stmt.executeQuery()) {
                    while(rset.next()) {
                        // JDBC getInt returns 0 and getBoolean false for SQL NULL, so a handle
                        // without a response, lock or hide row gets id 0 and a false flag for it.
                        list.add(new SurveyHandle(this, rset.getInt("survey_id"), rset.getInt("expat_id"),
                                rset.getInt("response_id"),
                                DataAccess.getIntArray(rset, "reviewer_ids"),
                                rset.getBoolean("hidden"), rset.getInt("hide_id"),
                                rset.getBoolean("locked"), rset.getInt("lock_id"),
                                rset.getBoolean("done"),
                                rset.getBoolean("initially_locked"), rset.getBoolean("initially_hidden"),
                                rset.getBoolean("sf_front_quick_access"), rset.getBoolean("housing"),
                                rset.getBoolean("archived")));
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch active survey handles";
            getLogger().error(message, e);
            // The cause is logged here and also carried in the FetchException for the caller.
            throw new FetchException(message, e);
        }

        return list.isEmpty() ? Collections.emptyList() : list;
    }

    @Override
    public TIntLongMap getLockedSurveyIds(IExpatUser forExpatUser) throws FetchException {
        final var map = new TIntLongHashMap(8);
        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn,
                    "select ref_survey, mtime from survey_locked where ref_expat = ? and is_locked = 1")) {
                stmt.setInt(1, forExpatUser.getId());
                try(var rset = stmt.executeQuery()) {
                    while(rset.next()) {
                        final var id = rset.getInt("ref_survey");
                        final var ts = rset.getTimestamp("mtime");
                        final var mtime = ts != null ? DataAccess.msec(DataAccess.utc(ts)) : 1569888000000L;
                        map.put(id, mtime);
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch expat survey locking status";
            getLogger().error(message, e);
            throw new FetchException(message, e);
        }
        return map;
    }

    @Override
    public TIntLongMap getHiddenSurveyIds(IExpatUser forExpatUser) throws FetchException {
        final TIntLongMap map = new TIntLongHashMap(8);
        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn,
                    "select ref_survey, mtime from survey_hidden where ref_expat = ? and is_hidden = 1")) {
                stmt.setInt(1, forExpatUser.getId());
                try(var rset = stmt.executeQuery()) {
                    while(rset.next()) {
                        final var id = rset.getInt("ref_survey");
                        final var ts = rset.getTimestamp("mtime");
                        final var mtime = ts != null ? DataAccess.msec(DataAccess.utc(ts)) : 1569888000000L;
                        map.put(id, mtime);
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch expat survey hidden status";
            getLogger().error(message, e);
            throw new FetchException(message, e);
        }
        return map;
    }

    @Override
    public TIntLongMap getDoneSurveyIds(IExpatUser forExpatUser) throws FetchException {
        final var map = new TIntLongHashMap(8);
        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn,
                    "select ref_survey, mtime from survey_respondent where ref_respondent = ? and is_done = 1")) {
                stmt.setInt(1, forExpatUser.getId());
                try(var rset = stmt.executeQuery()) {
                    while(rset.next()) {
                        final var id = rset.getInt("ref_survey");
                        final var ts = rset.getTimestamp("mtime");
                        final var mtime = ts != null ? DataAccess.msec(DataAccess.utc(ts)) : 1569888000000L;
                        map.put(id, mtime);
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch expat survey done status";
            getLogger().error(message, e);
            throw new FetchException(message, e);
        }
        return map;
    }

    @Override
    public TIntSet getSurveyIds(IExpatUser forExpatUser, boolean onlyWithResponses)
            throws FetchException {
        final var ids = new TIntHashSet(8);
        final var sql = new StringBuilder(256)
                .append("select")
                .append("\ns.id")
                .append("\nfrom survey s")
                .append('\n')
                .append(onlyWithResponses ? "join" : "left join")
                .append(" survey_respondent r on r.ref_survey = s.id and r.ref_respondent = ?")
                .append("\nwhere (r.id is not null or s.is_archived is distinct from 1)");

        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn, sql)) {
                stmt.setInt(1, forExpatUser.getId());
                try(var rset = stmt.executeQuery()) {
                    while(rset.next()) {
                        ids.add(rset.getInt(1));
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch expat surveys";
            getLogger().error(message, e);
            throw new FetchException(message, e);
        }

        return ids.isEmpty() ? DataAccess.EMPTY_INT_SET : ids;
    }

    @Override
    public List<ISurveyRespondent> getSurveyResponses(IStaffUser forStaffUser) throws FetchException {
        final List<ISurveyRespondent> list = new ArrayList<>();
        final var sql = new StringBuilder(512)
                .append("select")
                .append("\nr.id, r.ctime, r.mtime, r.ref_respondent, r.ref_survey,")
                .append("\nsl.is_locked=1 as locked, sh.is_hidden=1 as hidden,")
                .append("\nr.is_done=1 as done")
                .append("\nfrom survey_respondent r")
                .append("\njoin expat xp on r.ref_respondent = xp.id")
                .append("\nleft join expat_status xs on xp.ref_expat_status = xs.id")
                .append("\nleft join survey_locked sl on sl.ref_expat = xp.id and sl.ref_survey = r.ref_survey")
                .append("\nleft join survey_hidden sh on sh.ref_expat = xp.id and sh.ref_survey = r.ref_survey")
                .append("\nwhere r.is_done = 1 and xs.is_finished_status is distinct from 1");

        final IClient client = forStaffUser.getClient();
        if(client != null) {
            sql.append("\nand ref_customer = ?");
        }

        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn, sql)) {
                var p = 0;
                if(client != null) {
                    stmt.setInt(++p, client.getId());
                }

                try(var rset = stmt.executeQuery()) {
                    while(rset.next()) {
                        list.add(new SurveyRespondent(this,
                                rset.getInt("id"),
                                rset.getTimestamp("ctime"), rset.getTimestamp("mtime"),
                                rset.getInt("ref_respondent"), rset.getInt("ref_survey"),
                                rset.getBoolean("locked"), rset.getBoolean("hidden"),
                                rset.getBoolean("done")));
                    }
                }

                // Both helpers write the respondent ids into an SQL in-list, so they are only
                // called with a non-empty list; an empty one would produce "in ()".
                if(!list.isEmpty()) {
                    // survey_answer, survey_choice
                    addAnswers(conn, list);

                    // survey_review
                    addReviews(conn, list);
                }
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch completed surveys for review";
            getLogger().error(message, e);
            throw new FetchException(message, e);
        }

        return list.isEmpty() ? Collections.emptyList() : list;
    }

    @Override
    public List<ISurveyRespondent> getSurveyResponses(IExpatUser forExpatUser) throws FetchException {
        final List<ISurveyRespondent> list = new ArrayList<>(8);
        final var sql = "select r.id, r.ctime, r.mtime, r.ref_survey,\n" +
                "sl.is_locked=1 as locked, sh.is_hidden=1 as hidden,\n" +
                "r.is_done=1 as done\n" +
                "from survey_respondent r\n" +
                "left join survey_locked sl on sl.ref_expat = r.ref_respondent and sl.ref_survey = r.ref_survey\n" +
                "left join survey_hidden sh on sh.ref_expat = r.ref_respondent and sh.ref_survey = r.ref_survey\n" +
                "where r.ref_respondent = ?";

        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn, sql)) {
                final int expatId = forExpatUser.getId();
                stmt.setInt(1, expatId);
                try(var rset = stmt.executeQuery()) {
                    while(rset.next()) {
                        list.add(new SurveyRespondent(this,
                                rset.getInt("id"),
                                rset.getTimestamp("ctime"), rset.getTimestamp("mtime"),
                                expatId, rset.getInt("ref_survey"),
                                rset.getBoolean("locked"), rset.getBoolean("hidden"), rset.getBoolean("done")));
                    }
                }

                if(!list.isEmpty()) {
                    // survey_answer, survey_choice
                    addAnswers(conn, list);

                    // survey_review
                    addReviews(conn, list);
                }
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch expat surveys";
            getLogger().error(message, e);
            throw new FetchException(message, e);
        }

        return list.isEmpty() ? Collections.emptyList() : list;
    }

    @Override
    public ISurveyRespondent respond(IExpatUser forExpatUser, int surveyId)
            throws ItemStoreException, FetchException {
        try(var conn = getDataSource().getConnection()) {
            try(var tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                final String sql = "insert into survey_respondent\n" +
                        "(ref_respondent, ref_survey)\n" +
                        "select ?, ?\n" +
                        "where not exists (select 1 from survey_respondent where ref_respondent = ? and ref_survey = ?)";
                try(var stmt = conn.prepareStatement(sql)) {
                    stmt.setInt(1, forExpatUser.getId());
                    stmt.setInt(2, surveyId);
                    stmt.setInt(3, forExpatUser.getId());
                    stmt.setInt(4, surveyId);
                    final int count = stmt.executeUpdate();
                    // Any count other than 1 is raised as SQLException so the catch below logs it
                    // and reports it as ItemStoreException; tx.commit is then never reached.
                    if(count != 1) {
                        throw new SQLException("Unexpected INSERT count: " + count);
                    }
                }
                tx.commit();
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to initiate response for survey(" + surveyId + "), " +
                    "for expat(" + forExpatUser.getId() + ")";
            getLogger().error(message, e);
            throw new ItemStoreException(null, message, e);
        }

        return getSurveyResponse(forExpatUser, surveyId);
    }

    @Override
    public ISurveyRespondent getSurveyResponse(IExpatUser forExpatUser, int surveyId) throws FetchException {
        try(var conn = getDataSource().getConnection()) {
            return getSurveyResponse(conn, forExpatUser, surveyId);
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch response for survey(" + surveyId + "), " +
                    "for expat(" + forExpatUser.getId() + ")";
            getLogger().error(message, e);
            throw new FetchException(message, e);
        }
    }

    @Override
    public int getSurveyResponseId(IExpatriate forExpat, ISurvey survey) throws FetchException {
        Objects.requireNonNull(forExpat, "expatriate");
        Objects.requireNonNull(survey, "survey");
        try(var conn = getDataSource().getConnection()) {
            try(var stmt = conn.prepareStatement(
                    "select id from survey_respondent where ref_respondent = ? and ref_survey = ? limit 1")) {
                int responseId = 0;
                stmt.setInt(1, forExpat.getId());
                stmt.setInt(2, survey.getId());
                try(var rset = stmt.executeQuery()) {
                    if(rset.next()) {
                        responseId = rset.getInt("id");
                    }
                }
                return responseId;
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to fetch response ID for survey(" + survey.getId() + "), " +
                    "for expat(" + forExpat.getId() + ")";
            getLogger().error(message, e);
            throw new FetchException(message, e);
        }
    }

    /**
     * Reads the respondent row with the lowest id for the survey and expat, then attaches its
     * answers, choices, remarks and reviews through a singleton list, on the caller's connection
     * so that, inside a transaction, uncommitted answers written there are visible. Returns null
     * when no row exists.
     */
    private ISurveyRespondent getSurveyResponse(Connection conn, IExpatUser forExpatUser, int surveyId)
            throws SQLException {

        final var sql = "select\n" +
                "sr.id, sr.ctime, sr.mtime,\n" +
                "sl.is_locked=1 as locked, sh.is_hidden=1 as hidden,\n" +
                "sr.is_done=1 as done\n" +
                "from survey_respondent sr\n" +
                "left join survey_locked sl on sl.ref_expat = sr.ref_respondent and sl.ref_survey = sr.ref_survey\n" +
                "left join survey_hidden sh on sh.ref_expat = sr.ref_respondent and sh.ref_survey = sr.ref_survey\n" +
                "where sr.ref_survey = ? and sr.ref_respondent = ?\n" +
                "order by sr.id limit 1";

        try(var stmt = DataAccess.prepareStatement(conn, sql)) {
            stmt.setInt(1, surveyId);
            stmt.setInt(2, forExpatUser.getId());
            SurveyRespondent sr = null;
            try(var rset = stmt.executeQuery()) {
                if(rset.next()) {
                    sr = new SurveyRespondent(this,
                            rset.getInt("id"),
                            rset.getTimestamp("ctime"), rset.getTimestamp("mtime"),
                            forExpatUser.getId(), surveyId,
                            rset.getBoolean("locked"), rset.getBoolean("hidden"), rset.getBoolean("done"));
                }
            }
            if(sr != null) {
                final var list = Collections.<ISurveyRespondent>singletonList(sr);
                addAnswers(conn, list);
                addReviews(conn, list);
            }
            return sr;
        }
    }

    /**
     * Loads answers for every respondent in the list, then choices for the answers of Radio and
     * Checkbox questions, then staff remarks for all answers, routing each row to its respondent
     * through a map keyed by respondent id. The casts require every list element to be a
     * SurveyRespondent. Later queries are skipped when the earlier one finds nothing to look up.
     */
    private void addAnswers(Connection conn, List<ISurveyRespondent> list) throws SQLException {
        final var map = new TIntObjectHashMap<SurveyRespondent>(list.size());
        for(var it : list) {
            map.put(it.getId(), (SurveyRespondent)it);
        }

        final var sql = new StringBuilder(1024)
                .append("select")
                .append("\nid, ctime, mtime, ref_question, ref_respondent, answer_text, answer_date, answer_int")
                .append("\nfrom survey_answer where ref_respondent in (");

        // Ids are written as literal integers separated by commas, e.g. respondents 4 and 9 give
        // "in (4,9)" in hash iteration order.
        for(var it = map.keySet().iterator(); it.hasNext(); ) {
            sql.append(it.next());
            if(it.hasNext()) {
                sql.append(',');
            }
        }
        sql.append(") order by id");

        final var answers = new TIntObjectHashMap<SurveyAnswer>();
        final var choiceAnswerIds = new TIntArrayList();
        try(var stmt = DataAccess.createStatement(conn)) {
            try(var rset = stmt.executeQuery(sql.toString())) {
                while(rset.next()) {
                    // ref_respondent always comes from the in-list built from map, so the lookup
                    // finds the respondent object the answer belongs to.
                    final var sr = map.get(rset.getInt("ref_respondent"));
                    final var answer = new SurveyAnswer(this,
                            sr,
                            rset.getInt("id"),
                            rset.getTimestamp("ctime"), rset.getTimestamp("mtime"),
                            rset.getInt("ref_question"),
                            rset.getString("answer_text"),
                            DataAccess.getLocalDate(rset, "answer_date"),
                            (Integer)rset.getObject("answer_int"));

                    answers.put(answer.getId(), answer);
                    sr.addRespondentAnswer(answer);

                    // Only choice questions store their values in survey_choice; the other types
                    // hold their value in the answer row itself, so only Radio and Checkbox answer
                    // ids need the second query.
                    final var qt = answer.getSurveyQuestion().getQuestion().getQuestionType();
                    if(qt == IQuestion.QuestionType.Radio || qt == IQuestion.QuestionType.Checkbox) {
                        choiceAnswerIds.add(answer.getId());
                    }
                }
            }
        }

        if(!choiceAnswerIds.isEmpty()) {
            // Sorting gives an ascending in-list, e.g. collected ids [12,5,9] are written as "in
            // (5,9,12)".
            choiceAnswerIds.sort();
            sql.setLength(0);
            sql.append("select")
                    .append("\nsc.id, sc.ctime, sc.mtime, sa.ref_respondent, sc.ref_answer, sc.ref_option, sc.is_other_choice=1 as other_choice, sc.other_text")
                    .append("\nfrom survey_choice sc")
                    .append("\njoin survey_answer sa on sc.ref_answer = sa.id")
                    .append("\nwhere sc.ref_answer in (");
            for(var it = choiceAnswerIds.iterator(); it.hasNext(); ) {
                sql.append(it.next());
                if(it.hasNext()) {
                    sql.append(',');
                }
            }
            sql.append(") order by sc.ref_answer, sc.id");

            try(var stmt = DataAccess.createStatement(conn)) {
                try(var rset = stmt.executeQuery(sql.toString())) {
                    while(rset.next()) {
                        final var sr = map.get(rset.getInt("ref_respondent"));
                        final var choice = new SurveyChoice(this,
                                rset.getInt("id"),
                                rset.getTimestamp("ctime"), rset.getTimestamp("mtime"),
                                rset.getInt("ref_answer"), rset.getInt("ref_option"),
                                rset.getBoolean("other_choice"), rset.getString("other_text"));
                        sr.addRespondentChoice(choice);
                    }
                }
            }
        }

        // Remarks attach to answers, but the join again supplies ref_respondent to route each
        // remark; ordering by answer then staff groups each answer's remarks together.
        if(!answers.isEmpty()) {
            sql.setLength(0);
            sql.append("select")
                    .append("\nar.id, ar.ctime, ar.mtime, ar.ref_answer, ar.ref_staff, ar.remarks, sa.ref_respondent")
                    .append("\nfrom survey_remark ar")
                    .append("\njoin survey_answer sa on sa.id = ar.ref_answer")
                    .append("\nwhere ar.ref_answer in (");
            for(var it = answers.keySet().iterator(); it.hasNext(); ) {
                sql.append(it.next());
                if(it.hasNext()) {
                    sql.append(',');
                }
            }
            sql.append(") order by ar.ref_answer, ar.ref_staff");

            try(var stmt = DataAccess.createStatement(conn)) {
                try(var rset = stmt.executeQuery(sql.toString())) {
                    while(rset.next()) {
                        final var sr = map.get(rset.getInt("ref_respondent"));
                        final var review = new AnswerReview(this, sr,
                                rset.getInt("id"),
                                rset.getTimestamp("ctime"), rset.getTimestamp("mtime"),
                                rset.getInt("ref_answer"),
                                rset.getInt("ref_staff"),
                                rset.getString("remarks"));
                        sr.addAnswerReview(review);
                    }
                }
            }
        }
    }

    /**
     * Loads whole-response reviews from survey_review for every respondent in the list and adds
     * them to the matching SurveyRespondent in id order; the caller must not pass an empty list.
     */
    private void addReviews(Connection conn, List<ISurveyRespondent> list) throws SQLException {
        final var map = new TIntObjectHashMap<SurveyRespondent>(list.size());
        for(var it : list) {
            map.put(it.getId(), (SurveyRespondent)it);
        }

        final var sql = new StringBuilder(256)
                .append("select")
                .append("\nid, ctime, mtime, ref_respondent, ref_staff, remarks")
                .append("\nfrom survey_review where ref_respondent in (");

        for(var it = map.keySet().iterator(); it.hasNext(); ) {
            sql.append(it.next());
            if (it.hasNext()) {
                sql.append(',');
            }
        }

        sql.append(") order by id");

        try(var stmt = DataAccess.createStatement(conn)) {
            try (var rset = stmt.executeQuery(sql.toString())) {
                while(rset.next()) {
                    final var sr = map.get(rset.getInt("ref_respondent"));
                    final var review = new SurveyReview(this, sr, rset.getInt("id"),
                            rset.getTimestamp("ctime"), rset.getTimestamp("mtime"),
                            rset.getInt("ref_staff"), rset.getString("remarks"));
                    sr.addSurveyReview(review);
                }
            }
        }
    }

    /**
     * Finds the respondent row with the lowest id for the survey and expat; writers need it to
     * exist, so a missing row raises ItemStoreException instead of returning a sentinel. Starting
     * at -1 lets the single "< 1" test catch both no row and an id of 0.
     */
    private int getSurveyResponseId(Connection conn, int surveyId, IExpatUser expatUser)
            throws SQLException, ItemStoreException {

        int surveyResponseId = -1;
        try(var stmt = DataAccess.prepareStatement(conn,
                "select id from survey_respondent where ref_survey = ? and ref_respondent = ? order by id limit 1")) {
            stmt.setInt(1, surveyId);
            stmt.setInt(2, expatUser.getId());
            try(var rset = stmt.executeQuery()) {
                if(rset.next()) {
                    surveyResponseId = rset.getInt("id");
                }
            }
        }
        if(surveyResponseId < 1) {
            throw new ItemStoreException(null, "cannot find response to update: survey(" + surveyId + "), " +
                    "expat(" + expatUser.getId() + ")");
        }
        return surveyResponseId;
    }

    /**
     * Returns the id of this staff user's review of the response, or 0 when the staff user has
     * none.
     */
    private int getSurveyReviewId(Connection conn, int surveyResponseId, IStaffUser staffUser)
            throws SQLException {

        try(var stmt = DataAccess.prepareStatement(conn,
                "select id from survey_review where ref_respondent = ? and ref_staff = ? order by id limit 1")) {
            stmt.setInt(1, surveyResponseId);
            stmt.setInt(2, staffUser.getId());
            try(var rset = stmt.executeQuery()) {
                if(rset.next()) {
                    return rset.getInt("id");
                }
            }
        }
        return 0;
    }

    @Override
    public void reviewResponse(IStaffUser staffUser, IExpatUser expatUser, int surveyId, ObjectNode json)
            throws ItemStoreException {
        Objects.requireNonNull(staffUser, "staffUser");
        Objects.requireNonNull(expatUser, "expatUser");

        final var log = getLogger();

        try(var conn = getDataSource().getConnection()) {
            try(var tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                // Only an absent key fails here; an explicit JSON null is a NullNode, which is not
                // textual, so reviewText becomes null and any existing review is deleted.
                final var jsonReview = Objects.requireNonNull(json.get("review"), "review");
                final var reviewText = jsonReview.isTextual() ? jsonReview.asText().trim() : null;
                final int surveyResponseId = getSurveyResponseId(conn, surveyId, expatUser);
                final int surveyReviewId = getSurveyReviewId(conn, surveyResponseId, staffUser);

                if(surveyReviewId > 0) {
                    if(reviewText != null && !reviewText.isEmpty()) {
                        // "remarks is distinct from ?" makes an unchanged text a no-op, so no row
                        // is touched and nothing is logged.
                        try(var stmt = conn.prepareStatement("update survey_review set remarks = ? where remarks is distinct from ? " +
                                "and id = ? and ref_staff = ?")) {
                            stmt.setString(1, reviewText);
                            stmt.setString(2, reviewText);
                            stmt.setInt(3, surveyReviewId);
                            stmt.setInt(4, staffUser.getId());
                            final var updated = stmt.executeUpdate();
                            if(updated > 0) {
                                log.debug("[{}] survey_review: {} updated", staffUser.getPrincipal(), updated);
                            }
                        }
                    } else {
                        try(var stmt = conn.prepareStatement("delete from survey_review where id = ? and ref_staff = ?")) {
                            stmt.setInt(1, surveyReviewId);
                            stmt.setInt(2, staffUser.getId());
                            final var deleted = stmt.executeUpdate();
                            if(deleted > 0) {
                                log.debug("[{}] survey_review: {} deleted", staffUser.getPrincipal(), deleted);
                            }
                        }
                    }
                } else {
                    if(reviewText != null && !reviewText.isEmpty()) {
                        try(var stmt = conn.prepareStatement("insert into survey_review (ref_respondent, ref_staff, remarks) " +
                                "values (?,?,?)")) {
                            stmt.setInt(1, surveyResponseId);
                            stmt.setInt(2, staffUser.getId());
                            stmt.setString(3, reviewText);
                            final int inserted = stmt.executeUpdate();
                            if(inserted > 0) {
                                log.debug("[{}] survey_review: {} inserted", staffUser.getPrincipal(), inserted);
                            }
                        }
                    }
                }

                try(var stmt = conn.createStatement()) {
                    // The staging table lives only until this transaction commits ("on commit
                    // drop"), and unique(ref_answer) makes the batch fail if the same answer id is
                    // sent twice, aborting the whole review.
                    stmt.execute("create temporary table answer_review (" +
                        "\nref_answer integer not null," +
                        "\nremarks text not null," +
                        "\nunique (ref_answer)" +
                    "\n) on commit drop");
                }

                final var jsonRemarks = Objects.requireNonNull(json.get("remarks"), "remarks");
                // Only the values of the remarks object are read, not its field names; each value
                // must be an object with answerId and text. A remarks value that is not an object
                // or is empty leaves the staging table empty, so the delete below removes all of
                // this staff user's remarks on the response.
                if(jsonRemarks instanceof ObjectNode && jsonRemarks.size() > 0) {
                    try(var stmt = conn.prepareStatement("insert into answer_review (ref_answer, remarks) values (?,?)")) {
                        int insertCount = 0;
                        for(var nd : jsonRemarks) {
                            final var answer = (ObjectNode)nd;
                            final var answerId = answer.get("answerId").intValue();
                            // textValue is null when text is missing or not a string, so trim
                            // throws and the review is reported as ItemStoreException before
                            // commit. Entries with answerId below 1 or empty text are skipped and
                            // therefore count as removed.
                            final var remarks = answer.get("text").textValue().trim();
                            if(answerId >= 1 && !remarks.isEmpty()) {
                                stmt.setInt(1, answerId);
                                stmt.setString(2, remarks);
                                stmt.addBatch();
                                insertCount++;
                            }
                        }
                        if(insertCount > 0) {
                            // The batch runs only when at least one row was added, so an
                            // all-skipped remarks object sends nothing.
                            stmt.executeBatch();
                        }
                    }
                }

                // remove the remarks that have no value
                try(var stmt = conn.prepareStatement("delete from survey_remark\n" +
                        "where ref_staff = ?\n" +
                        "and ref_answer in (select id from survey_answer where ref_respondent = ?)\n" +
                        "and ref_answer not in (select ref_answer from answer_review where length(remarks) > 0)")) {
                    stmt.setInt(1, staffUser.getId());
                    stmt.setInt(2, surveyResponseId);
                    final var deleted = stmt.executeUpdate();
                    if(deleted > 0) {
                        log.debug("[{}] survey_remark: {} deleted", staffUser.getPrincipal(), deleted);
                    }
                }

                // update remarks that have changed
                try(var stmt = conn.prepareStatement("update survey_remark as t\n" +
                        "set remarks = s.remarks\n" +
                        "from answer_review as s\n" +
                        "where t.ref_staff = ? and t.ref_answer = s.ref_answer\n" +
                        "and t.ref_answer in (select id from survey_answer where ref_respondent = ?)\n" +
                        "and t.remarks is distinct from s.remarks")) {
                    stmt.setInt(1, staffUser.getId());
                    stmt.setInt(2, surveyResponseId);
                    final int updated = stmt.executeUpdate();
                    if(updated > 0) {
                        log.debug("[{}] survey_remark: {} updated", staffUser.getPrincipal(), updated);
                    }
                }

                // insert remarks that are new
                try(var stmt = conn.prepareStatement("insert into survey_remark (ref_staff, ref_answer, remarks)\n" +
                        "select ?, s.ref_answer, s.remarks\n" +
                        "from answer_review s\n" +
                        "where s.ref_answer in (select id from survey_answer where ref_respondent = ?)\n" +
                        "and not exists(select 1 from survey_remark where ref_answer = s.ref_answer and ref_staff = ?)")) {
                    stmt.setInt(1, staffUser.getId());
                    stmt.setInt(2, surveyResponseId);
                    stmt.setInt(3, staffUser.getId());
                    final int inserted = stmt.executeUpdate();
                    if(inserted > 0) {
                        log.debug("[{}] survey_remark: {} inserted", staffUser.getPrincipal(), inserted);
                    }
                }

                // The review and all three remark statements become visible together; a failure in
                // any of them skips this commit.
                tx.commit();
            }
        } catch(SQLException | RuntimeException e) {
            final String message = "Failed to store review for survey(" + surveyId + "), " +
                    "for expat(" + expatUser.getId() + ")";
            log.error(message, e);
            throw new ItemStoreException(null, message, e);
        }
    }

    @Override
    public void updateResponse(IExpatUser expatUser, int surveyId, int sectionId, ObjectNode json) throws ItemStoreException {
        Objects.requireNonNull(expatUser, "expatUser");
        final var survey = Objects.requireNonNull(getSurvey(surveyId), "survey:" + surveyId);
        final var section = Objects.requireNonNull(survey.getSection(sectionId), "section:" + sectionId);

        try(var conn = getDataSource().getConnection()) {
            try(var tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                final int surveyResponseId = getSurveyResponseId(conn, surveyId, expatUser);

                final var jsonSurveyQuestions = Objects.requireNonNull((ObjectNode)json.get("surveyQuestions"),
                        "surveyQuestions");

                final var storedQuestionIds = new TIntArrayList();  // keep track of collected answers
                for(var it = jsonSurveyQuestions.fieldNames(); it.hasNext(); ) {
                    final String k = it.next();
                    // Keys are survey question ids written in decimal; a non-numeric key raises
                    // NumberFormatException and an id outside this section a NullPointerException,
                    // both wrapped as ItemStoreException.
                    final int surveyQuestionId = Integer.parseInt(k, 10);
                    final var sq = Objects.requireNonNull(section.getQuestion(surveyQuestionId),
                            "surveyQuestion:" + surveyQuestionId);

                    final var question = sq.getQuestion();
                    JsonNode nd = jsonSurveyQuestions.get(k);
                    // Text, date and integer questions expect an array of answer objects, while
                    // Radio and Checkbox expect one object; any other node shape fails the cast. A
                    // question type not handled here is not added to storedQuestionIds, so its
                    // existing answers are deleted below.
                    switch(question.getQuestionType()) {
                        case TextField:
                        case TextArea:
                            storeTextAnswer(conn, surveyResponseId, sq, (ArrayNode)nd);
                            storedQuestionIds.add(sq.getId());
                            break;
                        case DateField:
                            storeDateAnswer(conn, surveyResponseId, sq, (ArrayNode)nd);
                            storedQuestionIds.add(sq.getId());
                            break;
                        case IntField:
                            storeIntegerAnswer(conn, surveyResponseId, sq, (ArrayNode)nd);
                            storedQuestionIds.add(sq.getId());
                            break;
                        case Radio:
                            storeRadioAnswer(conn, surveyResponseId, sq, (ObjectNode)nd);
                            storedQuestionIds.add(sq.getId());
                            break;
                        case Checkbox:
                            storeCheckboxAnswer(conn, surveyResponseId, sq, (ObjectNode)nd);
                            storedQuestionIds.add(sq.getId());
                            break;
                    }
                }

                // Section questions missing from the payload lose all their stored answers.
                // Example: a section with questions 3, 5 and 8 and payload keys "3" and "8" runs
                // "delete ... and ref_question in (5)".
                final var removedQuestionIds = new TIntArrayList();
                for(var sq : section.getQuestions()) {
                    if(!storedQuestionIds.contains(sq.getId())) {
                        removedQuestionIds.add(sq.getId());
                    }
                }
                if(!removedQuestionIds.isEmpty()) {
                    try(var stmt = conn.createStatement()) {
                        final var sql = new StringBuilder(256)
                                .append("delete from")
                                .append("\nsurvey_answer")
                                .append("\nwhere ref_respondent = ").append(surveyResponseId)
                                .append("\nand ref_question in (");
                        for(var it = removedQuestionIds.iterator(); it.hasNext(); ) {
                            sql.append(it.next());
                            if(it.hasNext()) {
                                sql.append(',');
                            }
                        }
                        sql.append(')');
                        stmt.executeUpdate(sql.toString());
                    }
                }

                final var jsonDone = json.get("done");
                // Only a boolean true acts; false or a missing key leaves the done flag as it is,
                // since clearing it is done by markUnfinished or undoSurvey.
                if(jsonDone != null && jsonDone.isBoolean()) {
                    final boolean done = jsonDone.asBoolean();
                    if(done) {
                        // Re-reading on the same connection lets hasMandatoryAnswers see the
                        // answers written above in this transaction; the id check makes sure the
                        // row re-read is the one just updated.
                        final var sr = getSurveyResponse(conn, expatUser, surveyId);
                        if(sr.getId() != surveyResponseId) {
                            throw new IllegalStateException(
                                    "expected id = " + surveyResponseId + ", got survey_respondent(" + sr.getId() + ")");
                        }
                        // only mark as done once all mandatory questions are answered
                        if(!sr.isDone() && sr.hasMandatoryAnswers()) {
                            // When mandatory answers are missing the flag simply stays unset and
                            // no error is raised.
                            try(var stmt = conn.prepareStatement("update survey_respondent " +
                                    "set is_done = 1 where is_done is distinct from 1 and id = ?")) {
                                stmt.setInt(1, surveyResponseId);
                                stmt.executeUpdate();
                            }
                        }
                    }
                }

                tx.commit();
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to update response for survey(" + surveyId + "), " +
                    "section(" + sectionId + "), " +
                    "for expat(" + expatUser.getId() + ")";
            getLogger().error(message, e);
            throw new ItemStoreException(null, message, e);
        }
    }

    @Override
    public boolean markUnfinished(IExpatUser expat, ISurvey survey)
            throws ItemStoreException, StatusException {
        Objects.requireNonNull(expat, "expat");
        Objects.requireNonNull(survey, "survey");
        boolean updated = false;
        try(var conn = getDataSource().getConnection()) {
            {
                boolean exists = false;
                boolean locked = false;
                try(var stmt = DataAccess.prepareStatement(conn, "select\n" +
                        "sr.id, sl.is_locked=1 as locked\n" +
                        "from survey_respondent sr\n" +
                        "left join survey_locked sl on sr.ref_survey = sl.ref_survey and sr.ref_respondent = sl.ref_expat\n" +
                        "where sr.ref_survey = ? and sr.ref_respondent = ?")) {
                    stmt.setInt(1, survey.getId());
                    stmt.setInt(2, expat.getId());
                    try(var rset = stmt.executeQuery()) {
                        if(rset.next()) {
                            // Only the first row is read; getBoolean turns the NULL from a missing
                            // lock row into false, so an unlocked response may be reopened.
                            exists = rset.getInt("id") > 0;
                            locked = rset.getBoolean("locked");
                        }
                    }
                }
                if(!exists) {
                    throw StatusException.notFound();
                }
                if(locked) {
                    throw StatusException.forbidden();
                }
                try(var stmt = DataAccess.prepareStatement(conn,
                        "update survey_respondent set is_done = ? where is_done is distinct from ? and ref_survey = ? and ref_respondent = ?")) {
                    stmt.setInt(1, 0);
                    stmt.setInt(2, 0);
                    stmt.setInt(3, survey.getId());
                    stmt.setInt(4, expat.getId());
                    final int updateCount = stmt.executeUpdate();
                    if(updateCount > 0) {
                        updated = true;
                        getLogger().debug("survey({}), expat({}): marked as unfinished ({} updated).",
                                survey.getId(), expat.getId(), updateCount);
                    }
                }
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "survey(" + survey.getId() + "), expat(" + expat.getId() + "): failed to mark as unfinished.";
            getLogger().error(message, e);
            throw new ItemStoreException(null, message, e);
        }
        return updated;
    }

    @Override
    public int updateLock(IExpatUser expat, ISurvey survey, int lockId, boolean locked)
            throws ItemStoreException, StatusException {
        Objects.requireNonNull(expat, "expat");
        try(var conn = getDataSource().getConnection()) {
            boolean exists;
            if(lockId < 1) {
                try(var stmt = conn.prepareStatement("insert into survey_locked " +
                        "(ref_expat, ref_survey, is_locked) values (?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setInt(1, expat.getId());
                    stmt.setInt(2, survey.getId());
                    stmt.setInt(3, locked ? 1 : 0);
                    stmt.executeUpdate();
                    // A generated id of 0 or less is treated as a failed insert and ends in
                    // StatusException.notFound below.
                    lockId = DataAccess.getGeneratedId(stmt);
                    exists = lockId > 0;
                }
            } else {
                try(var stmt = DataAccess.prepareStatement(conn,
                        "select exists(select 1 from survey_locked where id = ? and ref_survey = ? and ref_expat = ?)")) {
                    stmt.setInt(1, lockId);
                    stmt.setInt(2, survey.getId());
                    stmt.setInt(3, expat.getId());
                    try(var rset = stmt.executeQuery()) {
                        exists = rset.next() && rset.getBoolean(1);
                    }
                }
                if(exists) {
                    try(var stmt = DataAccess.prepareStatement(conn,
                            "update survey_locked set is_locked = ? where is_locked is distinct from ? and id = ?")) {
                        stmt.setInt(1, locked ? 1 : 0);
                        stmt.setInt(2, locked ? 1 : 0);
                        stmt.setInt(3, lockId);
                        stmt.executeUpdate();
                    }
                }
            }
            if(!exists) {
                throw StatusException.notFound();
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to update survey_locked(" + lockId + ")";
            getLogger().error(message, e);
            throw new ItemStoreException(null, message, e);
        }
        return lockId;
    }

    @Override
    public int updateHide(IExpatUser expat, ISurvey survey, int hideId, boolean hidden)
            throws ItemStoreException, StatusException {
        Objects.requireNonNull(expat, "expat");
        try(var conn = getDataSource().getConnection()) {
            boolean exists;
            if(hideId < 1) {
                try(var stmt = conn.prepareStatement("insert into survey_hidden " +
                        "(ref_expat, ref_survey, is_hidden) values (?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setInt(1, expat.getId());
                    stmt.setInt(2, survey.getId());
                    stmt.setInt(3, hidden ? 1 : 0);
                    stmt.executeUpdate();
                    hideId = DataAccess.getGeneratedId(stmt);
                    exists = hideId > 0;
                }
            } else {
                try(var stmt = DataAccess.prepareStatement(conn,
                        "select exists(select 1 from survey_hidden where id = ? and ref_survey = ? and ref_expat = ?)")) {
                    stmt.setInt(1, hideId);
                    stmt.setInt(2, survey.getId());
                    stmt.setInt(3, expat.getId());
                    try(var rset = stmt.executeQuery()) {
                        exists = rset.next() && rset.getBoolean(1);
                    }
                }
                if(exists) {
                    try(var stmt = DataAccess.prepareStatement(conn,
                            "update survey_hidden set is_hidden = ? where is_hidden is distinct from ? and id = ?")) {
                        stmt.setInt(1, hidden ? 1 : 0);
                        stmt.setInt(2, hidden ? 1 : 0);
                        stmt.setInt(3, hideId);
                        stmt.executeUpdate();
                    }
                }
            }
            if(!exists) {
                throw StatusException.notFound();
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to update survey_hidden(" + hideId + ")";
            getLogger().error(message, e);
            throw new ItemStoreException(null, message, e);
        }
        return hideId;
    }

    @Override
    public void undoSurvey(IExpatUser expat, ISurvey survey, Integer responseId)
            throws ItemStoreException, StatusException {
        Objects.requireNonNull(expat, "expat");
        if(responseId < 1) {
            throw StatusException.notFound();
        }
        try(var conn = getDataSource().getConnection()) {
            try(var stmt = DataAccess.prepareStatement(conn,
                    "select exists(select 1 from survey_respondent where id = ? and ref_survey = ? and ref_respondent = ?)")) {
                boolean exists;
                stmt.setInt(1, responseId);
                stmt.setInt(2, survey.getId());
                stmt.setInt(3, expat.getId());
                try(var rset = stmt.executeQuery()) {
                    exists = rset.next() && rset.getBoolean(1);
                }
                if(!exists) {
                    throw StatusException.notFound();
                }
            }
            try(var stmt = DataAccess.prepareStatement(conn,
                    "update survey_respondent set is_done = ? where is_done is distinct from ? and id = ?")) {
                stmt.setInt(1, 0);
                stmt.setInt(2, 0);
                stmt.setInt(3, responseId);
                stmt.executeUpdate();
            }
        } catch(SQLException|RuntimeException e) {
            final String message = "Failed to update survey_respondent(" + responseId + ")";
            getLogger().error(message, e);
            throw new ItemStoreException(null, message, e);
        }
    }

    /**
     * Stores text answers for one survey question. Array entries with an integer "a" update that
     * answer id and all others become new rows; deleteAnswers first removes this question's
     * answers whose ids were not sent. Example: entries {a:41,value:"x"} and {value:"y"} with
     * stored answers 41 and 42 delete 42, update 41 to "x" if it differs, and insert "y". If two
     * entries name the same id, the later one wins.
     */
    private void storeTextAnswer(Connection conn, int surveyResponseId, ISurveyQuestion sq, ArrayNode nd)
            throws SQLException {
        final var update = new TIntObjectHashMap<ObjectNode>(nd.size());
        final var create = new ArrayList<ObjectNode>(nd.size());
        for(var it : nd) {
            final var a = it.get("a");
            if(a != null && a.isInt()) {
                final var answerId = a.asInt();
                update.put(answerId, (ObjectNode)it);
            } else {
                create.add((ObjectNode)it);
            }
        }

        deleteAnswers(conn, surveyResponseId, sq, update.keySet());

        if(!update.isEmpty()) {
            // The respondent and question conditions mean an answer id from another response or
            // question updates nothing, and "is distinct from" skips unchanged text.
            try(var stmt = conn.prepareStatement("update survey_answer set answer_text = ? " +
                    "where answer_text is distinct from ? and id = ? and ref_respondent = ? and ref_question = ?")) {
                stmt.setInt(4, surveyResponseId);
                stmt.setInt(5, sq.getId());
                for(var it = update.keySet().iterator(); it.hasNext(); ) {
                    final int answerId = it.next();
                    stmt.setInt(3, answerId);
                    // A missing "value" field throws NullPointerException and aborts the
                    // transaction's work before commit.
                    final String value = Objects.requireNonNull(update.get(answerId).get("value"), "value").asText();
                    stmt.setString(1, value);
                    stmt.setString(2, value);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        }

        if(!create.isEmpty()) {
            try(var stmt = conn.prepareStatement("insert into survey_answer " +
                    "(ref_respondent, ref_question, answer_text) values (?,?,?)")) {
                stmt.setInt(1, surveyResponseId);
                stmt.setInt(2, sq.getId());
                for(var it : create) {
                    stmt.setString(3, Objects.requireNonNull(it.get("value"), "value").asText());
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        }
    }

    /**
     * Same update, create and delete flow as storeTextAnswer, but the value string is converted by
     * the database with ::date, so an unparseable date fails the batch.
     */
    private void storeDateAnswer(Connection conn, int surveyResponseId, ISurveyQuestion sq, ArrayNode nd)
            throws SQLException {

        final var update = new TIntObjectHashMap<ObjectNode>(nd.size());
        final var create = new ArrayList<ObjectNode>(nd.size());
        for(var it : nd) {
            final var a = it.get("a");
            if(a != null && a.isInt()) {
                final var answerId = a.asInt();
                update.put(answerId, (ObjectNode)it);
            } else {
                create.add((ObjectNode)it);
            }
        }

        deleteAnswers(conn, surveyResponseId, sq, update.keySet());

        if(!update.isEmpty()) {
            try(var stmt = conn.prepareStatement("update survey_answer set answer_date = ?::date " +
                    "where answer_date is distinct from ?::date and id = ? and ref_respondent = ? and ref_question = ?")) {
                stmt.setInt(4, surveyResponseId);
                stmt.setInt(5, sq.getId());
                for(var it = update.keySet().iterator(); it.hasNext(); ) {
                    final int answerId = it.next();
                    stmt.setInt(3, answerId);
                    final String value = Objects.requireNonNull(update.get(answerId).get("value"), "value").asText();
                    stmt.setString(1, value);
                    stmt.setString(2, value);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        }

        if(!create.isEmpty()) {
            try(var stmt = conn.prepareStatement("insert into survey_answer " +
                    "(ref_respondent, ref_question, answer_date) values (?,?,?::date)")) {
                stmt.setInt(1, surveyResponseId);
                stmt.setInt(2, sq.getId());
                for(var it : create) {
                    final String value = Objects.requireNonNull(it.get("value"), "value").asText();
                    stmt.setString(3, value);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        }
    }

    /**
     * Same flow as storeTextAnswer for integer answers; Jackson asInt converts numeric text and
     * gives 0 for a value it cannot convert, so such input is stored as 0.
     */
    private void storeIntegerAnswer(Connection conn, int surveyResponseId, ISurveyQuestion sq, ArrayNode nd)
            throws SQLException {

        final var update = new TIntObjectHashMap<ObjectNode>(nd.size());
        final var create = new ArrayList<ObjectNode>(nd.size());
        for(var it : nd) {
            final var a = it.get("a");
            if(a != null && a.isInt()) {
                final var answerId = a.asInt();
                update.put(answerId, (ObjectNode)it);
            } else {
                create.add((ObjectNode)it);
            }
        }

        deleteAnswers(conn, surveyResponseId, sq, update.keySet());

        if(!update.isEmpty()) {
            try(var stmt = conn.prepareStatement("update survey_answer set answer_int = ? " +
                    "where answer_int is distinct from ? and id = ? and ref_respondent = ? and ref_question = ?")) {
                stmt.setInt(4, surveyResponseId);
                stmt.setInt(5, sq.getId());
                for(var it = update.keySet().iterator(); it.hasNext(); ) {
                    final int answerId = it.next();
                    stmt.setInt(3, answerId);
                    final int value = Objects.requireNonNull(update.get(answerId).get("value"), "value").asInt();
                    stmt.setInt(1, value);
                    stmt.setInt(2, value);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        }

        if(!create.isEmpty()) {
            try(var stmt = conn.prepareStatement("insert into survey_answer " +
                    "(ref_respondent, ref_question, answer_int) values (?,?,?)")) {
                stmt.setInt(1, surveyResponseId);
                stmt.setInt(2, sq.getId());
                for(var it : create) {
                    final int value = Objects.requireNonNull(it.get("value"), "value").asInt();
                    stmt.setInt(3, value);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        }
    }

    /**
     * True when answerId is an answer of this response to this survey question, so an id sent by a
     * client is reused only when it belongs here.
     */
    private boolean isRespondentAnswer(Connection conn, int answerId, int surveyResponseId, ISurveyQuestion sq)
            throws SQLException {
        try(var stmt = DataAccess.prepareStatement(conn,
                "select exists(select 1 from survey_answer where id = ? and ref_respondent = ? and ref_question = ?)")) {
            stmt.setInt(1, answerId);
            stmt.setInt(2, surveyResponseId);
            stmt.setInt(3, sq.getId());
            try(var rset = stmt.executeQuery()) {
                return rset.next() && rset.getBoolean(1);
            }
        }
    }

    /**
     * Keeps one answer row per Radio question and stores the selection as choices. A valid "a" is
     * kept, and every other answer of the question is deleted; without one all answers are deleted
     * and an empty answer row is inserted to hold the choices. "option" is either an option id or
     * the text "other" with the typed text in "value", which is stored under key 0.
     */
    private void storeRadioAnswer(Connection conn, int surveyResponseId, ISurveyQuestion sq, ObjectNode nd)
                throws SQLException {

        final var updateAnswerIds = new TIntArrayList(1);
        final var a = nd.get("a");
        if(a != null && a.isInt() && isRespondentAnswer(conn, a.asInt(), surveyResponseId, sq)) {
            updateAnswerIds.add(a.asInt());
        }

        deleteAnswers(conn, surveyResponseId, sq, updateAnswerIds);

        final int choiceAnswerId;
        final boolean isGeneratedAnswerId;
        if(updateAnswerIds.isEmpty()) {
            try(var stmt = conn.prepareStatement("insert into survey_answer " +
                    "(ref_respondent, ref_question) values (?,?)", Statement.RETURN_GENERATED_KEYS)) {
                stmt.setInt(1, surveyResponseId);
                stmt.setInt(2, sq.getId());
                stmt.executeUpdate();
                choiceAnswerId = DataAccess.getGeneratedId(stmt);
                isGeneratedAnswerId = true;
            }
        } else {
            choiceAnswerId = updateAnswerIds.get(0);
            isGeneratedAnswerId = false;
        }

        final var options = new TIntObjectHashMap<String>();
        final var option = Objects.requireNonNull(nd.get("option"), "option");
        if(option.isInt()) {
            options.put(option.asInt(), null);
        } else if(option.isTextual() && "other".equals(option.asText())) {
            options.put(0, Objects.requireNonNull(nd.get("value"), "value").asText());
        }

        // A freshly inserted answer has no choices yet, so pruning is only needed when an existing
        // answer is reused.
        if(!isGeneratedAnswerId) {
            deleteChoices(conn, choiceAnswerId, options.keySet());
        }

        upsertChoices(conn, choiceAnswerId, options);
    }

    /**
     * Same answer-row handling as storeRadioAnswer, but "options" is an array of option ids and
     * "other" an optional text. Example: options [3,7] and other "abc" produce the map {3:null,
     * 7:null, 0:"abc"}; entries of the array that are not integers are ignored.
     */
    private void storeCheckboxAnswer(Connection conn, int surveyResponseId, ISurveyQuestion sq, ObjectNode nd)
            throws SQLException {

        final var updateAnswerIds = new TIntArrayList(1);
        final var a = nd.get("a");
        if(a != null && a.isInt() && isRespondentAnswer(conn, a.asInt(), surveyResponseId, sq)) {
            updateAnswerIds.add(a.asInt());
        }

        deleteAnswers(conn, surveyResponseId, sq, updateAnswerIds);

        final int choiceAnswerId;
        final boolean isGeneratedAnswerId;
        if(updateAnswerIds.isEmpty()) {
            try(var stmt = conn.prepareStatement("insert into survey_answer " +
                    "(ref_respondent, ref_question) values (?,?)", Statement.RETURN_GENERATED_KEYS)) {
                stmt.setInt(1, surveyResponseId);
                stmt.setInt(2, sq.getId());
                stmt.executeUpdate();
                choiceAnswerId = DataAccess.getGeneratedId(stmt);
                isGeneratedAnswerId = true;
            }
        } else {
            choiceAnswerId = updateAnswerIds.get(0);
            isGeneratedAnswerId = false;
        }

        final var options = new TIntObjectHashMap<String>();
        final var ndOptions = (ArrayNode)nd.get("options");
        if(ndOptions != null && ndOptions.size() > 0) {
            for(var optionId : ndOptions) {
                if(optionId.isInt()) {
                    options.put(optionId.asInt(), null);
                }
            }
        }
        final var ndOther = nd.get("other");
        if(ndOther != null && ndOther.isTextual()) {
            options.put(0, ndOther.asText());
        }

        if(!isGeneratedAnswerId) {
            deleteChoices(conn, choiceAnswerId, options.keySet());
        }

        upsertChoices(conn, choiceAnswerId, options);
    }

    /**
     * Deletes this response's answers to the survey question except the retained ids; an empty
     * retained collection deletes all of them. Example: retained [41] produces "... and
     * ref_question = Q and id not in (41)". Ids are written into the SQL text as integers.
     */
    private void deleteAnswers(Connection conn, int surveyResponseId, ISurveyQuestion sq, TIntCollection retainedIds)
            throws SQLException {

        try(var stmt = conn.createStatement()) {
            final var sql = new StringBuilder(256)
                    .append("delete")
                    .append("\nfrom survey_answer")
                    .append("\nwhere ref_respondent = ").append(surveyResponseId)
                    .append("\nand ref_question = ").append(sq.getId());

            if (!retainedIds.isEmpty()) {
                sql.append("\nand id not in (");
                for (var rit = retainedIds.iterator(); rit.hasNext(); ) {
                    sql.append(rit.next());
                    if (rit.hasNext()) {
                        sql.append(',');
                    }
                }
                sql.append(')');
            }
            stmt.executeUpdate(sql.toString());
        }
    }

    /**
     * Deletes the answer's choices that are not retained, where key 0 stands for the free-text
     * other choice. With 0 retained the set is copied before removing 0, so the caller's set is
     * unchanged. Example: retained {0,3} keeps the other row and option 3; retained {3} deletes
     * the other row and every option but 3; an empty set deletes every choice.
     */
    private void deleteChoices(Connection conn, int answerId, TIntCollection retainedOptionIds)
            throws SQLException {

        final boolean keepOtherChoice = retainedOptionIds.contains(0);
        if(keepOtherChoice) {
            retainedOptionIds = new TIntHashSet(retainedOptionIds);
            retainedOptionIds.remove(0);
        }

        try(var stmt = conn.createStatement()) {
            final var sql = new StringBuilder(256)
                    .append("delete")
                    .append("\nfrom survey_choice")
                    .append("\nwhere ref_answer = ").append(answerId);
            if (keepOtherChoice) {
                sql.append("\nand is_other_choice is distinct from 1");
            }
            if (!retainedOptionIds.isEmpty()) {
                // "is_other_choice = 1 or" makes the other row match this clause, so it is deleted
                // here unless the earlier clause already excluded it; its ref_option is not
                // compared with the list.
                sql.append("\nand (is_other_choice = 1 or ref_option not in (");
                for (var rit = retainedOptionIds.iterator(); rit.hasNext(); ) {
                    sql.append(rit.next());
                    if (rit.hasNext()) {
                        sql.append(',');
                    }
                }
                sql.append("))");
            }
            stmt.executeUpdate(sql.toString());
        }
    }

    /**
     * Writes the answer's choices without creating duplicates. Key 0 becomes the single other
     * choice: it is inserted when the answer has none, otherwise its text is updated if changed.
     * Every other key is inserted as an option choice only when that option is not already chosen.
     * The map is copied before removing key 0, so the caller's map is left as it was.
     */
    private void upsertChoices(Connection conn, int choiceAnswerId, TIntObjectMap<String> options)
            throws SQLException {
        final boolean upsertOtherChoice = options.keySet().contains(0);

        String valueOfOtherChoice = null;
        if(upsertOtherChoice) {
            valueOfOtherChoice = options.get(0);
            options = new TIntObjectHashMap<String>(options);
            options.remove(0);
        }

        if(upsertOtherChoice) {
            int generatedChoiceId = 0;
            try(var stmt = conn.prepareStatement("insert into survey_choice\n" +
                    "(is_other_choice, other_text, ref_answer)\n" +
                    "select 1, ?, ?\n" +
                    "where not exists(select 1 from survey_choice where ref_answer = ? and is_other_choice = 1)",
                    Statement.RETURN_GENERATED_KEYS)) {
                stmt.setString(1, valueOfOtherChoice);
                stmt.setInt(2, choiceAnswerId);
                stmt.setInt(3, choiceAnswerId);
                stmt.executeUpdate();
                // When the insert-select adds no row there is no generated key, generatedChoiceId
                // stays 0 and the existing other choice is updated instead.
                try(var keys = stmt.getGeneratedKeys()) {
                    if(keys.next()) {
                        generatedChoiceId = keys.getInt("id");
                    }
                }
            }
            if(generatedChoiceId < 1) {
                try(var stmt = conn.prepareStatement("update survey_choice set other_text = ? where other_text is distinct from ? " +
                        "and ref_answer = ? and is_other_choice = 1")) {
                    stmt.setString(1, valueOfOtherChoice);
                    stmt.setString(2, valueOfOtherChoice);
                    stmt.setInt(3, choiceAnswerId);
                    stmt.executeUpdate();
                }
            }
        }

        // The not-exists guard lets a repeated save of the same options insert nothing, so choices
        // kept by deleteChoices are not duplicated.
        if(!options.isEmpty()) {
            try(var stmt = conn.prepareStatement("insert into survey_choice\n" +
                    "(ref_answer, ref_option)\n" +
                    "select ?, ?\n" +
                    "where not exists (select 1 from survey_choice where ref_answer = ? and ref_option = ?)")) {
                stmt.setInt(1, choiceAnswerId);
                stmt.setInt(3, choiceAnswerId);
                for(var it = options.keySet().iterator(); it.hasNext(); ) {
                    final int optionId = it.next();
                    stmt.setInt(2, optionId);
                    stmt.setInt(4, optionId);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
        }
    }
}
