package fr.alnetix.com.sofime.reloc.api.survey;

/**
 * A survey descriptor represent all survey visible for an {@link IExpatriate expat} but not yet responded to,
 * i.e. locked, hidden, or not even started.
 *
 */
public interface ISurveyDescriptor extends ISurvey{
    /**
     * @return <code>true</code> if the survey is hidden
     */
    public boolean isHidden();

    /**
     * @return <code>true</code> if the survey is locked, <code>false</code> otherwise
     */
    public boolean isLocked();

    /**
     * @return <code>true</code> if the survey is done, <code>false</code> otherwise
     */
    public boolean isDone();

}
