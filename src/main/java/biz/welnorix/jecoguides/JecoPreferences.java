/*
 * Wraps one private SharedPreferences file with typed getters and setters for five settings; each
 * getter supplies its own default when the key is absent. Setters write through commit, so the
 * value is on disk when they return, and the write blocks the calling thread.
 */
package biz.welnorix.jecoguides;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User settings, kept in a preferences file of their own (the default file holds other keys).
 */
public class JecoPreferences {

	private static final String PREFS_NAME = "jeco_prefs";

	private static final String KEY_UNIT = "unit";
	private static final String KEY_MAP_LAYOUT = "map_layout";
	private static final String KEY_NUMBER_POI = "number_poi";
	private static final String KEY_AUTO_VIEW = "auto_view";
	private static final String KEY_LANGUAGE = "language";

	private final SharedPreferences prefs;

	public JecoPreferences(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 0 metres and km (default), 1 miles.
	 */
	public int getUnit() {
		return prefs.getInt(KEY_UNIT, 0);
	}

	public void setUnit(int unit) {
		// The int is stored as given; callers keep it within the values getUnit documents.
		prefs.edit().putInt(KEY_UNIT, unit).commit();
	}

	/**
	 * 0 normal (default), 1 satellite, 2 hybrid, 3 terrain.
	 */
	public int getMapLayout() {
		return prefs.getInt(KEY_MAP_LAYOUT, 0);
	}

	public void setMapLayout(int mapLayout) {
		prefs.edit().putInt(KEY_MAP_LAYOUT, mapLayout).commit();
	}

	/**
	 * Points shown in augmented reality: 20 (default), 35 or 50.
	 */
	public int getNumberPoi() {
		return prefs.getInt(KEY_NUMBER_POI, 20);
	}

	public void setNumberPoi(int numberPoi) {
		prefs.edit().putInt(KEY_NUMBER_POI, numberPoi).commit();
	}

	/**
	 * 1 switches between map and AR by device orientation, 0 (default) does not.
	 */
	public int getAutoView() {
		return prefs.getInt(KEY_AUTO_VIEW, 0);
	}

	public void setAutoView(int autoView) {
		prefs.edit().putInt(KEY_AUTO_VIEW, autoView).commit();
	}

	/**
	 * Preferred guide language key such as "it", or null when none was chosen.
	 */
	public String getLanguage() {
		return prefs.getString(KEY_LANGUAGE, null);
	}

	public void setLanguage(String language) {
		// Per SharedPreferences, passing null removes the key, so getLanguage returns null again.
		prefs.edit().putString(KEY_LANGUAGE, language).commit();
	}

}
