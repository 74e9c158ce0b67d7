package com.lanrador.choicescript;

/**
 * The game's achievements screen: the game page opened at "achievements".
 */
public abstract class AbstractAchievementsActivity extends ChoiceScriptActivity {
	@Override
	public boolean isSecondaryActivity() {
		return true;
	}

	@Override
	String gameUrl() {
		return super.gameUrl() + "#achievements";
	}
}
