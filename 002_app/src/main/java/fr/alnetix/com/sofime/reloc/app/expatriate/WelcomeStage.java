/*
 * Stores which steps of the welcome flow have been shown for a record, as an immutable set of
 * Stage values kept in enum order. The constructor turns six flags into that set. The query
 * methods then derive the latest shown step, the current step and the next step by comparing
 * ordinals against the full Stage.values() sequence. isWelcomeStage decides which stages count
 * toward completion and toward the current step.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IWelcomeStage;

import gnu.trove.set.hash.THashSet;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public
class WelcomeStage
	extends AbstractUpdatableRecord<IWelcomeStage>
	implements IWelcomeStage
{
	private final SortedSet<Stage> _shown;

	public
	WelcomeStage(
		final int id
		, final Timestamp ctime
		, final Timestamp mtime
		, final boolean showWelcome
		, final boolean showProfile
		, final boolean showSurvey
		, final boolean showDocument
		, final boolean showAppointment
		, final boolean showThankyou
		)
	{
		super( id, ctime, mtime);

		final Set<Stage> set = new THashSet<Stage>();
		if( showWelcome)
			set.add( Stage.welcome);
		if( showProfile)
			set.add( Stage.profile);
		if( showSurvey)
			set.add( Stage.survey);
		if( showDocument)
			set.add( Stage.document);
		if( showAppointment)
			set.add( Stage.appointment);
		if( showThankyou)
			set.add( Stage.thankyou);

		// The TreeSet keeps stages in enum declaration order, which last() and iteration rely on;
		// when no flag is set, the shared empty sorted set is used.
		_shown = set.isEmpty() ? Collections.emptySortedSet() : Collections.unmodifiableSortedSet( new TreeSet<Stage>(set));
	}

	@Override
	public
	boolean isShow( final Stage stage) { return stage != null && _shown.contains( stage); }

	@Override
	public
	boolean isWelcomeDone()
	{
		// With nothing shown, the flow is not done, even when no stage counts as a welcome stage.
		if( _shown.isEmpty())
			return false;

		for( final Stage it : Stage.values())
		{
			if( it.isWelcomeStage() && !_shown.contains( it))
				return false;
		}

		return true;
	}

	@Override
	public
	SortedSet<Stage> getShownStages()
	{
		return _shown;
	}

	@Override
	public
	Stage getPreviousStage()
	{
		// This is the highest ordinal shown, whether or not it is a welcome stage.
		return _shown.isEmpty() ? null : _shown.last();
	}

	@Override
	public
	Stage getCurrentStage()
	{
		// Starts at -1 so that the first stage in declaration order is returned when no welcome
		// stage has been shown. For example, shown welcome stages at ordinals 0 and 2 give the
		// stage at ordinal 3; the result is null once the last stage is reached.
		int maxShownOrdinal = -1;
		for( final Stage it : _shown)
		{
			if( it.isWelcomeStage())
				maxShownOrdinal = Math.max( maxShownOrdinal, it.ordinal());
		}

		for( final Stage it : Stage.values())
		{
			if( it.ordinal() > maxShownOrdinal)
				return it;
		}

		return null;
	}

	@Override
	public
	Stage getNextStage( final boolean requireWelcomeStage)
	{
		final Stage current = getCurrentStage();
		if( current != null)
		{
			for( final Stage it : Stage.values())
			{
				// With requireWelcomeStage false, this is simply the stage after the current one;
				// the result is null when the current stage is null or no later stage matches.
				if( it.ordinal() > current.ordinal()
					&& (! requireWelcomeStage || it.isWelcomeStage()))
					return it;
			}
		}

		return null;
	}
}
