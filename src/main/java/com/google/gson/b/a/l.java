package com.google.gson.b.a;

import com.google.gson.p;
import com.google.gson.q;
import com.google.gson.s;
import com.google.gson.t;

public final class l<T> extends s<T> {
    private s<T> g;
    private final com.google.gson.k<T> c;
    final com.google.gson.f a;
    private final q<T> b;
    private final t e;
    private final com.google.gson.c.a_2<T> d;
    private final l<T>.a_2 f = new a_2();

    public l(q<T> serializer, com.google.gson.k<T> deserializer, com.google.gson.f gson,
            com.google.gson.c.a_2<T> typeToken, t skipPast) {
        this.b = serializer;
        this.c = deserializer;
        this.a = gson;
        this.d = typeToken;
        this.e = skipPast;
    }

    @Override
    public T b(com.google.gson.stream.a_2 in) {
        s<T> delegate;
        // Without a deserializer, reading goes through the adapter from b(). Reading and writing
        // fall back separately, so one side can be custom while the other is delegated.
        if (this.c == null) {
            delegate = b();
            return delegate.b(in);
        }
        com.google.gson.l value = com.google.gson.b.j.a(in);
        // A parsed tree for which j() holds returns null here, so the deserializer is never called
        // with it.
        if (value.j()) {
            return null;
        }
        return this.c.a(value, this.d.b(), this.f);
    }

    @Override
    public void a(com.google.gson.stream.c out, T value) {
        s<T> delegate;
        if (this.b == null) {
            delegate = b();
            delegate.a(out, value);
        } else if (value == null) {
            out.f();
        } else {
            com.google.gson.b.j.a(this.b.a(value, this.d.b(), this.f), out);
        }
    }

    // Looks up the next matching adapter lazily and caches it.
    private s<T> b() {
        s<T> cached = this.g;
        s<T> result = cached;
        if (cached == null) {
            s<T> created = this.a.a(this.e, this.d);
            this.g = created;
            return created;
        }
        return result;
    }

    private final class a_2 implements com.google.gson.j, p {
    }
}
