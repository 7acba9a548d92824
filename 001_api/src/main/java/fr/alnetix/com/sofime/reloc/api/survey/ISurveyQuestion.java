package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.INamed;

/**
 * A question used in a survey. This question may or may not be answered + guidelines for staff
 *
 */
public interface ISurveyQuestion extends IArchivable, INamed, IDisplayOrdered, Comparable<ISurveyQuestion> {

    /**
     * Places a library question in a section. The same question may appear in several sections.
     */
    public int getSectionId();

    public ISurveySection getSection();

    public int getQuestionId();

    public IQuestion getQuestion();

}
