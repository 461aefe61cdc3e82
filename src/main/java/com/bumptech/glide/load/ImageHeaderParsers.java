/*
 * Asks an ordered list of image header parsers for an image's orientation or image type, and
 * returns the first answer that is not unknown. Each public entry point wraps its source (a
 * rewindable file descriptor, an InputStream or a ByteBuffer) in a small reader object.
 * getOrientationInternal and getTypeInternal then walk the parser list in order and call that
 * reader once per parser. The descriptor and stream readers put the source back at its start after
 * each parser, so the next parser reads the same bytes from the beginning. List order sets
 * priority: the first parser with a known result wins, and later parsers are never called.
 */
package com.bumptech.glide.load;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParsers {

  /**
   * Lets getOrientationInternal query one parser without knowing how the source is opened or
   * restored.
   */
  private interface OrientationReader {

    int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  private interface TypeReader {

    ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  /**
   * A fresh buffered stream is opened over the descriptor for each parser rather than shared
   * between them, so no mark limit applies here; the descriptor is rewound before opening and
   * again in the finally block.
   */
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  public static int getOrientation(
      @NonNull
      List<ImageHeaderParser> parsers,
      @NonNull
      final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
      @NonNull
      final ArrayPool byteArrayPool) throws IOException {
    // Each parser gets its own stream over the descriptor. The finally block always closes it and
    // calls parcelFileDescriptorRewinder.rewindAndGet(), even when the parser throws.
    return getOrientationInternal(
        parsers,
        new OrientationReader() {
          @Override
          public int getOrientation(ImageHeaderParser parser) throws IOException {
            InputStream is = null;
            try {
              is = new RecyclableBufferedInputStream(new FileInputStream(
                  parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()),
                  byteArrayPool);
              return parser.getOrientation(is, byteArrayPool);
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException ignored) {
                }
              }
              // This rewind leaves the descriptor at its start for the next parser and for the
              // caller once the loop ends.
              parcelFileDescriptorRewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * Returns UNKNOWN_ORIENTATION for a null stream without consulting any parser.
   */
  public static int getOrientation(
      @NonNull
      List<ImageHeaderParser> parsers,
      @Nullable
      final InputStream inputStream,
      @NonNull
      final ArrayPool byteArrayPool) throws IOException {
    if (inputStream == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    final InputStream is;
    // The readers below rely on mark and reset, so a stream without mark support is wrapped in a
    // pooled buffered stream; a stream that supports marking is used directly, and the caller's
    // stream is the one that gets marked and reset.
    if (!inputStream.markSupported()) {
      is = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
    } else {
      is = inputStream;
    }

    // Mark the start so every parser can reset the stream after reading.
    is.mark(5242880);
    // The mark limit is 5242880 bytes (5 MiB); under the InputStream contract, reset may throw
    // once a parser has read further than that, and that IOException ends the search.
    return getOrientationInternal(
        parsers,
        new OrientationReader() {
          @Override
          public int getOrientation(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(is, byteArrayPool);
            } finally {
              // Runs even when the parser throws, so the stream returns to the mark; the exception
              // still propagates and no later parser is tried.
              is.reset();
            }
          }
        });
  }

  private static int getOrientationInternal(
      @NonNull
      List<ImageHeaderParser> parsers, OrientationReader reader)
      throws IOException {
    // An IOException from any parser aborts the whole search instead of moving on to the next
    // parser; an empty list returns UNKNOWN_ORIENTATION.
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser imageHeaderParser = parsers.get(i);
      int orientation = reader.getOrientation(imageHeaderParser);
      if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
        return orientation;
      }
    }
    return ImageHeaderParser.UNKNOWN_ORIENTATION;
  }

  /**
   * Same open, parse, close and rewind sequence per parser as the descriptor-based getOrientation,
   * but each parser is asked for its ImageType.
   */
  @NonNull
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  public static ImageHeaderParser.ImageType getType(
      @NonNull
      List<ImageHeaderParser> parsers,
      @NonNull
      final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
      @NonNull
      final ArrayPool byteArrayPool) throws IOException {
    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
            InputStream is = null;
            try {
              is = new RecyclableBufferedInputStream(new FileInputStream(
                  parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()),
                  byteArrayPool);
              return parser.getType(is);
            } finally {
              if (is != null) {
                try {
                  is.close();
                } catch (IOException ignored) {
                }
              }
              parcelFileDescriptorRewinder.rewindAndGet();
            }
          }
        });
  }

  @NonNull
  public static ImageHeaderParser.ImageType getType(
      @NonNull
      List<ImageHeaderParser> parsers,
      @Nullable
      final InputStream inputStream,
      @NonNull
      final ArrayPool byteArrayPool) throws IOException {
    // A null stream yields UNKNOWN without touching the parsers.
    if (inputStream == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    final InputStream is;
    if (!inputStream.markSupported()) {
      is = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
    } else {
      is = inputStream;
    }

    // Mark the start so every parser can reset the stream after reading.
    is.mark(5242880);

    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(is);
            } finally {
              is.reset();
            }
          }
        });
  }

  @NonNull
  public static ImageHeaderParser.ImageType getType(
      @NonNull
      List<ImageHeaderParser> parsers,
      @Nullable
      final ByteBuffer buffer) throws IOException {
    // Unlike the stream variants, no reset step runs between parsers; the same buffer object is
    // handed to each parser in turn.
    if (buffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
            return parser.getType(buffer);
          }
        });
  }

  @NonNull
  private static ImageHeaderParser.ImageType getTypeInternal(
      @NonNull
      List<ImageHeaderParser> parsers, TypeReader reader) throws IOException {
    // For example, parsers returning UNKNOWN, PNG and JPEG in that order yield PNG, and the third
    // parser is never called.
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser imageHeaderParser = parsers.get(i);
      ImageHeaderParser.ImageType type = reader.getType(imageHeaderParser);
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
