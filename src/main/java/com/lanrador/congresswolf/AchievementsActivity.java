/*
 * Gives the library's abstract achievements activity a concrete class in this package, adding no
 * members.
 */
package com.lanrador.congresswolf;

import com.lanrador.choicescript.AbstractAchievementsActivity;

public class AchievementsActivity extends AbstractAchievementsActivity {
}
