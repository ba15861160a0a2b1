/*
 * Keeps its bytes in one array that none of its methods write. Reads, slices and hex text come
 * straight from that array. Every content comparison is handed to the other operand's i, which
 * checks the ranges and then runs n's byte loop, so a subclass with its own i answers comparisons
 * its own way.
 */
package e;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Immutable byte string over one array. k reads the same kind of sequence in place over a
 * buffer's segments and overrides every member that reads the bytes.
 */
public class d_2 {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    final byte[] a;
    /** Cached hash; 0 until hashCode has computed it. */
    transient int b;

    /**
     * Keeps data itself rather than a copy, so whoever passes the array must not change it
     * afterwards, or equals and the cached hash go out of step.
     */
    d_2(byte[] data) {
        this.a = data;
    }

    /** The byte at pos. */
    public byte d(int pos) {
        return a[pos];
    }

    /** The bytes decoded as UTF-8. */
    public String e() {
        return new String(a, StandardCharsets.UTF_8);
    }

    /** The backing array, not a copy. */
    byte[] f() {
        return a;
    }

    /** True when byteCount bytes from offset equal those of other from otherOffset. */
    public boolean h(int offset, d_2 other, int otherOffset, int byteCount) {
        // The roles swap here: other checks its own range at otherOffset and compares it against
        // this array at offset.
        return other.i(otherOffset, a, offset, byteCount);
    }

    /** True when byteCount bytes from offset equal those of other from otherOffset; false out of range. */
    public boolean i(int offset, byte[] other, int otherOffset, int byteCount) {
        // Written as offset <= length - byteCount rather than offset + byteCount <= length, so a
        // large offset cannot overflow int; with 4 bytes and offset 1, byteCount 3 passes and
        // byteCount 4 fails.
        return offset >= 0 && offset <= a.length - byteCount
                && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && n.a(a, offset, other, otherOffset, byteCount);
    }

    /** The number of bytes. */
    public int j() {
        return a.length;
    }

    /** The bytes from beginIndex up to endIndex, exclusive. */
    public d_2 l(int beginIndex, int endIndex) {
        if (beginIndex < 0 || endIndex > a.length || endIndex < beginIndex) {
            throw new IllegalArgumentException("begin=" + beginIndex + " end=" + endIndex + " size=" + a.length);
        }
        // A full-range slice returns this object with no copy; any other range copies, e.g. l(1,
        // 3) on four bytes gives a new string of bytes 1 and 2.
        if (beginIndex == 0 && endIndex == a.length) {
            return this;
        }
        return new d_2(Arrays.copyOfRange(a, beginIndex, endIndex));
    }

    /** The bytes as lowercase hexadecimal, two digits a byte. */
    public String m() {
        char[] result = new char[a.length * 2];
        for (int i = 0; i < a.length; i++) {
            // The mask after the shift is needed because bytes are signed: for the byte -91
            // (0xa5), -91 >> 4 is -6, and & 0xf turns it into 10, giving 'a'; the low nibble then
            // gives '5'.
            result[i * 2] = HEX_DIGITS[(a[i] >> 4) & 0xf];
            result[i * 2 + 1] = HEX_DIGITS[a[i] & 0xf];
        }
        return new String(result);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        return o instanceof d_2 && ((d_2) o).j() == a.length && ((d_2) o).i(0, a, 0, a.length);
    }

    @Override
    public int hashCode() {
        int result = b;
        // 0 doubles as the not-yet-computed mark, so content whose Arrays.hashCode is 0 is hashed
        // again on every call.
        if (result == 0) {
            result = Arrays.hashCode(a);
            b = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "[size=" + a.length + " hex=" + m() + "]";
    }
}
