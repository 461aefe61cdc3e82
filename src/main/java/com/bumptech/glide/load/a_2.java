package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import pool.BufferPool;
import stream.PooledBufferedInputStream;

/**
 * Runs each parser in list order and returns the first answer that differs from the "not found"
 * value (-1 or UNKNOWN).
 */
public final class a_2 {

  private interface f_2 {

    int a(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  private interface g_2 {

    ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  @RequiresApi(21)
  public static int a(
      @NonNull
      List<ImageHeaderParser> parsers,
      @NonNull
      final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
      @NonNull
      final BufferPool byteArrayPool) throws IOException {
    // Each parser gets its own stream over the descriptor. The finally block always closes it and
    // calls parcelFileDescriptorRewinder.a(), even when the parser throws.
    return c(
        parsers,
        new f_2() {
          @Override
          public int a(ImageHeaderParser parser) throws IOException {
            InputStream is = null;
            try {
              is = new PooledBufferedInputStream(new FileInputStream(
                  parcelFileDescriptorRewinder.a().getFileDescriptor()),
                  byteArrayPool);
              return parser.c(is, byteArrayPool);
            } finally {
              if (is != null) {
                try {
                  // A failure while closing is swallowed so it cannot replace the parser's result
                  // or exception.
                  is.close();
                } catch (IOException ignored) {
                }
              }
              parcelFileDescriptorRewinder.a();
            }
          }
        });
  }

  public static int b(
      @NonNull
      List<ImageHeaderParser> parsers,
      @Nullable
      final InputStream inputStream,
      @NonNull
      final BufferPool byteArrayPool) throws IOException {
    // A null stream gives -1, the same value as "no parser recognised it".
    if (inputStream == null) {
      return -1;
    }

    final InputStream is;
    // Resetting between parsers needs mark/reset, so streams without it are wrapped in a pooled
    // buffered stream.
    if (!inputStream.markSupported()) {
      is = new PooledBufferedInputStream(inputStream, byteArrayPool);
    } else {
      is = inputStream;
    }

    // Mark the start so every parser can reset the stream after reading.
    is.mark(5242880);
    // The mark limit is 5242880 bytes (5 * 1024 * 1024). A parser that reads past it can make
    // reset() throw, and that IOException ends the loop.
    return c(
        parsers,
        new f_2() {
          @Override
          public int a(ImageHeaderParser parser) throws IOException {
            try {
              return parser.c(is, byteArrayPool);
            } finally {
              // The reset is in finally, so the stream is back at the mark whether the parser
              // returns or throws.
              is.reset();
            }
          }
        });
  }

  /**
   * Returns -1 for an empty list or when every parser returns -1. An exception from any parser
   * stops the loop.
   */
  private static int c(
      @NonNull
      List<ImageHeaderParser> parsers, f_2 parser)
      throws IOException {
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser imageHeaderParser = parsers.get(i);
      int orientation = parser.a(imageHeaderParser);
      if (orientation != -1) {
        return orientation;
      }
    }
    return -1;
  }

  @NonNull
  @RequiresApi(21)
  public static ImageHeaderParser.ImageType d(
      @NonNull
      List<ImageHeaderParser> parsers,
      @NonNull
      final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
      @NonNull
      final BufferPool byteArrayPool) throws IOException {
    return g(
        parsers,
        new g_2() {
          @Override
          public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
            InputStream is = null;
            try {
              is = new PooledBufferedInputStream(new FileInputStream(
                  parcelFileDescriptorRewinder.a().getFileDescriptor()),
                  byteArrayPool);
              return parser.b(is);
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException ignored) {
                }
              }
              parcelFileDescriptorRewinder.a();
            }
          }
        });
  }

  @NonNull
  public static ImageHeaderParser.ImageType e(
      @NonNull
      List<ImageHeaderParser> parsers,
      @Nullable
      final InputStream inputStream,
      @NonNull
      final BufferPool byteArrayPool) throws IOException {
    // A null stream gives UNKNOWN rather than an exception.
    if (inputStream == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    final InputStream is;
    if (!inputStream.markSupported()) {
      is = new PooledBufferedInputStream(inputStream, byteArrayPool);
    } else {
      is = inputStream;
    }

    // Mark the start so every parser can reset the stream after reading.
    is.mark(5242880);

    return g(
        parsers,
        new g_2() {
          @Override
          public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
            try {
              return parser.b(is);
            } finally {
              is.reset();
            }
          }
        });
  }

  @NonNull
  public static ImageHeaderParser.ImageType f(
      @NonNull
      List<ImageHeaderParser> parsers,
      @Nullable
      final ByteBuffer buffer) throws IOException {
    if (buffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    // The same buffer object is handed to every parser, and nothing here resets its position
    // between them.
    return g(
        parsers,
        new g_2() {
          @Override
          public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
            return parser.a(buffer);
          }
        });
  }

  /**
   * Returns UNKNOWN for an empty list or when no parser recognises the data.
   */
  @NonNull
  private static ImageHeaderParser.ImageType g(
      @NonNull
      List<ImageHeaderParser> parsers, g_2 parser) throws IOException {
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser imageHeaderParser = parsers.get(i);
      ImageHeaderParser.ImageType type = parser.a(imageHeaderParser);
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
