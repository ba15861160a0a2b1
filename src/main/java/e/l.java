/*
 * Closeable source whose C method takes an a_2 sink and a long byte count.
 */
package e;

import java.io.Closeable;
import java.io.IOException;

public abstract interface l extends Closeable {

	public abstract long C(a_2 sink, long byteCount);

	@Override
	public abstract void close() throws IOException;
}
