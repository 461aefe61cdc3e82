package stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import pool.BufferPool;

/**
 * A buffered stream, with mark and reset, whose buffer comes from a pool and goes back to it on
 * close. Reading past the mark limit drops the mark, and reset then throws.
 */
public class PooledBufferedInputStream extends BufferedInputStream {
  private final BufferPool pool;

  public PooledBufferedInputStream(InputStream in, BufferPool pool) {
    super(in, 1);
    this.pool = pool;
    buf = pool.get(64 * 1024);
  }

  @Override
  public void close() throws IOException {
    byte[] buffer = buf;
    super.close();
    if (buffer != null) {
      pool.put(buffer);
    }
  }
}
