package com.google.gson.b.a;

import com.google.gson.s;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class m<T> extends s<T> {
    private final s<T> b;
    private final com.google.gson.f a;
    private final Type c;

    m(com.google.gson.f gson, s<T> delegate, Type type) {
        this.a = gson;
        this.b = delegate;
        this.c = type;
    }

    @Override
    public T b(com.google.gson.stream.a_2 in) {
        s<T> delegate;
        delegate = this.b;
        return delegate.b(in);
    }

    @Override
    public void a(com.google.gson.stream.c out, T value) {
        // The runtime class replaces the declared type only for a non-null value whose declared
        // type is Object, a type variable or a Class. A null value keeps the declared type.
        Type type = a(this.c, value);
        s runtimeAdapter = this.b;
        // When the type is unchanged, the delegate b is used as it is, with no further lookup.
        if (type != this.c) {
            runtimeAdapter = this.a.a(com.google.gson.c.a_2.a(type));
            // Prefer the declared adapter over a reflective one for the runtime type.
            if ((runtimeAdapter instanceof i.a_2) && !(this.b instanceof i.a_2)) {
                runtimeAdapter = this.b;
            }
        }
        runtimeAdapter.a(out, value);
    }

    private Type a(Type type, Object value) {
        if (value != null && (type == Object.class || (type instanceof TypeVariable) || (type instanceof Class))) {
            return value.getClass();
        }
        return type;
    }
}
