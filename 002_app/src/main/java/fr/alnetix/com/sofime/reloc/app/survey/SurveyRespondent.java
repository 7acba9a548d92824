/*
 * Holds one expat's response to one survey: its lock, hide and done flags plus in-memory lists of
 * answers, choices, answer reviews and survey reviews. Those lists are filled by the package-level
 * add methods after construction. Public getters expose read-only live views of the lists. The
 * package lookups find items by answer id with linear scans. hasMandatoryAnswers uses these
 * lookups to check completeness. It considers only selectable sections, skips a section whose
 * prerequisite options were not all chosen, and requires each active mandatory question to have at
 * least as many valid values as its cardinality.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.survey.IAnswerReview;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.IQuestionOption;
import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyAnswer;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyChoice;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyQuestion;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyRespondent;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyReview;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveySection;

import gnu.trove.TIntCollection;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SurveyRespondent extends AbstractUpdatableRecord<ISurveyRespondent> implements ISurveyRespondent
{
    private final SurveyService            _service;
    private final int                      _expatId;
    private final int                      _surveyId;
    private final boolean                  _locked;
    private final boolean                  _hidden;
    private final boolean                  _done;
    private final List<ISurveyAnswer>      _answerList;
    /**
     * Each view is a live read-only wrapper, so entries added later appear without copying. The
     * choice list has no public view and is reached only through getAnswerChoices.
     */
    private final List<ISurveyAnswer>      _answerView;
    private final List<SurveyChoice>       _choiceList;
    private final List<IAnswerReview>      _answerReviewList;
    private final List<IAnswerReview>      _answerReviewView;
    private final List<ISurveyReview>      _surveyReviewList;
    private final List<ISurveyReview>      _surveyReviewView;

    SurveyRespondent(SurveyService service, int id, Timestamp ctime, Timestamp mtime,
                    int expatId, int surveyId, boolean locked, boolean hidden, boolean done)
    {
        super(id, ctime, mtime);

        _service = service;

        _expatId = expatId;
        _surveyId = surveyId;

        _locked = locked;
        _hidden = hidden;
        _done = done;

        this._answerList = new ArrayList<>();
        this._answerView = Collections.unmodifiableList(this._answerList);
        this._choiceList = new ArrayList<>();
        this._answerReviewList = new ArrayList<>();
        this._answerReviewView = Collections.unmodifiableList(this._answerReviewList);
        this._surveyReviewList = new ArrayList<>();
        this._surveyReviewView = Collections.unmodifiableList(this._surveyReviewList);
    }

    @Override
    public IExpatUser getRespondent()
    {
        return _service.getExpatUser(_expatId);
    }

    @Override
    public ISurvey getSurvey()
    {
        return _service.getSurvey(_surveyId);
    }

    @Override
    public List<ISurveyReview> getReviews()
    {
        return _surveyReviewView;
    }

    @Override
    public List<ISurveyAnswer> getAnswers()
    {
        return _answerView;
    }

    @Override
    public List<ISurveyAnswer> getAnswers(IQuestion question)
    {
        // Matches on the underlying question id rather than the survey-question link id, so
        // answers from every link to the same question are collected. Returns a fresh list, or the
        // shared immutable empty list when nothing matches.
        final int questionId = question.getId();

        final List<ISurveyAnswer> list = new ArrayList<>(this._answerList.size());
        for (ISurveyAnswer it : this._answerList) {
            if (it.getSurveyQuestion().getQuestionId() == questionId)
                list.add(it);
        }
        return list.isEmpty() ? Collections.emptyList() : list;
    }

    /**
     * Returns the first answer with this id, or null when none has been added.
     */
    ISurveyAnswer getAnswer(int answerId)
    {
        for (ISurveyAnswer it : this._answerList) {
            if (answerId == it.getId())
                return it;
        }
        return null;
    }

    List<ISurveyChoice> getAnswerChoices(int answerId)
    {
        final List<ISurveyChoice> list = new ArrayList<>(this._choiceList.size());
        for (SurveyChoice it : this._choiceList) {
            if (it.getAnswerId() == answerId)
                list.add(it);
        }
        return list.isEmpty() ? Collections.emptyList() : list;
    }

    List<IAnswerReview> getAnswerReviews(int answerId)
    {
        final List<IAnswerReview> list = new ArrayList<>(this._answerReviewList.size());
        for (IAnswerReview it : this._answerReviewList) {
            // The cast holds because addAnswerReview only accepts AnswerReview instances.
            if (((AnswerReview) it).getAnswerId() == answerId)
                list.add(it);
        }
        return list.isEmpty() ? Collections.emptyList() : list;
    }

    /**
     * No duplicate check is made; the order of calls becomes the order returned by getAnswers.
     */
    void addRespondentAnswer(SurveyAnswer answer)
    {
        this._answerList.add(answer);
    }

    void addRespondentChoice(SurveyChoice choice)
    {
        this._choiceList.add(choice);
    }

    void addAnswerReview(AnswerReview review)
    {
        this._answerReviewList.add(review);
    }

    void addSurveyReview(SurveyReview review)
    {
        this._surveyReviewList.add(review);
    }

    @Override
    public boolean isLocked()
    {
        return _locked;
    }

    @Override
    public boolean isHidden()
    {
        return _hidden;
    }

    @Override
    public boolean isDone()
    {
        return this._done;
    }

    /**
     * A section is kept if any of its questions has an answer, or if the section is not archived
     * and has an active question. A question is active when neither the link nor the question is
     * archived and, for Radio or Checkbox, it has at least one option. For example, an archived
     * section with one answered question is kept. An unarchived section whose only question is an
     * unanswered Radio without options is dropped.
     */
    private List<ISurveySection> getSelectableSections()
    {
        final List<ISurveySection> selectable = new ArrayList<>();

        for (final ISurveySection section : this.getSurvey().getSections()) {
            final List<ISurveyQuestion> sectionQuestions = section.getQuestions();
            final IQuestion qActive = sectionQuestions.stream()
                            .filter(it -> !it.isArchived())
                            .map(ISurveyQuestion::getQuestion)
                            .filter(it -> {
                                final IQuestion.QuestionType qt = it.getQuestionType();
                                switch (qt) {
                                case Radio:
                                case Checkbox:
                                    final List<IQuestionOption> selectableOptions = it.getOptions();
                                    if (selectableOptions == null || selectableOptions.isEmpty())
                                        return false;
                                    break;
                                }
                                return !it.isArchived();
                            })
                            .findFirst()
                            .orElse(null);
            // Archived state is ignored here, so an answered question keeps its section selectable
            // even after being archived.
            final IQuestion qWithA = sectionQuestions.stream()
                            .filter(it -> {
                                final List<ISurveyAnswer> answers = getAnswers(it.getQuestion());
                                return !answers.isEmpty();
                            })
                            .map(ISurveyQuestion::getQuestion)
                            .findFirst()
                            .orElse(null);

            if (qWithA == null && (qActive == null || section.isArchived()))
                continue;

            selectable.add(section);
        }

        // An empty result is replaced by the shared immutable empty list.
        return !selectable.isEmpty() ? selectable : Collections.emptyList();
    }

    @Override
    public boolean hasMandatoryAnswers()
    {
        // The label lets a missing prerequisite abandon the whole section and move on to the next
        // one.
        OUTER: for (final ISurveySection section : this.getSelectableSections()) {
            if (section.hasPrerequisiteOptions()) {
                // Collects the ids of chosen options that are prerequisites of this section, plus
                // every id in an equivalence group containing such an option. Example: for
                // prerequisites {5,7,9} and group {7,9}, choosing 5 and 7 yields {5,7,9}, so all
                // are satisfied.
                final TIntCollection selected = new TIntHashSet();
                final List<IQuestionOption> prerequisiteOptions = section.getPrerequisiteOptions();
                final Map<String, TIntSet> equivalentOptionGroups = section.getPrerequisiteEquivalentOptionGroups();
                // Scans all of the respondent's answers, not only those for questions in this
                // section.
                for (final ISurveyAnswer answer : this.getAnswers()) {
                    if (answer.isAnswerChoice()) {
                        final List<ISurveyChoice> choices = answer.getAnswerChoices();
                        for (final ISurveyChoice choice : choices) {
                            // Free-text "other" choices carry no option and never satisfy a
                            // prerequisite.
                            final IQuestionOption option = !choice.isOtherChoice() ? choice.getOption() : null;
                            if (option != null && prerequisiteOptions.contains(option)) {
                                final int optionId = option.getId();
                                selected.add(option.getId());
                                if (!equivalentOptionGroups.isEmpty()) {
                                    for (TIntSet equivalentIds : equivalentOptionGroups.values()) {
                                        if (equivalentIds.contains(optionId))
                                            selected.addAll(equivalentIds);
                                    }
                                }
                            }
                        }
                    }
                }

                // every prerequisite option (or an equivalent one) must have been chosen
                for (IQuestionOption option : prerequisiteOptions) {
                    if (!selected.contains(option.getId()))
                        continue OUTER;
                }
            }

            for (ISurveyQuestion sq : section.getQuestions()) {
                // Archived links and archived questions are never required, and neither are
                // non-mandatory ones.
                if (sq.isArchived())
                    continue;

                final IQuestion q = sq.getQuestion();
                if (q.isMandatory() && !q.isArchived()) {
                    final IQuestion.QuestionType qt = q.getQuestionType();
                    // Radio and Checkbox questions without options, and date fields with no
                    // selectable weekday, cannot be answered, so they are exempt.
                    switch (qt) {
                    case Radio:
                    case Checkbox:
                        if (q.getOptions().isEmpty())
                            continue;
                        break;
                    case DateField:
                        if (q.getSelectableDaysOfWeek().isEmpty())
                            continue;
                        break;
                    }

                    int valueCount = 0;

                    // Radio counts at most one answer that has choices, and Checkbox counts every
                    // such answer. Text types count non-empty strings, and IntField counts values
                    // within the inclusive min and max when those are set. DateField counts dates
                    // falling on a selectable weekday, and any other type stays at 0.
                    switch (qt) {
                    case Radio:
                        for (ISurveyAnswer a : this.getAnswers(q)) {
                            if (!a.getAnswerChoices().isEmpty()) {
                                valueCount++;
                                break;
                            }
                        }
                        break;
                    case Checkbox:
                        for (ISurveyAnswer a : this.getAnswers(q)) {
                            if (!a.getAnswerChoices().isEmpty()) {
                                valueCount++;
                            }
                        }
                        break;
                    case TextArea:
                    case TextField:
                        for (ISurveyAnswer a : this.getAnswers(q)) {
                            final String v = a.getAnswerText();
                            if (v != null && !v.isEmpty()) {
                                valueCount++;
                            }
                        }
                        break;
                    case IntField:
                        for (ISurveyAnswer a : this.getAnswers(q)) {
                            final Integer iv = a.getAnswerInt();
                            if (iv != null &&
                                            (q.getMaxInt() == null || iv <= q.getMaxInt()) &&
                                            (q.getMinInt() == null || iv >= q.getMinInt())) {
                                valueCount++;
                            }
                        }
                        break;
                    case DateField:
                        for (ISurveyAnswer a : this.getAnswers(q)) {
                            final LocalDate dv = a.getAnswerDate();
                            if (dv != null && q.isSelectable(dv.getDayOfWeek())) {
                                valueCount++;
                            }
                        }
                        break;
                    }

                    Integer cardinality = q.getCardinality();
                    // A null cardinality means one value is required. Example: a Checkbox with
                    // cardinality 2 and one answer with choices gives 1 < 2, so the check fails.
                    cardinality = (cardinality == null ? 1 : cardinality);
                    if (valueCount < cardinality)
                        return false;
                }
            }
        }

        // Also reached when no section is selectable, so an empty survey counts as complete.
        return true;
    }

}
