/*
 * Reads through a fixed delegate, but on each write may pick an adapter by the value's runtime
 * class. getRuntimeTypeIfMoreSpecific chooses the type, and write fetches its adapter from the
 * Gson. The delegate is kept when the fetched adapter is reflective and the delegate is not.
 */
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
    private final TypeAdapter<T> delegate;
    private final Gson context;
    private final Type type;

    m(Gson gson, TypeAdapter<T> delegate, Type type) {
        this.context = gson;
        this.delegate = delegate;
        this.type = type;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        Type runtimeType = getRuntimeTypeIfMoreSpecific(this.type, value);
        TypeAdapter runtimeAdapter = this.delegate;
        // When the type is unchanged, the delegate is used as it is, with no further lookup.
        if (runtimeType != this.type) {
            runtimeAdapter = this.context.getAdapter(TypeToken.get(runtimeType));
            // Prefer the declared adapter over a reflective one for the runtime type.
            if ((runtimeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter) && !(this.delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                runtimeAdapter = this.delegate;
            }
        }
        runtimeAdapter.write(out, value);
    }

    private Type getRuntimeTypeIfMoreSpecific(Type type, Object value) {
        // Null keeps the declared type. Any Class qualifies, so a declared String with a String
        // value returns the same class and write keeps the delegate. A parameterized type such as
        // List<String> is never replaced.
        if (value != null && (type == Object.class || (type instanceof TypeVariable) || (type instanceof Class))) {
            return value.getClass();
        }
        return type;
    }
}
