/*
 * Wraps one SharedPreferences file in static methods. init opens the file with a single shared
 * editor, getters read with fixed defaults, and most writers only stage changes until synchronize
 * applies them. putBundle instead stores a Bundle as JSON text and applies at once. init must run
 * before any other call.
 */
package com.alvolor.sharedlibs.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvolor.sharedlibs.utils.Log;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDefaults {
  private static final String DEFAULT_PREFERENCES_NAME = "com.alvolor.userdefaults";
  public static final String USER_UDID = "userUdid";

  /**
   * Staged puts, removes and clears stay invisible to the getters until synchronize or putBundle
   * applies this editor.
   */
  private static SharedPreferences.Editor EDITOR;
  private static SharedPreferences PREFERENCES;

  public static void init(@NonNull Context context) {
    init(context, DEFAULT_PREFERENCES_NAME);
  }

  public static void init(@NonNull Context context, @NonNull String preferencesName) {
    // Only the first init takes effect; later calls, even with another preferences name, keep the
    // existing file and editor.
    if (PREFERENCES == null || EDITOR == null) {
      PREFERENCES = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
      EDITOR = PREFERENCES.edit();
    }
  }

  public static void putBoolean(@NonNull String key, boolean value) {
    EDITOR.putBoolean(key, value);
  }

  public static void putFloat(@NonNull String key, float value) {
    EDITOR.putFloat(key, value);
  }

  public static void putInt(@NonNull String key, int value) {
    EDITOR.putInt(key, value);
  }

  public static void putLong(@NonNull String key, long value) {
    EDITOR.putLong(key, value);
  }

  public static void putString(@NonNull String key, @NonNull String value) {
    EDITOR.putString(key, value);
  }

  public static void putStringSet(@NonNull String key, @NonNull Set<String> values) {
    EDITOR.putStringSet(key, values);
  }

  /**
   * Applying here also writes any other changes already staged on the shared editor. If
   * JSONObject.put rejects a value, the error is logged and nothing is stored.
   */
  public static void putBundle(@NonNull String key, Bundle bundle) {
    JSONObject obj = new JSONObject();
    try {
      for (String s : bundle.keySet()) {
        obj.put(s, bundle.get(s));
      }
    } catch (JSONException e) {
      Log.e("UserDefaults","putMap " + e.getMessage());
      return;
    }

    EDITOR.putString(key, obj.toString());
    EDITOR.apply();
  }

  /**
   * Every value comes back through getString, so types are lost: an int 5 saved by putBundle reads
   * back as "5". Stored text that cannot be parsed gives null, not an empty Bundle.
   */
  public static Bundle getBundle(String key) {
    String mapJson = PREFERENCES.getString(key, "");

    Bundle bundle = new Bundle();

    try {
      JSONObject obj = new JSONObject(mapJson);
      Iterator<String> it = obj.keys();

      while(it.hasNext()) {
        String s = it.next();
        bundle.putString(s, obj.getString(s));
      }
    } catch (JSONException e) {
      Log.e("UserDefaults","getMap " + e.getMessage());
      return null;
    }

    return bundle;
  }

  /**
   * Missing keys read as false here, 0 for the numeric getters and null for the one-argument
   * string getters.
   */
  public static boolean getBoolean(@NonNull String key){
    return PREFERENCES.getBoolean(key, false);
  }

  public static boolean getBoolean(@NonNull String key, boolean defaultValue){
    return PREFERENCES.getBoolean(key, defaultValue);
  }

  public static float getFloat(@NonNull String key) {
    return PREFERENCES.getFloat(key, 0.0f);
  }

  public static int getInt(@NonNull String key) {
    return PREFERENCES.getInt(key, 0);
  }

  public static long getLong(@NonNull String key) {
    return PREFERENCES.getLong(key, 0);
  }

  @Nullable
  public static String getString(@NonNull String key) {
    return PREFERENCES.getString(key, null);
  }

  @Nullable
  public static Set<String> getStringSet(@NonNull String key) {
    return PREFERENCES.getStringSet(key, null);
  }

  public static String getString(@NonNull String key, String defaultValue) {
    return PREFERENCES.getString(key, defaultValue);
  }

  /**
   * Remove a certain preference value.
   */
  public static void remove(@NonNull String key) {
    EDITOR.remove(key);
  }

  /**
   * apply updates the in-memory values at once and writes them to disk asynchronously.
   */
  public static void synchronize() {
    EDITOR.apply();
  }

  public static boolean contains(String key) { return PREFERENCES.contains(key);}

  /**
   * This only stages the removal; synchronize is still needed.
   */
  public static void clear() { EDITOR.clear();}
}
