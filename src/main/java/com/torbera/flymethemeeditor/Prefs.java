package com.torbera.flymethemeeditor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Static access to one SharedPreferences file, chosen by initialize. Objects are stored as Gson
 * JSON strings.
 */
class Prefs {
    private static SharedPreferences preferences;
    private static final Gson gson = new Gson();

    static void initialize(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
    }

    static boolean getBoolean2(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    static String getString2(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    static void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    // The JSON stored under key (defValue when absent) as an object of the given type.
    static <T> T getGson2(String key, String defValue, Class<T> type) {
        return gson.fromJson(preferences.getString(key, defValue), type);
    }

    static void putGson2(String key, Object value) {
        putString(key, gson.toJson(value));
    }

    static List<ThemeEntry2> getList(String key, String defValue) {
        return gson.fromJson(preferences.getString(key, defValue), new TypeToken<List<ThemeEntry2>>() {}.getType());
    }

    static void clearPreferences() {
        preferences.edit().clear().commit();
    }
}
