package com.lanrador.choicescript;

/**
 * The game's stats screen: the game page opened at "stats".
 */
public abstract class AbstractStatsActivity extends ChoiceScriptActivity {
	@Override
	public boolean isSecondaryActivity() {
		return true;
	}

	@Override
	String gameUrl() {
		return super.gameUrl() + "#stats";
	}
}
