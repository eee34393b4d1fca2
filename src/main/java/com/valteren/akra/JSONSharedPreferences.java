package com.valteren.akra;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a JSONObject as a string under a key of a SharedPreferences file.
 */
public class JSONSharedPreferences {

    /**
     * The object stored under key, or an empty one when nothing is stored there.
     */
    public JSONObject loadJSONObject(Context context, String prefName, String key) throws JSONException {
        // A key that was never saved yields "{}", so the result is an empty object. A stored
        // string that is not valid JSON throws JSONException.
        return new JSONObject(preferences(context, prefName).getString(key, "{}"));
    }

    public void saveJSONObject(Context context, String prefName, String key, JSONObject object) {
        // apply() writes to disk in the background, but a load straight after this one in the same
        // process already sees the new string.
        preferences(context, prefName).edit().putString(key, object.toString()).apply();
    }

    public void remove(Context context, String prefName, String key) {
        preferences(context, prefName).edit().remove(key).apply();
    }

    private SharedPreferences preferences(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
