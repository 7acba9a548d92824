package fr.alnetix.com.sofime.reloc.api.survey;

import fr.alnetix.com.sofime.reloc.api.data.IArchivable;
import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.viewshell.api.locale.ITranslated;

import java.util.List;

public interface ISurvey extends IArchivable, INamed, ITranslated {

    public List<ISurveySection> getSections();

    public ISurveySection getSection(int id);

    /**
     * Template defaults. The current locked and hidden state per expatriate comes from
     * ISurveyDescriptor and ISurveyHandle.
     */
    public boolean isInitiallyLocked();

    public boolean isInitiallyHidden();

    /**
     * @return <code>true</code> if the survey should be added to the front quick access bar.
     */
    public boolean isSofimeFrontQuickAccess();

    public boolean isHousing();
}
