/*
 * Exposes StateVerifier.setRecycled through a public static method that only forwards the flag to
 * the given verifier, so code outside this package can set it.
 */
package com.bumptech.glide.util.pool;

/**
 * Lets the factory pools in com.bumptech.glide.r.l mark a pooled object recycled or in use:
 * glide keeps StateVerifier.setRecycled visible to this package only.
 */
public final class StateVerifiers {
    private StateVerifiers() {
    }

    public static void setRecycled(StateVerifier verifier, boolean isRecycled) {
        verifier.setRecycled(isRecycled);
    }
}
