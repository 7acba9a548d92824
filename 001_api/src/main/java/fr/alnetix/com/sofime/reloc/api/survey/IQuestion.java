package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.viewshell.api.locale.ITranslated;

import java.time.DayOfWeek;
import java.util.List;
import java.util.Set;

/**
 * A unique question within the library. This question may be used multiple times.
 *
 */
public interface IQuestion extends IArchivable, INamed, ITranslated {

    public enum QuestionType {
        TextField("TXF"),
        TextArea("TXA"),
        DateField("DT"),
        IntField("INT"),
        Radio("RD"),
        Checkbox("CB");

        /**
         * Short stored code. It must stay unique across constants, because deserialize returns the
         * first match.
         */
        private final String _value;
        private QuestionType(String v){
            _value = v;
        }

        public String value() {
            return _value;
        }

        /**
         * Maps a stored code such as "RD" back to its constant by an exact, case-sensitive match.
         * An unknown or null code throws a NullPointerException carrying the code; it never
         * returns null.
         */
        public static IQuestion.QuestionType deserialize(String s){
            for (QuestionType v : QuestionType.values()){
                if (v._value.equals(s)) return v;
            }
            throw new NullPointerException(s);
        }
    }

    /**
     * @return true if the question has to be answered, though not mandatory question may be skipped.
     */
    public boolean isMandatory();

    public QuestionType  getQuestionType();

    /**
     * @return the number of answers possible: can be more than 1 if the question is a multiple choice question.
     */
    public Integer getCardinality();

    public Integer getMinInt();

    public Integer getMaxInt();

    /**
     * Only accessed for {@link QuestionType#Checkbox checkbox}
     * @return true if a custom response may be provided
     */
    public boolean isSelectableOther();

    public boolean isSelectable(DayOfWeek day);
    public Set<DayOfWeek> getSelectableDaysOfWeek();

    /**
     * Only accessed for {@link QuestionType#Checkbox checkbox}
     * @return the pre-defined options
     */
    public List<IQuestionOption> getOptions();

}
