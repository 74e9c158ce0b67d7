/*
 * Gives the library's abstract stats activity a concrete class in this package, adding no members.
 */
package com.lanrador.congresswolf;

import com.lanrador.choicescript.AbstractStatsActivity;

public class StatsActivity extends AbstractStatsActivity {
}
