package e;

/** A buffer of bytes held in a chain of segments, starting at the head segment a. */
public final class a_2 {
    /** The head segment, or null when empty. */
    i a;
    /** The number of bytes in the buffer. */
    long b;
}
