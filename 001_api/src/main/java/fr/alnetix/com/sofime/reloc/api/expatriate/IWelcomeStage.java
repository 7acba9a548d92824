/*
 * Tracks progress through the Stage sequence: whether a stage is shown, which stages are shown,
 * whether the welcome part is done, and the previous, current and next stage.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.util.SortedSet;

public interface IWelcomeStage extends IUpdatable {
	/**
	 * Enum order is declaration order, so a naturally ordered set of stages runs from welcome to
	 * thankyou; each constant except thankyou counts as a welcome stage.
	 */
	public static enum Stage {
		welcome(true),
		profile(true),
		survey(true),
		document(true),
		appointment(true),
		thankyou(false);
		
		public static Stage initialStage() {	return welcome;	}
		
		private final boolean	_isWelcomeStage;
		
		private Stage(boolean isWelcomeStage)	{	_isWelcomeStage = isWelcomeStage;	}
		
		public boolean	isWelcomeStage()	{	return _isWelcomeStage;	}
	}

	public boolean	isShow(Stage stage);
	public boolean	isWelcomeDone();
	public SortedSet<Stage>	getShownStages();
	public Stage	getPreviousStage();
	public Stage	getCurrentStage();
	public Stage	getNextStage(boolean welcomeOnly);
}
