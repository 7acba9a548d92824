package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.viewshell.api.locale.ITranslated;

import gnu.trove.set.TIntSet;

import java.util.List;
import java.util.Map;

/**
 * A survey section, that is a coherent section of questions.
 */
public interface ISurveySection extends IArchivable, INamed, IDisplayOrdered, Comparable<ISurveySection>, ITranslated {

    public int getSurveyId();

    public ISurvey getSurvey();

    public List<ISurveyQuestion> getQuestions();

    public ISurveyQuestion getQuestion(int id);

    /**
     * Some sections may harvest answers from other questions already answered to pre-fill existing answers.
     * This provides a means to match equivalent options from question answers harvesting.
     * @return <code>true</code> if equivalent options to question options are prescribed, <code>false</code> if they are strings from
     * question answers to be directly matched for answer harvesting
     */
    public boolean hasPrerequisiteOptions();

    /**
     * @return equivalent options to previous section questions options for answer harvesting.
     */
    public List<IQuestionOption> getPrerequisiteOptions();

    /**
     * Each key maps to a set of option ids treated as equivalent when harvesting answers; see
     * hasPrerequisiteOptions.
     */
    public Map<String, TIntSet> getPrerequisiteEquivalentOptionGroups();
}
