/*
 * Wraps a survey with state supplied at construction: hidden and locked flags with their update
 * times, plus a done flag. Definition data such as name, sections, texts and initial flags is
 * delegated to the wrapped survey. The current flags and the done flag come from the constructor
 * arguments, and getLastModified merges both sources.
 */
package fr.alnetix.com.sofime.reloc.app.survey;

import fr.alnetix.com.sofime.reloc.api.survey.ISurvey;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyDescriptor;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveySection;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SurveyDescriptor
	implements ISurveyDescriptor
{
	private final ISurvey _survey;
	private final boolean _locked;
	private final long _lockUpdateTime;
	private final boolean _hidden;
	private final long _hideUpdateTime;
	private final boolean _done;

	/**
	 * Parameters put hidden before locked, the reverse of the field declaration order, so callers
	 * must pass them in this order.
	 */
	SurveyDescriptor(ISurvey survey, boolean hidden, long hideUpdateTime, boolean locked, long lockUpdateTime, boolean done)
	{
		_survey = survey;
		_hidden = hidden;
		_hideUpdateTime = hideUpdateTime;
		_locked = locked;
		_lockUpdateTime = lockUpdateTime;
		_done = done;
	}

	/**
	 * The initial flags come from the survey definition, while isLocked and isHidden report the
	 * current values given to the constructor.
	 */
	@Override
	public boolean isInitiallyLocked()
	{
		return _survey.isInitiallyLocked();
	}


	@Override
	public boolean isLocked()
	{
		return _locked;
	}


	@Override
	public boolean isInitiallyHidden()
	{
		return _survey.isInitiallyHidden();
	}


	@Override
	public boolean isHidden()
	{
		return _hidden;
	}


	@Override
	public boolean isSofimeFrontQuickAccess()
	{
		return _survey.isSofimeFrontQuickAccess();
	}


	@Override
	public boolean isHousing()
	{
		return _survey.isHousing();
	}


	@Override
	public boolean isDone()
	{
		return _done;
	}


	@Override
	public List<ISurveySection> getSections()
	{
		return _survey.getSections();
	}


	@Override
	public ISurveySection getSection(int id)
	{
		return _survey.getSection(id);
	}


	@Override
	public boolean isArchived()
	{
		return _survey.isArchived();
	}


	@Override
	public String getName()
	{
		return _survey.getName();
	}


	@Override
	public long getCreated()
	{
		return _survey.getCreated();
	}


	@Override
	public long getLastModified()
	{
		// Takes the newest of the survey's modification time and the two update times; for example
		// survey 100, lock 250 and hide 180 give 250, so a lock or hide change counts as a
		// modification.
		return Math.max(_survey.getLastModified(), Math.max(_lockUpdateTime, _hideUpdateTime));
	}


	@Override
	public int getId()
	{
		return _survey.getId();
	}


	@Override
	public Set<Locale> getTextLocales()
	{
		return _survey.getTextLocales();
	}


	@Override
	public String getLocalText(Locale locale)
	{
		return _survey.getLocalText(locale);
	}


	@Override
	public String getGlobalText()
	{
		return _survey.getGlobalText();
	}


	@Override
	public int hashCode()
	{
		// hashCode follows the wrapped survey while equals uses Object identity, so two
		// descriptors of the same survey share a hash but are never equal.
		return _survey.hashCode();
	}


	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}


	@Override
	public String toString()
	{
		return _survey.toString();
	}
}
