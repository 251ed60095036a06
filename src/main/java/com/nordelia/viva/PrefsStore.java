package com.nordelia.viva;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a string map as a SharedPreferences file of the given name. The whole map is replaced on
 * each save.
 */
public class PrefsStore {

	/**
	 * @return a mutable copy of the saved map, or null when nothing is saved under the name
	 */
	public static Map<String, String> loadMap(Context context, String name) {
		Map<String, ?> saved = context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
		if (saved.isEmpty()) {
			return null;
		}

		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, ?> entry : saved.entrySet()) {
			map.put(entry.getKey(), (String) entry.getValue());
		}
		return map;
	}

	public static void saveMap(Context context, String name, Map<String, String> map) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		editor.clear();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}
}
