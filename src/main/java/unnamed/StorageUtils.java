/*
 * Finds readable files and storage locations on Android and turns content or file URIs into
 * filesystem paths. On API 24 and later, mounted, removable, non-emulated volumes are listed as
 * paths, through the hidden getPath by reflection below API 30 and through getDirectory from API
 * 30. getStoragePaths falls back to /storage/<uuid> names when no path is found. A URI maps to a
 * path either by matching a document ID's volume prefix against storage paths, or by reading the
 * link of an opened descriptor under /proc/self/fd.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.system.Os;
import android.text.TextUtils;

import com.ralbenex.mp.NeutronMP;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageUtils {
  
  /**
   * Any exception is reported as false.
   */
  public static boolean canReadFile(String name) {
    boolean result = false;
    try {
      result = new File(name).canRead();
    } catch (Throwable e) {
    }
    return result;
  }

  public static boolean fileExists(String name) {
    boolean result = false;
    try {
      result = new File(name).exists();
    } catch (Throwable e) {
    }
    return result;
  }

  public static File getCacheDirectory(Context context) {
    return context.getCacheDir();
  }

  public static File getFilesDirectory(Context context) {
    return context.getFilesDir();
  }

  /**
   * The result is empty below API 24, when there is no StorageManager or volume list, or below API
   * 30 when getPath cannot be found.
   */
  public static List getRemovableStoragePaths(Context context) {
    List paths = new ArrayList();
    if (!NeutronMP.atLeastApi24())
      return paths;

    StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    if (manager == null)
      return paths;

    List<StorageVolume> volumes = manager.getStorageVolumes();
    if (volumes == null)
      return paths;

    // without StorageVolume.getDirectory the hidden getPath is called instead
    Method getPathMethod = null;
    if (!NeutronMP.atLeastApi30()) {
      try {
        getPathMethod = StorageVolume.class.getMethod("getPath");
      } catch (Throwable e) {
        e.printStackTrace();
      }
      if (getPathMethod == null)
        return paths;
    }

    for (StorageVolume volume : volumes) {
      if (!volume.isEmulated() && volume.isRemovable() && "mounted".equals(volume.getState())) {
        try {
          if (getPathMethod != null) {
            paths.add((String) getPathMethod.invoke(volume));
            continue;
          }
          if (Build.VERSION.SDK_INT >= 30)
            paths.add(volume.getDirectory().getAbsolutePath());
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }

    return paths;
  }

  /**
   * Uses the same volume filter as the path list but collects UUIDs.
   */
  public static List getRemovableVolumeUuids(Context context) {
    List uuids = new ArrayList();
    if (!NeutronMP.atLeastApi24())
      return uuids;

    StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    if (manager == null)
      return uuids;

    List<StorageVolume> volumes = manager.getStorageVolumes();
    if (volumes == null)
      return uuids;

    for (StorageVolume volume : volumes) {
      if (!volume.isEmulated() && volume.isRemovable() && "mounted".equals(volume.getState())) {
        uuids.add(volume.getUuid());
      }
    }

    return uuids;
  }

  public static boolean isReadableDir(File dir) {
    return dir != null && dir.isDirectory() && dir.canRead();
  }

  public static boolean isWritableDir(File dir) {
    return isReadableDir(dir) && dir.canWrite();
  }

  /**
   * Prefers the external storage root when it is a writable directory, and otherwise uses the
   * app's files directory.
   */
  public static File getWritableStorageDir(Context context) {
    File storageDir = null;
    try {
      storageDir = Environment.getExternalStorageDirectory();
      if (!isWritableDir(storageDir))
        storageDir = null;
    } catch (Throwable e) {
      e.printStackTrace();
    }
    if (storageDir == null)
      storageDir = getFilesDirectory(context);
    if (storageDir != null)
      storageDir.getAbsolutePath();
    return storageDir;
  }

  /**
   * The list from getRemovableStoragePaths is a new ArrayList, so it can be extended here. For
   * example, a volume with UUID 1234-ABCD becomes "/storage/1234-ABCD".
   */
  public static List<String> getStoragePaths(Context context) {
    List paths = getRemovableStoragePaths(context);
    if (paths.size() != 0)
      return paths;
    for (Object uuid : getRemovableVolumeUuids(context))
      paths.add("/storage/" + uuid);
    return paths;
  }

  /**
   * For example, the last segment "primary:Music/a.mp3" with primaryVolume "/storage/emulated/0"
   * in the list matches that entry renamed to "primary", giving "/storage/emulated/0/Music/a.mp3"
   * if that file exists. A segment with no colon, or more than one, returns null.
   */
  public static String resolveDocumentPath(Uri uri, String primaryVolume, List storagePaths) {
    String lastPathSegment = uri.getLastPathSegment();
    if (lastPathSegment == null)
      return null;

    String[] volumeParts = lastPathSegment.split(":");
    if (volumeParts.length != 2)
      return null;

    for (String storagePath : (List<String>) storagePaths) {
      String volumePath = storagePath;
      if (volumePath.equals(primaryVolume))
        volumePath = "primary";
      String[] pathParts = volumePath.split(File.separator);
      if (pathParts == null || pathParts.length == 0)
        continue;
      // Only the first matching storage path is tried. If the file is missing there, the result is
      // null without checking later entries.
      if (pathParts[pathParts.length - 1].equals(volumeParts[0])) {
        String fullPath = storagePath + File.separator;
        fullPath += volumeParts[1];
        return fileExists(fullPath) ? fullPath : null;
      }
    }

    return null;
  }

  /**
   * Opens the URI read-only and reads the link target of its descriptor. Empty or relative
   * targets, and targets under /proc/ or /fd/, are rejected. Any failure returns null, and
   * try-with-resources closes the descriptor.
   */
  public static String resolveFileUri(Context context, Uri uri) {
    try (ParcelFileDescriptor desc = context.getContentResolver().openFileDescriptor(uri, "r")) {
      // the descriptor's link in /proc points to the real file
      String name = Os.readlink(new File("/proc/self/fd/" + desc.getFd()).getAbsolutePath());
      if (!TextUtils.isEmpty(name) && name.charAt(0) == '/' && !name.startsWith("/proc/") && !name.startsWith("/fd/")) {
        // 14 is the length of "/mnt/media_rw/", so "/mnt/media_rw/X/a" becomes "/storage/X/a".
        if (name.startsWith("/mnt/media_rw/"))
          name = "/storage/" + name.substring(14);
        if (!fileExists(name))
          return null;
        return name;
      }
    } catch (Throwable e) {
    }
    return null;
  }

  /**
   * A file: URI gives its path. Any other scheme, or none, returns the whole URI string.
   */
  public static String getIntentPath(Intent intent) {
    Uri data = intent.getData();
    if (data == null)
      return null;
    String scheme = data.getScheme();
    if (scheme != null && scheme.equalsIgnoreCase("file"))
      return data.getPath();
    else
      return data.toString();
  }
}
