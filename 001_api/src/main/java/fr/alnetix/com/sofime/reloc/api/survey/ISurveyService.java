package fr.alnetix.com.sofime.reloc.api.survey;

import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.map.TIntLongMap;
import gnu.trove.set.TIntSet;

import java.util.List;

/**
 * Survey library, response and review operations. Writes throw ItemStoreException and reads throw
 * FetchException. Lock, hide and done changes throw StatusException when no respondent exists.
 */
public interface ISurveyService {

    /**
     * Last modification time of the survey library.
     */
    long getSurveysLastModified();

    /**
     * Separate overloads, because the count depends on whether the user is an expatriate or a
     * staff member.
     */
    int getActiveSurveyCount(IExpatUser user);
    int getActiveSurveyCount(IStaffUser user);

    /**
     * @param id a {@link IQuestion} identifier
     * @return the designated {@link IQuestion} if any
     */
    IQuestion getQuestion(int id);

    /**
     * @return the {@link IQuestion} library
     */
    List<IQuestion> getQuestions();

    /**
     * @param id a {@link ISurvey} identifier
     * @return the designated {@link ISurvey} if any
     */
    ISurvey getSurvey(int id);

    /**
     * @return the {@link ISurvey} library
     */
    List<ISurvey> getSurveys();

    /**
     * A descriptor includes meta data about {@link ISurvey} without any respondent related details.
     * The expatriate dashboard tab relies on this method.
     * @param user the target respondent
     * @return the descriptors of surveys available for the designated {@link IExpatUser respondent}.
     * @throws FetchException
     */
    List<ISurveyDescriptor> getSurveyDescriptors(IExpatUser user) throws FetchException;

    /**
     * A handle provides a way to access a {@link ISurveyRespondent} with just sufficient details.
     * The admin interface relies on this method.
     * </br>Note: STAFF admin has no access to surveys whose template "sofimeFrontQuickAccess" boolean is false
     * @param user the staff member
     * @param expatriate    filter by expatriate id
     * @param client        filter by client id
     * @param survey        filter by {@link ISurvey}
     * @return the list of {@link ISurveyRespondent} hinted by handles.
     * @throws FetchException
     * @throws AuthzException
     */
    List<ISurveyHandle> getSurveyHandles(IStaffUser user, IExpatriate expatriate, IClient client, ISurvey survey) throws FetchException, AuthzException;

    /**
     * Not mainly used. Used at one place in the front end.
     * To be re-visited (duplicate with {@link #getSurveyHandles(IStaffUser, IExpatriate, IClient, ISurvey)}),
     * that returns {@link ISurveyHandle}
     *
     * @param user the staff member
     * @return a survey respondent for each survey available for the designated user.
     * @throws FetchException
     */
    List<ISurveyRespondent> getSurveyResponses(IStaffUser user) throws FetchException;

    /**
     * Exposed and exploited for the front end, does not use mapper (i.e. clean).
     *
     * @param user the expatriate user
     * @return the locked and/or responded to templates
     * @throws FetchException
     */
    public TIntSet getSurveyIds(IExpatUser user, boolean flagVisible) throws FetchException;

    /**
     * Exposed and exploited for the front end, does not use mapper (i.e. clean).
     *
     * @param user the expatriate user
     * @return the locked templates keys along with the last update time in ms
     * @throws FetchException
     */
    TIntLongMap getLockedSurveyIds(IExpatUser user) throws FetchException;

    /**
     * Exposed and exploited for the front end, does not use mapper (i.e. clean).
     *
     * @param user the expatriate user
     * @return the hidden templates keys along with the last update time in ms
     * @throws FetchException
     */
    TIntLongMap getHiddenSurveyIds(IExpatUser user) throws FetchException;

    /**
     * Exposed and exploited for the front end, does not use mapper (i.e. clean).
     *
     * @param user the expatriate user
     * @return the done templates keys along with the last update time in ms
     * @throws FetchException
     */
    TIntLongMap getDoneSurveyIds(IExpatUser user) throws FetchException;

    /**
     * This may write to the store, hence ItemStoreException; getSurveyResponse below only fetches.
     */
    ISurveyRespondent respond(IExpatUser user, int surveyId) throws ItemStoreException, FetchException;

    ISurveyRespondent getSurveyResponse(IExpatUser user, int surveyId) throws FetchException;

    /**
     * Resolves the response key from the expatriate and survey rather than from a user; compare
     * ISurveyHandle.getResponseId.
     */
    public int getSurveyResponseId(IExpatriate expatriate, ISurvey survey) throws FetchException;

    /**
     * Expatriate overload. The staff overload above returns one respondent per survey available to
     * that staff member.
     */
    List<ISurveyRespondent> getSurveyResponses(IExpatUser user) throws FetchException;

    /**
     * The review arrives as a raw JSON object, and the implementation interprets its fields.
     */
    void reviewResponse(IStaffUser reviewer, IExpatUser user, int surveyId, ObjectNode review) throws ItemStoreException;

    /**
     * Updates the answer to a single question. The value is a JSON object, so text, date, int and
     * choice answers share one entry point.
     */
    void updateResponse(IExpatUser user, int surveyId, int questionId, ObjectNode value) throws ItemStoreException;

    /**
     *
     * @param user
     * @param survey
     * @return true if the related {@link ISurveyRespondent respondent} has been marked undone, false otherwise
     * @throws ItemStoreException
     * @throws StatusException if a respondent does not exist
     */
    boolean markUnfinished(IExpatUser user, ISurvey survey) throws ItemStoreException, StatusException;

    /**
     *
     * @param user
     * @param survey
     * @param lockedBy
     * @param lock
     * @return the previous locked by user value, if any.
     * @throws ItemStoreException
     * @throws StatusException if a respondent does not exist
     */
    int updateLock(IExpatUser user, ISurvey survey, int lockedBy, boolean lock) throws ItemStoreException, StatusException;

    /**
     *
     * @param user
     * @param survey
     * @param hideBy
     * @param lock
     * @return the previous hidden by user value, if any.
     * @throws ItemStoreException
     * @throws StatusException if a respondent does not exist
     */
    int updateHide(IExpatUser user, ISurvey survey, int hideBy, boolean lock) throws ItemStoreException, StatusException;

    /**
     * Reset a survey:
     * <ul>
     *     <li>undone</li>
     *     <li>locked by and date cleared to proceed with modifications</li>
     *     <li>hidden cleared</li>
     * </ul>
     *
     * @param user the target respondent
     * @param survey the survey handled
     * @param id the undo survey identifier
     * @throws ItemStoreException
     * @throws StatusException
     */
    void undoSurvey(IExpatUser user, ISurvey survey, Integer id) throws ItemStoreException, StatusException;

}
