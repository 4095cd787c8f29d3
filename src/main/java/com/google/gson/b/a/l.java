/*
 * Wraps a JsonSerializer and a JsonDeserializer as one TypeAdapter for the type in typeToken.
 * Writing turns the value into a JsonElement with the serializer and streams that tree out.
 * Reading parses one whole value into a tree and hands it to the deserializer. A side with no
 * callback goes to the adapter that delegate() gets from the Gson, looked up past skipPast. Both
 * callbacks get the same context, whose methods call back into the same Gson for nested values.
 */
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

public final class l<T> extends TypeAdapter<T> {
    /**
     * Null until delegate() first runs; only a side without its callback ever starts that lookup.
     */
    private TypeAdapter<T> delegate;
    private final JsonDeserializer<T> deserializer;
    final Gson gson;
    private final JsonSerializer<T> serializer;
    /**
     * Factory handed to getDelegateAdapter, so the fallback lookup starts after it.
     */
    private final TypeAdapterFactory skipPast;
    private final TypeToken<T> typeToken;
    private final l<T>.GsonContextImpl context = new GsonContextImpl();

    public l(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson,
            TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.gson = gson;
        this.typeToken = typeToken;
        this.skipPast = skipPast;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // Without a deserializer, reading goes through the adapter from delegate(). Reading and
        // writing fall back separately, so one side can be custom while the other is delegated.
        if (this.deserializer == null) {
            return delegate().read(in);
        }
        // Reads the next whole JSON value from the stream into a tree.
        JsonElement value = Streams.parse(in);
        // A parsed tree for which isJsonNull() holds returns null here, so the deserializer is
        // never called with it.
        if (value.isJsonNull()) {
            return null;
        }
        return this.deserializer.deserialize(value, this.typeToken.getType(), this.context);
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (this.serializer == null) {
            delegate().write(out, value);
        } else if (value == null) {
            out.nullValue();
        } else {
            Streams.write(this.serializer.serialize(value, this.typeToken.getType(), this.context), out);
        }
    }

    // Looks up the next matching adapter lazily and caches it.
    private TypeAdapter<T> delegate() {
        TypeAdapter<T> cached = this.delegate;
        if (cached == null) {
            // skipPast and typeToken are final, so the cached result stays valid for the life of
            // this adapter.
            TypeAdapter<T> created = this.gson.getDelegateAdapter(this.skipPast, this.typeToken);
            this.delegate = created;
            return created;
        }
        return cached;
    }

    private final class GsonContextImpl implements JsonSerializationContext, JsonDeserializationContext {
        public JsonElement serialize(Object src) {
            return gson.toJsonTree(src);
        }

        public JsonElement serialize(Object src, Type typeOfSrc) {
            return gson.toJsonTree(src, typeOfSrc);
        }

        public <R> R deserialize(JsonElement json, Type typeOfT) {
            return gson.fromJson(json, typeOfT);
        }
    }
}
