package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import pool.BufferPool;

/**
 * Reads an image's header. a_2 runs a caller's list of these in order.
 */
public interface ImageHeaderParser {

  /** The image kinds a header tells apart; UNKNOWN is "not found". */
  enum ImageType {
    JPEG,
    PNG,
    GIF,
    WEBP,
    UNKNOWN
  }

  @NonNull
  ImageType b(@NonNull InputStream is) throws IOException;

  @NonNull
  ImageType a(@NonNull ByteBuffer buffer) throws IOException;

  /** The orientation, or -1 when not found. */
  int c(@NonNull InputStream is, @NonNull BufferPool byteArrayPool) throws IOException;
}
