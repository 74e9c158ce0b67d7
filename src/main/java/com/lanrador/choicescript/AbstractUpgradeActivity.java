package com.lanrador.choicescript;

/**
 * The game's upgrade screen: the game page opened at "upgrade".
 */
public abstract class AbstractUpgradeActivity extends ChoiceScriptActivity {
	@Override
	public boolean isSecondaryActivity() {
		return true;
	}

	@Override
	String gameUrl() {
		return super.gameUrl() + "#upgrade";
	}
}
