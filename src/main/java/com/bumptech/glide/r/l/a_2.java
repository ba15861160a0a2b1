package com.bumptech.glide.r.l;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    public static <T extends f_2> androidx.core.h.e_2<T> d(int maxSize, d_2<T> factory) {
        return a(new androidx.core.h.g<>(maxSize), factory);
    }

    private static <T extends f_2> androidx.core.h.e_2<T> a(androidx.core.h.e_2<T> pool, d_2<T> factory) {
        return b(pool, factory, c());
    }

    private static <T> androidx.core.h.e_2<T> b(androidx.core.h.e_2<T> pool, d_2<T> factory, g<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    public static <T> androidx.core.h.e_2<List<T>> e() {
        return f(20);
    }

    public static <T> androidx.core.h.e_2<List<T>> f(int maxSize) {
        return b(new androidx.core.h.g<>(maxSize), new d_2<List<T>>() {
            @Override
            public List<T> a() {
                return new ArrayList<>();
            }
        }, new g<List<T>>() {
            @Override
            public void a(List<T> object) {
                object.clear();
            }
        });
    }

    private static final class e_2<T> implements androidx.core.h.e_2<T> {
        private final d_2<T> a;
        private final androidx.core.h.e_2<T> c;
        private final g<T> b;

        e_2(androidx.core.h.e_2<T> pool, d_2<T> factory, g<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T b() {
            T result = this.c.b();
            if (result == null) {
                result = this.a.a();
                if (Log.isLoggable("FactoryPools", 2)) {
                    String valueOf = String.valueOf(result.getClass());
                    new StringBuilder(valueOf.length() + 19).append("Created new ").append(valueOf);
                }
            }
            if (result instanceof f_2) {
                ((f_2) result).b().b(false);
            }
            return result;
        }

        @Override
        public boolean a(T instance) {
            if (instance instanceof f_2) {
                ((f_2) instance).b().b(true);
            }
            this.b.a(instance);
            return this.c.a(instance);
        }
    }

    private static <T> g<T> c() {
        return (g<T>) a;
    }

    private static final g<Object> a = new g<Object>() {
        @Override
        public void a(Object object) {
        }
    };

    public interface f_2 {
        c_2 b();
    }

    public interface g<T> {
        void a(T t);
    }

    public interface d_2<T> {
        T a();
    }
}
