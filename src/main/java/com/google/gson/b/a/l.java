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
    private TypeAdapter<T> g;
    private final JsonDeserializer<T> c;
    final Gson a;
    private final JsonSerializer<T> b;
    private final TypeAdapterFactory e;
    private final TypeToken<T> d;
    private final l<T>.a_2 f = new a_2();

    public l(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson,
            TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
        this.b = serializer;
        this.c = deserializer;
        this.a = gson;
        this.d = typeToken;
        this.e = skipPast;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        TypeAdapter<T> delegate;
        // Without a deserializer, reading goes through the adapter from b(). Reading and writing
        // fall back separately, so one side can be custom while the other is delegated.
        if (this.c == null) {
            delegate = b();
            return delegate.read(in);
        }
        JsonElement value = Streams.parse(in);
        // A parsed tree for which isJsonNull() holds returns null here, so the deserializer is
        // never called with it.
        if (value.isJsonNull()) {
            return null;
        }
        return this.c.deserialize(value, this.d.getType(), this.f);
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        TypeAdapter<T> delegate;
        if (this.b == null) {
            delegate = b();
            delegate.write(out, value);
        } else if (value == null) {
            out.nullValue();
        } else {
            Streams.write(this.b.serialize(value, this.d.getType(), this.f), out);
        }
    }

    // Looks up the next matching adapter lazily and caches it.
    private TypeAdapter<T> b() {
        TypeAdapter<T> cached = this.g;
        TypeAdapter<T> result = cached;
        if (cached == null) {
            TypeAdapter<T> created = this.a.getDelegateAdapter(this.e, this.d);
            this.g = created;
            return created;
        }
        return result;
    }

    private final class a_2 implements JsonSerializationContext, JsonDeserializationContext {
        public JsonElement serialize(Object src) {
            return a.toJsonTree(src);
        }

        public JsonElement serialize(Object src, Type typeOfSrc) {
            return a.toJsonTree(src, typeOfSrc);
        }

        public <R> R deserialize(JsonElement json, Type typeOfT) {
            return a.fromJson(json, typeOfT);
        }
    }
}
