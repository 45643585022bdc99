/*
 * Finds external storage root directories and checks the app's permission state.
 * getPathExternalStorage asks getStorageDirectories for a set of candidate roots and returns one
 * of them. That set comes from the EMULATED_STORAGE_TARGET, EXTERNAL_STORAGE and SECONDARY_STORAGE
 * environment variables, from the app's external files directories, or from a fixed list of
 * well-known mount paths. getExternalMounts works on its own: it runs the mount command and keeps
 * the read-write mount points backed by vold. All members are static and share no state.
 */
package gcd.bint.util;

import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class Storage {

    /**
     * Checks whether a persisted write permission is held for the given uri.
     */
    private static boolean checkUriPermissions(Context context, Uri uri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri) && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String getPathExternalStorage(Context context) {
        String[] strings = getStorageDirectories(context);
        // Takes whichever entry the set yields first, because HashSet order is not insertion
        // order. It then drops a trailing slash, e.g. "/storage/emulated/0/" becomes
        // "/storage/emulated/0". Needs at least one directory to have been found.
        return strings[0].endsWith("/") ? strings[0].substring(0, strings[0].length() - 1) : strings[0];
    }

    private static String[] getStorageDirectories(Context context) {
        // Final set of paths
        final Set<String> availableDirectoryPaths = new HashSet<>();

        // Primary external storage
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");

        // Secondary storages separated by the path separator
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

        // Primary emulated storage
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // With no emulated target, API 23 and later derive roots from the app's own external files
        // directories. Older releases fall back to EXTERNAL_STORAGE, or to the fixed path list
        // when that is empty too.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Derive the storage roots from the app's external files directories
                for (File externalFile : context.getExternalFilesDirs(null)) {
                    // getExternalFilesDirs returns null entries for volumes that are not currently
                    // available, so those are skipped.
                    if (externalFile != null) {
                        String rawDataDir = externalFile.getAbsolutePath();
                        // Keeps the prefix before "Android/data", trailing slash included. For
                        // example, "/storage/emulated/0/Android/data/pkg/files" becomes
                        // "/storage/emulated/0/". Each path is assumed to contain that segment.
                        availableDirectoryPaths.add(rawDataDir.substring(0, rawDataDir.indexOf("Android/data")));
                    }
                }
            } else {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    // EXTERNAL_STORAGE is undefined. Searching well known physical paths.
                    availableDirectoryPaths.addAll(Arrays.asList(getPhysicalPaths()));
                } else {
                    availableDirectoryPaths.add(rawExternalStorage);
                }
            }
        } else {
            // Emulated storage; append the user id if the external storage path ends with one.
            final String rawUserId;
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The last path component counts as a user id only if Integer.valueOf parses it. For
            // example, "/storage/emulated/0" gives "0", so the target plus "/0" is added.
            // "/mnt/sdcard" gives "sdcard", which fails to parse and prints a stack trace, so the
            // target is added unchanged.
            final String[] folders = Pattern.compile("/").split(path);
            final String lastFolder = folders[folders.length - 1];
            boolean isDigit = false;
            try {
                Integer.valueOf(lastFolder);
                isDigit = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            rawUserId = isDigit ? lastFolder : "";
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                availableDirectoryPaths.add(rawEmulatedStorageTarget);
            } else {
                availableDirectoryPaths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All secondary storages split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // Entries are split on File.pathSeparator, which is ":" on Android. Duplicates of
            // roots already found collapse in the set.
            Collections.addAll(availableDirectoryPaths, rawSecondaryStorages);
        }

        return availableDirectoryPaths.toArray(new String[availableDirectoryPaths.size()]);
    }

    /**
     * Used only before API 23 when neither EMULATED_STORAGE_TARGET nor EXTERNAL_STORAGE is set.
     * Every entry is added without checking that the directory exists.
     */
    private static String[] getPhysicalPaths() {
        return new String[]{
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd"
        };
    }

    public static HashSet<String> getExternalMounts() {
        final HashSet<String> out = new HashSet<>();
        // Case-insensitive. A line must contain "vold", then one of the listed filesystem names,
        // then "rw" somewhere after it.
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        StringBuilder s = new StringBuilder();
        try {
            final Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            // The process is waited for before its output is read, so the parsing below sees
            // output captured after the command exits.
            process.waitFor();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                s.append(new String(buffer, 0, read));
            }
            is.close();
        } catch (IOException | InterruptedException e) {
            // On failure, whatever text was read so far is still parsed. With no output at all,
            // the result is an empty set.
            e.printStackTrace();
        }

        // parse output
        final String[] lines = s.toString().split("\n");
        for (String line : lines) {
            // Lines mentioning "asec" are dropped whatever their case.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches(reg)) {
                    // Keeps each absolute-path token that does not contain "vold". For example,
                    // "/dev/block/vold/179:1 /storage/sdcard1 vfat rw,..." yields
                    // "/storage/sdcard1". The set removes repeated mount points.
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold"))
                                out.add(part);
                    }
                }
            }
        }
        return out;
    }
}
