package com.bumptech.glide.r.l;

import android.util.Log;

import androidx.core.util.Pools;

import com.bumptech.glide.util.pool.StateVerifier;
import com.bumptech.glide.util.pool.StateVerifiers;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    public static <T extends f_2> Pools.Pool<T> d(int maxSize, d_2<T> factory) {
        return a(new Pools.SynchronizedPool<>(maxSize), factory);
    }

    private static <T extends f_2> Pools.Pool<T> a(Pools.Pool<T> pool, d_2<T> factory) {
        return b(pool, factory, c());
    }

    private static <T> Pools.Pool<T> b(Pools.Pool<T> pool, d_2<T> factory, g<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    public static <T> Pools.Pool<List<T>> e() {
        return f(20);
    }

    public static <T> Pools.Pool<List<T>> f(int maxSize) {
        return b(new Pools.SynchronizedPool<>(maxSize), new d_2<List<T>>() {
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

    private static final class e_2<T> implements Pools.Pool<T> {
        private final d_2<T> a;
        private final Pools.Pool<T> c;
        private final g<T> b;

        e_2(Pools.Pool<T> pool, d_2<T> factory, g<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T acquire() {
            T result = this.c.acquire();
            if (result == null) {
                result = this.a.a();
                if (Log.isLoggable("FactoryPools", 2)) {
                    String valueOf = String.valueOf(result.getClass());
                    new StringBuilder(valueOf.length() + 19).append("Created new ").append(valueOf);
                }
            }
            if (result instanceof f_2) {
                StateVerifiers.setRecycled(((f_2) result).b(), false);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof f_2) {
                StateVerifiers.setRecycled(((f_2) instance).b(), true);
            }
            this.b.a(instance);
            return this.c.release(instance);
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
        StateVerifier b();
    }

    public interface g<T> {
        void a(T t);
    }

    public interface d_2<T> {
        T a();
    }
}
