/*
 * Gives the library's abstract upgrade activity a concrete class in this package, adding no
 * members.
 */
package com.lanrador.congresswolf;

import com.lanrador.choicescript.AbstractUpgradeActivity;

public class UpgradeActivity extends AbstractUpgradeActivity {
}
