package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class m<T> extends TypeAdapter<T> {
    private final TypeAdapter<T> b;
    private final Gson a;
    private final Type c;

    m(Gson gson, TypeAdapter<T> delegate, Type type) {
        this.a = gson;
        this.b = delegate;
        this.c = type;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        TypeAdapter<T> delegate;
        delegate = this.b;
        return delegate.read(in);
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        // The runtime class replaces the declared type only for a non-null value whose declared
        // type is Object, a type variable or a Class. A null value keeps the declared type.
        Type type = a(this.c, value);
        TypeAdapter runtimeAdapter = this.b;
        // When the type is unchanged, the delegate b is used as it is, with no further lookup.
        if (type != this.c) {
            runtimeAdapter = this.a.getAdapter(TypeToken.get(type));
            // Prefer the declared adapter over a reflective one for the runtime type.
            if ((runtimeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter) && !(this.b instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                runtimeAdapter = this.b;
            }
        }
        runtimeAdapter.write(out, value);
    }

    private Type a(Type type, Object value) {
        if (value != null && (type == Object.class || (type instanceof TypeVariable) || (type instanceof Class))) {
            return value.getClass();
        }
        return type;
    }
}
