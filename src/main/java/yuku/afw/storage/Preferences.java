/*
 * Wraps the default SharedPreferences of App.context with getters and setters keyed by
 * key.toString(). Each setter takes an editor from editor(), which returns the held editor while
 * heldEditor is set. It then passes the editor to commit(), which commits only editors other than
 * the held one.
 */
package yuku.afw.storage;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import yuku.afw.App;

/**
 * The app's default SharedPreferences. A key is an Enum (by its name) or a String. Writes between
 * hold() and unhold() are committed together at unhold.
 */
public class Preferences {
	/**
	 * Non-null only between hold() and unhold(). Getters read prefs() directly, so they do not see
	 * held writes until unhold() commits them. Setters, hold and unhold are synchronized on the
	 * class, but getters are not.
	 */
	private static SharedPreferences.Editor heldEditor;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	private static SharedPreferences.Editor editor() {
		return heldEditor != null ? heldEditor : prefs().edit();
	}

	@SuppressLint("CommitPrefEdits") private static void commit(SharedPreferences.Editor editor) {
		if (editor != heldEditor) editor.commit();
	}

	public static synchronized void hold() {
		heldEditor = prefs().edit();
	}

	/**
	 * Needs a prior hold(); without one, editor is null here. The field is cleared first so that
	 * later setters get fresh editors again.
	 */
	public static synchronized void unhold() {
		SharedPreferences.Editor editor = heldEditor;
		heldEditor = null;
		editor.commit();
	}

	public static String getString(Object key) {
		return getString(key, null);
	}

	public static String getString(Object key, String def) {
		return prefs().getString(key.toString(), def);
	}

	public static synchronized void setString(Object key, String val) {
		commit(editor().putString(key.toString(), val));
	}

	public static boolean getBoolean(Object key, boolean def) {
		return prefs().getBoolean(key.toString(), def);
	}

	public static synchronized void setBoolean(Object key, boolean val) {
		commit(editor().putBoolean(key.toString(), val));
	}

	public static int getInt(Object key, int def) {
		return prefs().getInt(key.toString(), def);
	}

	public static synchronized void setInt(Object key, int val) {
		commit(editor().putInt(key.toString(), val));
	}

	public static float getFloat(Object key, float def) {
		return prefs().getFloat(key.toString(), def);
	}

	public static synchronized void setFloat(Object key, float val) {
		commit(editor().putFloat(key.toString(), val));
	}
}
