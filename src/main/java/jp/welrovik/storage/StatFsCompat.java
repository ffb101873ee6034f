package jp.welrovik.storage;

import android.os.Build;
import android.os.StatFs;

/**
 * A compatible layer for {@link StatFs} used for backward compatibility
 */
@SuppressWarnings("deprecation")
public class StatFsCompat {

  StatFs statFs;

  public StatFsCompat(String path) {
    this.statFs = new StatFs(path);
  }

  public long getAvailableSpace() {
    // Older versions only give int block counts. Casting both to long before multiplying avoids
    // int overflow on large volumes.
    if (Build.VERSION.SDK_INT > 18) {
      // > API level 18
      return statFs.getAvailableBytes();
    } else {
      // <= API level 18
      return ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
    }
  }

}
