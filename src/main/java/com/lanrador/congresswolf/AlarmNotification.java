/*
 * Gives the library's abstract alarm notification class a concrete class in this package, adding
 * no members.
 */
package com.lanrador.congresswolf;

import com.lanrador.choicescript.AbstractAlarmNotification;

public class AlarmNotification extends AbstractAlarmNotification {
}
