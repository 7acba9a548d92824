package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.viewshell.api.locale.ITranslated;

/**
 * Predefined answers to {@link IQuestion#QuestionType#Radio} or {@link IQuestion#QuestionType#Checkbox} questions.
 *
 */
public interface IQuestionOption extends IArchivable, INamed, ITranslated, IDisplayOrdered {
    /**
     * @return the related question key.
     */
    public int getQuestionId();

    /**
     * getQuestionId gives the key alone, while this resolves the full question.
     */
    public IQuestion getQuestion();
}
