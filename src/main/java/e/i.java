/*
 * Forms one node of a buffer's singly linked chain of segments, with f pointing to the next node.
 */
package e;

/** One segment of a buffer: bytes a[b..c) are readable, and f is the next segment. */
final class i {
    byte[] a;
    /** The next byte to read. */
    int b;
    /** The first byte not available to read. */
    int c;
    /** True when another byte string also reads a, so it must not be written to. */
    boolean d;
    i f;
}
