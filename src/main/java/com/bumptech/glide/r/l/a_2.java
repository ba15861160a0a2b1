/*
 * Wraps an androidx Pools.Pool so that acquire never comes back empty: when the underlying
 * synchronized pool holds nothing, the d_2 factory builds a fresh object. On release, objects
 * implementing f_2 have their StateVerifier marked recycled, then the g resetter runs before the
 * object goes back to the pool; acquire clears the mark again. d() builds such pools with a no-op
 * resetter, while e() and f() build pools of ArrayLists that are cleared on release.
 */
package com.bumptech.glide.r.l;

import android.util.Log;

import androidx.core.util.Pools;

import com.bumptech.glide.util.pool.StateVerifier;
import com.bumptech.glide.util.pool.StateVerifiers;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    /**
     * maxSize bounds how many released objects the synchronized pool keeps; a release past that
     * limit is refused and the object is not retained.
     */
    public static <T extends f_2> Pools.Pool<T> d(int maxSize, d_2<T> factory) {
        return build(new Pools.SynchronizedPool<>(maxSize), factory);
    }

    private static <T extends f_2> Pools.Pool<T> build(Pools.Pool<T> pool, d_2<T> factory) {
        return build(pool, factory, emptyResetter());
    }

    private static <T> Pools.Pool<T> build(Pools.Pool<T> pool, d_2<T> factory, g<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    public static <T> Pools.Pool<List<T>> e() {
        // Default capacity of 20 lists.
        return f(20);
    }

    public static <T> Pools.Pool<List<T>> f(int maxSize) {
        return build(new Pools.SynchronizedPool<>(maxSize), new d_2<List<T>>() {
            @Override
            public List<T> a() {
                return new ArrayList<>();
            }
        }, new g<List<T>>() {
            @Override
            public void a(List<T> object) {
                // Because lists are cleared on release, an acquired list is always empty, whether
                // it came from the pool or from the factory.
                object.clear();
            }
        });
    }

    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final d_2<T> factory;
        private final Pools.Pool<T> pool;
        private final g<T> resetter;

        FactoryPool(Pools.Pool<T> pool, d_2<T> factory, g<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = this.pool.acquire();
            // The wrapped pool returns null when it holds nothing, so the factory fills the gap.
            if (result == null) {
                result = this.factory.a();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    String valueOf = String.valueOf(result.getClass());
                    new StringBuilder(valueOf.length() + 19).append("Created new ").append(valueOf);
                }
            }
            if (result instanceof f_2) {
                // Marks the object as in use so its StateVerifier stops reporting it as recycled;
                // release sets the flag back to true.
                StateVerifiers.setRecycled(((f_2) result).b(), false);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof f_2) {
                StateVerifiers.setRecycled(((f_2) instance).b(), true);
            }
            // The resetter runs before the pool decides whether to keep the object, so even a
            // refused object is reset.
            this.resetter.a(instance);
            return this.pool.release(instance);
        }
    }

    private static <T> g<T> emptyResetter() {
        // The unchecked cast holds because the shared no-op resetter never touches its argument,
        // so one instance serves every element type.
        return (g<T>) EMPTY_RESETTER;
    }

    private static final g<Object> EMPTY_RESETTER = new g<Object>() {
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
