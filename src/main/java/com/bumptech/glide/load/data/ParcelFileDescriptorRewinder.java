package com.bumptech.glide.load.data;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;

/**
 * Seeks a file descriptor back to its start, so that each reader begins there.
 */
@RequiresApi(21)
public final class ParcelFileDescriptorRewinder {
  private final ParcelFileDescriptor parcelFileDescriptor;

  public ParcelFileDescriptorRewinder(@NonNull ParcelFileDescriptor parcelFileDescriptor) {
    this.parcelFileDescriptor = parcelFileDescriptor;
  }

  /** Rewinds the descriptor and returns it. */
  @NonNull
  public ParcelFileDescriptor a() throws IOException {
    try {
      Os.lseek(parcelFileDescriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
    } catch (ErrnoException e) {
      throw new IOException(e);
    }
    return parcelFileDescriptor;
  }
}
