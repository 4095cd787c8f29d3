/*
 * Wraps a single SharedPreferences handle in static methods; initialize must run before any get or
 * put, because every accessor dereferences the field it sets. Plain values go straight through,
 * while objects pass through one shared Gson. That Gson writes File as its path string and tags
 * icon entries with their runtime class, so mixed lists of subclasses read back as the right
 * types. Every write commits synchronously.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Static access to one SharedPreferences file, chosen by initialize. Objects are stored as Gson
 * JSON strings.
 */
class Prefs {
    /**
     * Null until initialize runs; each later initialize replaces it, so calls after that use the
     * newest file.
     */
    private static SharedPreferences preferences;
    // Icon lists hold IconEntry, ComponentIconEntry and FileIconEntry: each entry's JSON keeps
    // its class under "kind", so that it comes back as the kind it was.
    // Files are kept as their paths: File's own fields leave out whether the path is absolute.
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(File.class, new TypeAdapter<File>() {
        @Override
        public void write(JsonWriter out, File value) throws IOException {
            out.value(value.getPath());
        }

        @Override
        public File read(JsonReader in) throws IOException {
            return new File(in.nextString());
        }
    }.nullSafe()).registerTypeAdapterFactory(new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            // Only values declared as IconEntry get this adapter; returning null lets Gson pick
            // its normal adapter for every other type, the two subclasses included.
            if (type.getRawType() != IconPackLoader.IconEntry.class) return null;
            // Kept so getDelegateAdapter can skip this factory and reach Gson's ordinary adapter,
            // instead of recursing into this one.
            final TypeAdapterFactory self = this;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // The delegate for the value's runtime class writes the subclass's own fields;
                    // the simple class name is then added as kind, e.g. "FileIconEntry".
                    JsonElement json = value == null ? JsonNull.INSTANCE : adapter(value.getClass()).toJsonTree(value);
                    if (value != null) json.getAsJsonObject().addProperty("kind", value.getClass().getSimpleName());
                    gson.toJson(json, out);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The value is parsed into a tree first, so kind can be read and removed
                    // before any fields are bound.
                    JsonElement json = new JsonParser().parse(in);
                    // A non-object, such as JSON null, has no kind to read.
                    JsonElement kind = json.isJsonObject() ? json.getAsJsonObject().remove("kind") : null;
                    Class<?> type = IconPackLoader.IconEntry.class;
                    // A missing kind, or one that names neither subclass, leaves the type as
                    // IconEntry; kind "FileIconEntry" picks FileIconEntry.class.
                    for (Class<?> known : new Class<?>[] {IconPackLoader.ComponentIconEntry.class, IconPackLoader.FileIconEntry.class})
                        if (kind != null && known.getSimpleName().equals(kind.getAsString())) type = known;
                    return (T) adapter(type).fromJsonTree(json);
                }

                private TypeAdapter<Object> adapter(Class<?> type) {
                    return (TypeAdapter<Object>) gson.getDelegateAdapter(self, TypeToken.get((Class<Object>) type));
                }
            };
        }
    }).create();

    static void initialize(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
    }

    static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    static void putBoolean(String key, boolean value) {
        // commit writes synchronously, so a read straight after, even through a fresh initialize,
        // sees the value.
        preferences.edit().putBoolean(key, value).commit();
    }

    static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    static void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    // The JSON stored under key (defValue when absent) as an object of the given type.
    static <T> T getGson(String key, String defValue, Class<T> type) {
        // The default is parsed exactly like stored JSON, so it has to be valid JSON for the type.
        return gson.fromJson(preferences.getString(key, defValue), type);
    }

    static void putGson(String key, Object value) {
        putString(key, gson.toJson(value));
    }

    static List<ThemeEntry2> getList(String key, String defValue) {
        // The TypeToken keeps the element type, so the list holds ThemeEntry2 objects rather than
        // Gson's generic maps.
        return gson.fromJson(preferences.getString(key, defValue), new TypeToken<List<ThemeEntry2>>() {}.getType());
    }

    static void clearPreferences() {
        // Removes every key in the file, not only the keys this class wrote.
        preferences.edit().clear().commit();
    }
}
