package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;

/**
 * A {@link ISurvey survey} handle within an {@link ISurveyRespondent}.
 * All handle members are non dynamic.
 */
public interface ISurveyHandle extends ISurvey {
    /**
     * The survey template fields are inherited. The getters below add state for one expatriate, so
     * done, locked and hidden here may differ from the template's initial flags.
     */
    public IExpatUser getExpatUser();

    /**
     * @return the survey response key, or GoodValuation.UNSET
     */
    public int getResponseId();

    /**
     * @return true if a response is recorded, false otherwise
     */
    public boolean hasResponse();

    /**
     * Inspect the {@link ISurveyReview remarks} from the designated {@link IStaffUser}.
     * @param staff the reviewer
     * @return true if some remarks from the designated {@link IStaffUser}
     */
    public boolean hasRemarks(IStaffUser staff);

    /**
     * @return true if the survey is done
     */
    public boolean isDone();

    /**
     * @return true if the survey is locked
     */
    public boolean isLocked();

    /**
     * @return the lock key (unset if {@link #isLocked()} returns false)
     */
    public int getLockId();

    /**
     * @return true if the survey is hidden
     */
    public boolean isHidden();

    /**
     * @return the hide key (unset if {@link #isHidden()} returns false)
     */
    public int getHideId();

}
