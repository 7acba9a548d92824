package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

/**
 * A choice must be made to respond to the expatriate to the current question.
 *
 */
public interface ISurveyChoice extends IUpdatable {

    public int getOptionId();

    public IQuestionOption getOption();

    /**
     * When true, getOtherText carries the custom response given in place of a predefined option.
     */
    public boolean isOtherChoice();

    public String getOtherText();
}
