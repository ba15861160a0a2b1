/*
 * Presents the bytes spread across the linked segments of an a_2 buffer as one d_2 value, without
 * copying them at construction. The constructor walks the segment chain twice: first to count
 * segments, then to store each array in f and fill the directory g. Positional reads and range
 * comparisons find a logical index's segment with a binary search over g. Text conversions,
 * substrings and toString first flatten everything through o into a new d_2.
 */
package e;

import java.util.Arrays;

final class k extends d_2 {
    /**
     * One backing array per segment, in chain order; the constructor stores each segment's array
     * itself, not a copy.
     */
    final transient byte[][] f;
    /**
     * Directory of length 2 × segment count. The first half holds each segment's cumulative end
     * offset, and the second half the index in its array where that segment's bytes begin. For
     * example, segments of 3 and 4 bytes starting at 10 and 0 give {3, 7, 10, 0}.
     */
    final transient int[] g;

    k(a_2 buffer, int byteCount) {
        super(null);
        n.b(buffer.b, 0L, byteCount);
        int pos = 0;
        int segmentCount = 0;

        // First pass only counts how many segments are needed to cover byteCount; an empty segment
        // met before the total is reached raises an AssertionError.
        for(i s = buffer.a; pos < byteCount; ++segmentCount) {
            if (s.c == s.b) {
                throw new AssertionError("s.limit == s.pos");
            }

            pos += s.c - s.b;
            s = s.f;
        }

        this.f = new byte[segmentCount][];
        this.g = new int[segmentCount * 2];
        int offset = 0;
        int segmentIndex = 0;

        for(i s = buffer.a; offset < byteCount; ++segmentIndex) {
            this.f[segmentIndex] = s.a;
            int oldPos = s.b;
            // The running offset is clamped so the last segment's end equals byteCount, even when
            // that segment holds more bytes than are taken.
            offset += s.c - s.b;
            if (offset > byteCount) {
                offset = byteCount;
            }

            this.g[segmentIndex] = offset;
            this.g[this.f.length + segmentIndex] = oldPos;
            // Each segment referenced by this value gets its d flag set.
            s.d = true;
            s = s.f;
        }

    }

    private int segment(int pos) {
        // Searches the cumulative ends for pos + 1, so a position on a segment's last byte matches
        // exactly and any other position falls to the insertion point. With ends {3, 7}, pos 2
        // finds index 0, and pos 3 yields ~1, which is segment 1.
        int i = Arrays.binarySearch(this.g, 0, this.f.length, pos + 1);
        return i >= 0 ? i : ~i;
    }

    private d_2 toByteString() {
        // Flattens into a new d_2; the text and substring methods go through this so they work on
        // contiguous bytes.
        return new d_2(this.o());
    }

    @Override
    public byte d(int pos) {
        n.b(this.g[this.f.length - 1], pos, 1L);
        int segment = this.segment(pos);
        // Subtracting the previous segment's end gives the position within this segment, then
        // adding its start index locates the byte. With ends {3, 7} and starts {10, 0}, pos 5
        // reads f[1][2].
        int segmentOffset = segment == 0 ? 0 : this.g[segment - 1];
        int segmentPos = this.g[this.f.length + segment];
        return this.f[segment][pos - segmentOffset + segmentPos];
    }

    @Override
    public String e() {
        return this.toByteString().e();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof d_2) {
                d_2 that = (d_2)o;
                // Equal only when lengths match and every byte matches, so any d_2, segmented or
                // not, can compare equal.
                if (that.j() == this.j() && this.h(0, that, 0, this.j())) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    byte[] f() {
        return this.o();
    }

    @Override
    public boolean h(int offset, d_2 other, int otherOffset, int byteCount) {
        if (offset >= 0 && offset <= this.j() - byteCount) {
            int s = this.segment(offset);

            while(byteCount > 0) {
                int s_offset;
                if (s == 0) {
                    s_offset = 0;
                } else {
                    s_offset = this.g[s - 1];
                }

                int segmentPos = offset - s_offset + this.g[this.f.length + s];
                // The expression reduces to min(byteCount, g[s] - offset), the bytes left in this
                // segment from offset. So the first pass covers the rest of the starting segment,
                // and later passes begin at a segment's start.
                int segmentSize = Math.min(byteCount, this.g[s] - s_offset + (s_offset - offset));
                // Each chunk is checked through the other value's array-based i method.
                if (!other.i(otherOffset, this.f[s], segmentPos, segmentSize)) {
                    return false;
                }

                offset += segmentSize;
                otherOffset += segmentSize;
                byteCount -= segmentSize;
                ++s;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hash is cached in the inherited field b, where zero means not yet computed; a value that
        // hashes to 0 is therefore recomputed on each call.
        int result = this.b;
        if (result != 0) {
            return result;
        } else {
            result = 1;
            int s = 0;
            int s_offset = 0;
            byte[][] segments = this.f;
            int segmentCount = segments.length;

            for(int index = 0; index < segmentCount; ++index) {
                byte[] segment = segments[index];
                int segmentOffset = this.g[segmentCount + s];
                int segmentLimit = this.g[s];
                int segmentSize = segmentLimit - s_offset;

                for(int i = segmentOffset; i < segmentOffset + segmentSize; ++i) {
                    // Folds bytes in logical order with a factor of 31, so the result depends only
                    // on content, not on where segment boundaries fall.
                    result = 31 * result + segment[i];
                }

                s_offset += segmentSize;
                ++s;
            }

            this.b = result;
            return result;
        }
    }

    @Override
    public boolean i(int offset, byte[] other, int otherOffset, int byteCount) {
        // Rejects a negative or overflowing range on either side before reading, returning false
        // rather than throwing.
        if (offset >= 0 && offset <= this.j() - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount) {
            int s = this.segment(offset);

            while(byteCount > 0) {
                int s_offset;
                if (s == 0) {
                    s_offset = 0;
                } else {
                    s_offset = this.g[s - 1];
                }

                int segmentPos = offset - s_offset + this.g[this.f.length + s];
                int segmentSize = Math.min(byteCount, this.g[s] - s_offset + (s_offset - offset));
                if (!n.a(this.f[s], segmentPos, other, otherOffset, segmentSize)) {
                    return false;
                }

                offset += segmentSize;
                otherOffset += segmentSize;
                byteCount -= segmentSize;
                ++s;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int j() {
        // Total length is the last cumulative end.
        return this.g[this.f.length - 1];
    }

    @Override
    public d_2 l(int beginIndex, int endIndex) {
        return this.toByteString().l(beginIndex, endIndex);
    }

    @Override
    public String m() {
        return this.toByteString().m();
    }

    public byte[] o() {
        // Copies each segment's slice into one fresh array; a new array is built on every call,
        // including calls through f().
        byte[] result = new byte[this.g[this.f.length - 1]];
        int segmentOffset = 0;
        int s = 0;
        byte[][] segments = this.f;
        int segmentCount = segments.length;

        for(int index = 0; index < segmentCount; ++index) {
            int pos = this.g[segmentCount + s];
            int limit = this.g[s];
            int segmentSize = limit - segmentOffset;
            System.arraycopy(this.f[s], pos, result, segmentOffset, segmentSize);
            segmentOffset = limit;
            ++s;
        }

        return result;
    }

    @Override
    public String toString() {
        return this.toByteString().toString();
    }
}
