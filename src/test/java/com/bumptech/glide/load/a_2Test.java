package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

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

import pool.BufferPool;

@RunWith(RobolectricTestRunner.class)
public class a_2Test {
  static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  final BufferPool pool = new BufferPool();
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
      return Arrays.equals(head, Arrays.copyOf(read, head.length));
    }

    @Override
    public ImageType b(InputStream is) throws IOException {
      byte[] read = new byte[head.length];
      return is.read(read) == head.length && matches(read) ? type : ImageType.UNKNOWN;
    }

    @Override
    public ImageType a(ByteBuffer buffer) {
      byte[] read = new byte[head.length];
      buffer.duplicate().get(read);
      return matches(read) ? type : ImageType.UNKNOWN;
    }

    @Override
    public int c(InputStream is, BufferPool byteArrayPool) throws IOException {
      return b(is) == type ? orientation : -1;
    }
  }

  final ImageHeaderParser gif = new Signature("GIF8".getBytes(), ImageType.GIF, 3);
  final ImageHeaderParser png = new Signature(PNG, ImageType.PNG, 6);
  final ImageHeaderParser jpeg = new Signature(new byte[] {(byte) 0xFF, (byte) 0xD8}, ImageType.JPEG, 8);

  static InputStream withoutMark(byte[] data) {
    return new FilterInputStream(new ByteArrayInputStream(data)) {
      @Override
      public boolean markSupported() {
        return false;
      }
    };
  }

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
    assertEquals(ImageType.PNG, a_2.e(parsers, new ByteArrayInputStream(PNG), pool));
    assertEquals(6, a_2.b(parsers, new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.PNG, a_2.f(parsers, ByteBuffer.wrap(PNG)));
    assertEquals(ImageType.PNG, a_2.d(Collections.singletonList(png), descriptor(PNG), pool));
    assertEquals(6, a_2.a(Collections.singletonList(png), descriptor(PNG), pool));
  }

  @Test
  public void firstAnswerWinsInListOrderAndEachParserReadsFromTheStart() throws IOException {
    List<ImageHeaderParser> parsers = Arrays.asList(gif, png, jpeg);
    assertEquals(ImageType.PNG, a_2.e(parsers, withoutMark(PNG), pool));
    assertEquals(Arrays.asList("GIF", "PNG"), calls);
    assertEquals(6, a_2.b(parsers, withoutMark(PNG), pool));
    assertEquals(ImageType.PNG, a_2.f(Arrays.asList(png, new Signature(PNG, ImageType.WEBP, 1)), ByteBuffer.wrap(PNG)));
  }

  @Test
  public void nullInputAnEmptyListOrNoMatchGiveMinusOneOrUnknown() throws IOException {
    List<ImageHeaderParser> parsers = Arrays.asList(gif, jpeg);
    assertEquals(-1, a_2.b(parsers, null, pool));
    assertEquals(ImageType.UNKNOWN, a_2.e(parsers, null, pool));
    assertEquals(ImageType.UNKNOWN, a_2.f(parsers, null));
    assertEquals(-1, a_2.b(Collections.<ImageHeaderParser>emptyList(), new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.UNKNOWN, a_2.e(Collections.<ImageHeaderParser>emptyList(), new ByteArrayInputStream(PNG), pool));
    assertEquals(-1, a_2.b(parsers, new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.UNKNOWN, a_2.e(parsers, new ByteArrayInputStream(PNG), pool));
    assertEquals(ImageType.UNKNOWN, a_2.f(parsers, ByteBuffer.wrap(PNG)));
    assertEquals(-1, a_2.a(Collections.singletonList(gif), descriptor(PNG), pool));
  }

  @Test
  public void aParsersExceptionEndsTheLoop() {
    ImageHeaderParser broken = new Signature(PNG, ImageType.PNG, 6) {
      @Override
      public ImageType b(InputStream is) throws IOException {
        throw new IOException("broken");
      }
    };
    try {
      a_2.e(Arrays.asList(broken, png), new ByteArrayInputStream(PNG), pool);
      fail();
    } catch (IOException expected) {
      assertTrue(calls.isEmpty());
    }
  }
}
