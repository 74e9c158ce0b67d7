/*
 * Gives the web page a storage object whose getItem, setItem and removeItem each read or write one
 * string in the SharedPreferences passed in, so values outlive the page. setItem also copies a
 * login field into the fixed keys "storeName" and "login", which other code can read without
 * knowing the full key.
 */
package com.lanrador.choicescript;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class FakeLocalStorage {
	private final ChoiceScriptActivity choiceScriptActivity;
	final SharedPreferences settings;

	FakeLocalStorage(ChoiceScriptActivity choiceScriptActivity,
					 SharedPreferences settings) {
		this.choiceScriptActivity = choiceScriptActivity;
		this.settings = settings;
	}

	@JavascriptInterface
	public String getItem(String key) {
		Log.v(choiceScriptActivity.LOG_TAG, "Get: " + key);
		// Returns null when the key was never set or has been removed.
		return settings.getString(key, null);
	}

	@JavascriptInterface
	public void setItem(String key, String value) {
		Log.v(choiceScriptActivity.LOG_TAG, "Set: " + key + " :: " + value);
		// The key is split on "PS" into the store name and the field; a "login"
		// field also records the store name and login state separately
		String[] split = key.split("PS");
		// Precondition: the key holds at least two "PS" separators, or indexing throws. For
		// example, "xPSshopPSlogin" splits to ["x","shop","login"], giving store "shop" and field
		// "login".
		String storeName = split[1], field = split[2];
		SharedPreferences.Editor editor = settings.edit();
		if ("login".equals(field)) {
			editor.putString("storeName", storeName);
			editor.putBoolean("login", Boolean.parseBoolean(value));
		}
		editor.putString(key, value);
		editor.commit();
	}

	@JavascriptInterface
	public void removeItem(String key) {
		Log.v(choiceScriptActivity.LOG_TAG, "Remove: " + key);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
}
