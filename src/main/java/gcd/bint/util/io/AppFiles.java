/*
 * Creates directories and deletes files, optionally removing ancestor directories left empty, for
 * paths that start with "/sdcard" or IO.PATH_INTERNAL_STORAGE; for every other path both methods
 * return false.
 */
package gcd.bint.util.io;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import timber.log.Timber;

public class AppFiles {

    public static boolean createDir(Context context, File file) {
        Timber.d("Create dir: " + file.getAbsolutePath());

        // Returns true when the path already exists or when mkdirs creates every missing level.
        boolean result = false;
        if (file.getAbsolutePath().startsWith("/sdcard") || file.getAbsolutePath().startsWith(IO.PATH_INTERNAL_STORAGE)) {
            if (file.exists()) {
                result = true;
            } else {
                result = file.mkdirs();
            }
        } else if (file.getAbsolutePath().startsWith(IO.PATH_EXTERNAL_STORAGE)) {
        }
        return result;
    }

    public static boolean delete(final Context context, File file, boolean deleteParents) {
        boolean result = false;
        // A null or absent file yields false with nothing deleted; the ancestor pruning runs
        // whether or not this file's own deletion succeeded.
        if (file != null && file.exists()) {
            if (file.getAbsolutePath().startsWith("/sdcard") || file.getAbsolutePath().startsWith(IO.PATH_INTERNAL_STORAGE)) {
                result = file.delete();
                if (deleteParents) {
                    deleteFileParents(file);
                }
            } else if (file.getAbsolutePath().startsWith(IO.PATH_EXTERNAL_STORAGE)) {
            }
        }
        return result;
    }

    /**
     * Climbs through parent directories, deleting each one until it meets a directory that still
     * has entries or runs out of parents.
     */
    private static void deleteFileParents(File file) {
        while (true) {
            if (file != null) {
                file = file.getParentFile();
                if (file != null) {
                    if (file.isDirectory() && file.listFiles().length > 0) {
                        break;
                    }
                    file.delete();
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Applies the same climb to a DocumentFile, stopping at the first non-empty parent or when
     * getParentFile returns null.
     */
    private static void deleteDocumentFileParents(DocumentFile documentFile) {
        while (true) {
            if (documentFile != null) {
                documentFile = documentFile.getParentFile();
                if (documentFile != null) {
                    if (documentFile.isDirectory() && documentFile.listFiles().length > 0) {
                        break;
                    }
                    documentFile.delete();
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }
}
