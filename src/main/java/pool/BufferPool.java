package pool;

import java.util.ArrayDeque;

/**
 * Byte arrays to reuse: get hands out a pooled array of at least the asked size, or a new one, and
 * put takes an array back.
 */
public class BufferPool {
  private final ArrayDeque<byte[]> arrays = new ArrayDeque<>();

  public synchronized byte[] get(int size) {
    for (byte[] array : arrays) {
      if (array.length >= size) {
        arrays.remove(array);
        return array;
      }
    }
    return new byte[size];
  }

  public synchronized void put(byte[] array) {
    arrays.push(array);
  }
}
