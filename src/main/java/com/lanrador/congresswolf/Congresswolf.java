/*
 * Main game activity: the shared ChoiceScript activity, with its title check overridden to return
 * true every time.
 */
package com.lanrador.congresswolf;

import com.lanrador.choicescript.ChoiceScriptActivity;

public class Congresswolf extends ChoiceScriptActivity {
  @Override
  public boolean shouldShowTitle() {
    return true;
  }
}
