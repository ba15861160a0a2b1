/*
 * Checks the pools built by a_2: d builds objects through the factory only when the pool is empty,
 * and marks released objects through their StateVerifier so that using them throws until they are
 * acquired again. f gives a pool whose lists come back empty after release, and e gives a separate
 * pool.
 */
package com.bumptech.glide.r.l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools;

import com.bumptech.glide.util.pool.StateVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {
    /**
     * Returns its own verifier from b(); the asserts show the pool uses this verifier to mark
     * release and acquire.
     */
    static class Pooled implements a_2.f_2 {
        final StateVerifier verifier = StateVerifier.newInstance();

        @Override
        public StateVerifier b() {
            return verifier;
        }
    }

    @Test
    public void releasedObjectIsRecycledAndHandedOutAgain() {
        // A one-element array lets the lambda count factory calls.
        int[] created = {0};
        Pools.Pool<Pooled> pool = a_2.d(2, () -> {
            created[0]++;
            return new Pooled();
        });
        Pooled first = pool.acquire();
        first.verifier.throwIfRecycled();
        Pooled second = pool.acquire();
        assertNotSame(first, second);
        assertEquals(2, created[0]);

        assertTrue(pool.release(first));
        assertThrows(IllegalStateException.class, first.verifier::throwIfRecycled);

        // The released object comes back as is, usable again, with no new factory call.
        assertSame(first, pool.acquire());
        first.verifier.throwIfRecycled();
        assertEquals(2, created[0]);
    }

    @Test
    public void listPoolClearsListsOnRelease() {
        Pools.Pool<List<String>> pool = a_2.f(1);
        List<String> list = pool.acquire();
        // The item added here is gone once the list is acquired again.
        list.add("a");
        assertTrue(pool.release(list));
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
        assertNotSame(again, a_2.<String>e().acquire());
    }
}
