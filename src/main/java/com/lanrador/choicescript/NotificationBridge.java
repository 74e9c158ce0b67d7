/*
 * Lets the page schedule a single "Ready to play" reminder through AlarmManager and cancel it.
 * Each alarm fires a broadcast to AlarmNotification that carries the message and this activity's
 * class name. Every call builds the same PendingIntent, so scheduling replaces the earlier alarm
 * and cancelling finds it.
 */
package com.lanrador.choicescript;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrador.congresswolf.AlarmNotification;

import java.util.List;

public class NotificationBridge {
	private final ChoiceScriptActivity choiceScriptActivity;

	NotificationBridge(ChoiceScriptActivity choiceScriptActivity) {
		this.choiceScriptActivity = choiceScriptActivity;
	}


	/**
	 * Each call uses the same target, request code 0 and FLAG_UPDATE_CURRENT, so the PendingIntent
	 * matches the one set earlier and its extras are refreshed.
	 */
	private PendingIntent pendingIntent() {
		Intent notificationIntent = new Intent(choiceScriptActivity, AlarmNotification.class);
		String message = "Ready to play";
		notificationIntent.putExtra("alarm_message", message);
		String originalActivity = choiceScriptActivity.getClass().getName();
		notificationIntent.putExtra("original_activity", originalActivity);
		return PendingIntent.getBroadcast(choiceScriptActivity, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@JavascriptInterface
	public void scheduleNotification(long delay) {
		// Seconds to milliseconds, six seconds later
		delay = (delay + 6) * 1000;
		Log.v(choiceScriptActivity.LOG_TAG, "scheduleNotification: " + delay);
		// Turns the delay into a wall-clock time for RTC_WAKEUP. For example, a delay of 60
		// becomes (60 + 6) × 1000 = 66000 ms after now.
		delay += System.currentTimeMillis();
		AlarmManager alarmManager = (AlarmManager) choiceScriptActivity.
				getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent()); // Remove any previous notification
		alarmManager.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent());
		Log.v(choiceScriptActivity.LOG_TAG, "scheduled");
	}

	@JavascriptInterface
	public void cancelNotification() {
		Log.v(choiceScriptActivity.LOG_TAG, "request to cancel notification");
		// Cancelling is skipped unless this app's process is in the foreground, so a request made
		// while the app is in the background leaves the alarm set.
		if(isAppOnForeground()) {
			Log.v(choiceScriptActivity.LOG_TAG, "canceling");
			AlarmManager alarmManager = (AlarmManager) choiceScriptActivity.
					getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent());
		}
	}

	/**
	 * Returns true only when a running process named like the package has foreground importance. A
	 * null process list counts as not in the foreground.
	 */
	private boolean isAppOnForeground() {
		Context context = choiceScriptActivity;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses =
				activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			Log.v(choiceScriptActivity.LOG_TAG, "Null process list");
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance ==
					ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
					appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
