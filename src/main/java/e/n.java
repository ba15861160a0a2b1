/*
 * Holds static helpers that the byte strings use for range checks and byte-by-byte comparison.
 */
package e;

/** Bounds checks and array compares shared by the byte strings. */
final class n {
    private n() {
    }

    /** Throws when offset and byteCount do not fit in size. */
    static void b(long size, long offset, long byteCount) {
        // OR-ing offset and byteCount is negative when either one is; size - offset < byteCount
        // avoids overflowing offset + byteCount, e.g. size 10, offset 8, byteCount 3 gives 2 < 3
        // and throws.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    "size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    /** True when byteCount bytes of a from aOffset equal those of b from bOffset. */
    static boolean a(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        // No bounds checks here: callers such as d_2.i must confirm both ranges first.
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }
}
