/*
 * Builds an a_2 made of linked i segments, each holding a slice of "abcdefghij" at its own offset
 * inside a larger array, wraps it in k with a byte count, and checks that k reads, bounds-checks,
 * compares, hashes and copies as if it held the flat bytes, using d_2 as the flat reference.
 */
package e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KTest {
    /**
     * Ten ASCII letters, so each byte is one character.
     */
    private static final byte[] BYTES = "abcdefghij".getBytes();

    /** A buffer over BYTES split into segments of the given sizes, each at its own start offset. */
    private static a_2 buffer(int[] sizes, int[] starts) {
        a_2 buffer = new a_2();
        i previous = null;
        int offset = 0;
        for (int s = 0; s < sizes.length; s++) {
            i segment = new i();
            // Each array has 3 spare bytes past the slice, so reads that run past c would pick up
            // zeros rather than neighbouring letters.
            segment.a = new byte[starts[s] + sizes[s] + 3];
            System.arraycopy(BYTES, offset, segment.a, starts[s], sizes[s]);
            segment.b = starts[s];
            segment.c = starts[s] + sizes[s];
            offset += sizes[s];
            if (previous == null) {
                buffer.a = segment;
            } else {
                previous.f = segment;
            }
            previous = segment;
        }
        // The total of all sizes goes into buffer.b.
        buffer.b = offset;
        return buffer;
    }

    private static k example(int byteCount) {
        // Sizes 3, 5, 2 at starts 10, 0, 4 put "abc" at 10..13, "defgh" at 0..5 and "ij" at 4..6.
        return new k(buffer(new int[]{3, 5, 2}, new int[]{10, 0, 4}), byteCount);
    }

    @Test
    public void readsBytesInPlaceAcrossSegments() {
        k bytes = example(10);
        // g holds the running ends 3, 8, 10 followed by the starts 10, 0, 4; d(5) falls past end
        // 3, so it reads index 0 + 2 of the second slice, giving 'f'.
        assertArrayEquals(new int[]{3, 8, 10, 10, 0, 4}, bytes.g);
        assertEquals(3, bytes.f.length);
        assertEquals(10, bytes.j());
        assertEquals('f', bytes.d(5));
        assertEquals('c', bytes.d(2));
        assertEquals('d', bytes.d(3));
        assertArrayEquals(BYTES, bytes.o());
        assertEquals("abcdefghij", bytes.e());
        assertEquals("6162636465666768696a", bytes.m());
    }

    @Test
    public void clampsTheLastSegmentAndMarksSegmentsShared() {
        a_2 buffer = buffer(new int[]{3, 5, 2}, new int[]{10, 0, 4});
        k bytes = new k(buffer, 9);
        // A count of 9 cuts the last running end to 9; 11 is more than the 10 bytes present and
        // throws.
        assertArrayEquals(new int[]{3, 8, 9, 10, 0, 4}, bytes.g);
        assertArrayEquals("abcdefghi".getBytes(), bytes.o());
        // Building k sets d on every segment.
        assertTrue(buffer.a.d && buffer.a.f.d && buffer.a.f.f.d);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new k(buffer, 11));
    }

    @Test
    public void byteAtOutsideTheSequenceThrows() {
        k bytes = example(10);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> bytes.d(10));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> bytes.d(-1));
    }

    @Test
    public void equalityAndHashDoNotDependOnTheSplit() {
        d_2 flat = new d_2(BYTES.clone());
        // A different split (1, 1, 6, 2) of the same ten bytes.
        k other = new k(buffer(new int[]{1, 1, 6, 2}, new int[]{0, 7, 2, 1}), 10);
        k bytes = example(10);
        assertEquals(flat, bytes);
        assertEquals(bytes, flat);
        assertEquals(other, bytes);
        assertEquals(flat.hashCode(), bytes.hashCode());
        assertEquals(flat.hashCode(), other.hashCode());
        assertNotEquals(example(9), flat);
        assertNotEquals(new d_2("abcdefghiX".getBytes()), bytes);
    }

    @Test
    public void rangeComparesStayInsideBothSides() {
        k bytes = example(10);
        // Bytes 2..6 of k ("cdefg") are compared with bytes 1..5 of the array; one changed letter
        // gives false.
        assertTrue(bytes.i(2, "xcdefgx".getBytes(), 1, 5));
        assertFalse(bytes.i(2, "xcdeFgx".getBytes(), 1, 5));
        // Offset 8 plus count 3 runs past the end, and in the next case the array range does too;
        // both return false instead of throwing.
        assertFalse(bytes.i(8, "ijk".getBytes(), 0, 3));
        assertFalse(bytes.i(0, "ab".getBytes(), 1, 2));
        assertTrue(bytes.h(7, new d_2("xhij".getBytes()), 1, 3));
        assertFalse(bytes.h(-1, new d_2(BYTES), 0, 1));
    }

    @Test
    public void substringCopiesTheRange() {
        k bytes = example(10);
        assertEquals(new d_2("defg".getBytes()), bytes.l(3, 7));
        // toString shows the size and the hex digits.
        assertEquals("[size=2 hex=6263]", bytes.l(1, 3).toString());
        d_2 flat = new d_2(BYTES);
        // The full range of a d_2 returns the same instance; an end before the start throws.
        assertSame(flat, flat.l(0, 10));
        assertThrows(IllegalArgumentException.class, () -> bytes.l(4, 3));
    }
}
