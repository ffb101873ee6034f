package jp.welrovik.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// list all accessible storages with type
public class Storage {

  public enum Type {
    INTERNAL,
    EXTERNAL,
    EXTERNAL_PUBLIC
  }

  private Type type;

  private File file;

  /**
   * All pattern of external SD card patterns.<br/>
   * Used only for supporting Android versions under API 19
   */
  private static final String[] EXTERNAL_SD_PATHS = {
    "/mnt/sdcard/external_sd",
    "/mnt/extSdCard",
    "/mnt/sdcard-ext",
    "/mnt/sdcard/_ExternalSD",
    "/mnt/extsd",
    "/mnt/sdcard/extStorages/SdCard",
    "/mnt/external_sd",
    "/mnt/sdcard2",
    "/Removable/MicroSD",
    "/mnt/sdcard/ext_sd",
    "/data/sdext2",
    "/mnt/ext_card",
    "/mnt/external1",
    "/sdcard/sd",
    "/mnt/extern_sd",
    "/mnt/sdcard/sdcard2",
    "/mnt/sdcard/removable_sdcard",
    "/mnt/sdcard/external_sdcard",
    "/mnt/sdcard/sdcard1",
    "/mnt/ext_sdcard",
    "/mnt/sdcard/SD_CARD",
    "/mnt/ext_sd",
    "/mnt/external_sdcard"
  };

  /**
   * Listing all storages available and verify if writable for the app
   */
  public static List<Storage> listStorages(Context context) {
    ArrayList<Storage> storages = new ArrayList<>();
    File dir;

    // storage for the app (internal)
    dir = context.getFilesDir();
    if (dir != null && dir.canWrite()) {
      storages.add(new Storage(Type.INTERNAL, dir));
    }

    if (Build.VERSION.SDK_INT < 19) {
      // Android 1.0 - 4.3 (lower than API level 19)
      dir = context.getExternalFilesDir(null);
      if (dir != null && dir.canWrite()) {
        // Below API 19 only the primary external storage can be checked, so its removability
        // decides between EXTERNAL and INTERNAL.
        storages.add(new Storage(Environment.isExternalStorageRemovable() ? Type.EXTERNAL : Type.INTERNAL, dir));
      }
      for (String path : EXTERNAL_SD_PATHS) {
        dir = new File(path);
        if (dir.isDirectory() && dir.canWrite()) {
          // Only the card root was checked for write access. The app directory returned under it
          // may not exist yet.
          storages.add(new Storage(Type.EXTERNAL_PUBLIC, buildPath(dir, "Android", "data", context.getPackageName(), "files")));
        }
      }
    } else if (Build.VERSION.SDK_INT >= 19) {
      // Android 4.4- (including API level 19)
      for (File d : context.getExternalFilesDirs(null)) {
        // Entries are null for volumes that are currently unavailable.
        if (d != null && d.canWrite()) {
          Type type = Type.EXTERNAL;
          // Per-volume removability needs API 21. Before that, every entry counts as EXTERNAL.
          if (Build.VERSION.SDK_INT >= 21) {
            // API level 21+
            type = Environment.isExternalStorageRemovable(d) ? Type.EXTERNAL : Type.INTERNAL;
          }
          storages.add(new Storage(type, d));
        }
      }
    }

    return storages;
  }

  private Storage(Type type, File dir) {
    this.type = type;
    this.file = dir;
  }

  public Type getType() {
    return type;
  }

  @SuppressWarnings("ConstantConditions")
  public File resolve(String... path) {
    if (type == Type.EXTERNAL_PUBLIC) {
      return buildPath(file, path);
    } else {
      // just resolve paths
      return buildPath(file, path);
    }
  }

  /**
   * Find existing root directory to get space information using {@link StatFsCompat}.
   *
   * @return an existing directory, which should be on the same mount point of the file
   */
  private File findExistingDirectory() {
    File cursor = file; // start from given path (might not exist)
    // Walks up to the nearest existing directory. If no ancestor exists, getParentFile returns
    // null at the top and the next isDirectory call throws.
    while (!cursor.isDirectory()) {
      cursor = cursor.getParentFile();
    }
    return cursor;
  }

  /**
   * Get statistics information of this storage
   */
  @Nullable
  public StatFsCompat getStatFs() {
    try {
      // The canonical path resolves symlinks, so StatFs sees the actual mount.
      return new StatFsCompat(findExistingDirectory().getCanonicalPath());
    } catch (IOException e) {
      e.printStackTrace();
      // Returns null when the canonical path cannot be resolved, so callers must check.
      return null;
    }
  }

  private static File buildPath(File base, String... segments) {
    File cur = base;
    for (String segment : segments) {
      // With a null base, the first segment starts a new path.
      if (cur == null) {
        cur = new File(segment);
      } else {
        cur = new File(cur, segment);
      }
    }
    return cur;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Storage) {
      // Equality depends only on the file, not on the type.
      return file.equals(((Storage) o).file);
    } else {
      return super.equals(o);
    }
  }

  @Override
  public String toString() {
    return file.toString();
  }
}
