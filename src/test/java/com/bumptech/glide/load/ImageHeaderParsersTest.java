/*
 * Tests Glide's ImageHeaderParsers lookups with Signature, a fake parser that compares the first
 * bytes of a stream or buffer to a fixed head and logs each comparison in calls. The same header
 * goes in as a stream, a buffer and a file-backed descriptor. The tests check that the first
 * parser to answer in list order wins, and that every parser reads from the start even on a stream
 * reporting no mark support. They also cover the -1 and UNKNOWN fallbacks and check that a
 * parser's exception ends the search.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderParsersTest {
  static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  final ArrayPool pool = new LruArrayPool();
  /**
   * Holds type names in the order the parsers compared bytes; each test gets a fresh list because
   * JUnit builds a new instance per test.
   */
  final List<String> calls = new ArrayList<>();

  /** A caller's parser: knows one kind by its first bytes, and gives it an orientation. */
  class Signature implements ImageHeaderParser {
    final byte[] head;
    final ImageType type;
    final int orientation;

    Signature(byte[] head, ImageType type, int orientation) {
      this.head = head;
      this.type = type;
      this.orientation = orientation;
    }

    boolean matches(byte[] read) {
      calls.add(type.name());
      // copyOf pads with zeros or cuts to head's length, so only the first head.length bytes are
      // compared.
      return Arrays.equals(head, Arrays.copyOf(read, head.length));
    }

    @Override
    public ImageType getType(InputStream is) throws IOException {
      byte[] read = new byte[head.length];
      // Short-circuits on a short read: fewer bytes than head gives UNKNOWN without calling
      // matches, so nothing is logged.
      return is.read(read) == head.length && matches(read) ? type : ImageType.UNKNOWN;
    }

    @Override
    public ImageType getType(ByteBuffer buffer) {
      byte[] read = new byte[head.length];
      // Reads through a duplicate, which leaves the caller's buffer position in place for the next
      // parser.
      buffer.duplicate().get(read);
      return matches(read) ? type : ImageType.UNKNOWN;
    }

    @Override
    public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
      return getType(is) == type ? orientation : UNKNOWN_ORIENTATION;
    }

    @Override
    public int getOrientation(ByteBuffer buffer, ArrayPool byteArrayPool) {
      return getType(buffer) == type ? orientation : UNKNOWN_ORIENTATION;
    }
  }

  /**
   * Each kind gets its own orientation (3, 6 or 8), so a result shows which parser answered.
   */
  final ImageHeaderParser gif = new Signature("GIF8".getBytes(), ImageType.GIF, 3);
  final ImageHeaderParser png = new Signature(PNG, ImageType.PNG, 6);
  final ImageHeaderParser jpeg = new Signature(new byte[] {(byte) 0xFF, (byte) 0xD8}, ImageType.JPEG, 8);

  /**
   * Reports no mark support; the test that uses it still expects each parser to see the header
   * from its first byte.
   */
  static InputStream withoutMark(byte[] data) {
    return new FilterInputStream(new ByteArrayInputStream(data)) {
      @Override
      public boolean markSupported() {
        return false;
      }
    };
  }

  /**
   * Writes the bytes to a file in the rule's temporary folder and opens it read-only behind a
   * rewinder.
   */
  ParcelFileDescriptorRewinder descriptor(byte[] data) throws IOException {
    File file = folder.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
    }
    return new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
  }

  @Test
  public void parsersAnswerOverAStreamABufferAndADescriptor() throws IOException {
    List<ImageHeaderParser> parsers = Arrays.asList(gif, png, jpeg);
    assertEquals(ImageType.PNG, ImageHeaderParsers.getType(parsers, new ByteArrayInputStream(PNG), pool));
    assertEquals(6, ImageHeaderParsers.getOrientation(parsers, new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.PNG, ImageHeaderParsers.getType(parsers, ByteBuffer.wrap(PNG)));
    assertEquals(ImageType.PNG, ImageHeaderParsers.getType(Collections.singletonList(png), descriptor(PNG), pool));
    assertEquals(6, ImageHeaderParsers.getOrientation(Collections.singletonList(png), descriptor(PNG), pool));
  }

  @Test
  public void firstAnswerWinsInListOrderAndEachParserReadsFromTheStart() throws IOException {
    List<ImageHeaderParser> parsers = Arrays.asList(gif, png, jpeg);
    assertEquals(ImageType.PNG, ImageHeaderParsers.getType(parsers, withoutMark(PNG), pool));
    // GIF compared and failed, PNG matched, and JPEG was never asked.
    assertEquals(Arrays.asList("GIF", "PNG"), calls);
    assertEquals(6, ImageHeaderParsers.getOrientation(parsers, withoutMark(PNG), pool));
    // Both parsers match the same bytes, and the earlier one, png, decides.
    assertEquals(ImageType.PNG, ImageHeaderParsers.getType(Arrays.asList(png, new Signature(PNG, ImageType.WEBP, 1)), ByteBuffer.wrap(PNG)));
  }

  @Test
  public void nullInputAnEmptyListOrNoMatchGiveMinusOneOrUnknown() throws IOException {
    List<ImageHeaderParser> parsers = Arrays.asList(gif, jpeg);
    // A null stream or buffer, an empty parser list, no matching parser, and a descriptor whose
    // only parser does not match all end in -1 or UNKNOWN.
    assertEquals(-1, ImageHeaderParsers.getOrientation(parsers, (InputStream) null, pool));
    assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(parsers, (InputStream) null, pool));
    assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(parsers, null));
    assertEquals(-1, ImageHeaderParsers.getOrientation(Collections.<ImageHeaderParser>emptyList(), new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(Collections.<ImageHeaderParser>emptyList(), new ByteArrayInputStream(PNG), pool));
    assertEquals(-1, ImageHeaderParsers.getOrientation(parsers, new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(parsers, new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.UNKNOWN, ImageHeaderParsers.getType(parsers, ByteBuffer.wrap(PNG)));
    assertEquals(-1, ImageHeaderParsers.getOrientation(Collections.singletonList(gif), descriptor(PNG), pool));
  }

  @Test
  public void aParsersExceptionEndsTheLoop() {
    // Throws from the stream getType before any bytes are read, so it logs nothing.
    ImageHeaderParser broken = new Signature(PNG, ImageType.PNG, 6) {
      @Override
      public ImageType getType(InputStream is) throws IOException {
        throw new IOException("broken");
      }
    };
    try {
      ImageHeaderParsers.getType(Arrays.asList(broken, png), new ByteArrayInputStream(PNG), pool);
      fail();
    } catch (IOException expected) {
      // An empty calls list shows that png, listed after broken, never ran, because the
      // IOException left the loop at once.
      assertTrue(calls.isEmpty());
    }
  }
}
