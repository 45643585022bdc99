/*
 * Java-file helpers that act only on paths starting with "/sdcard" or IO.PATH_INTERNAL_STORAGE;
 * for any other path, including those under IO.PATH_EXTERNAL_STORAGE, they return false or null
 * without touching the filesystem. createDir makes a directory tree, the stream openers return a
 * FileInputStream or FileOutputStream, and delete removes a file and can then prune the
 * directories it leaves empty. I/O errors are logged and turned into a null result rather than
 * thrown.
 */
package gcd.bint.util.io;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class AppFileUtils {
	/** Process that create. */
	public static final int PROCESS_CREATE = 1;
	/** Process that delete. */
	public static final int PROCESS_DELETE = 2;

    public static boolean  createDir(Context context, File file) {
        Timber.d("createDir: " + file.getAbsolutePath());

        // Anything already existing at the path, even a plain file, counts as success; otherwise
        // the result is what mkdirs reports, which is false if any missing level could not be
        // created.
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

    /**
     * Open input stream.
     * @param context Context of application.
     * @param file File that needs getting.
     * @return Input stream.
     */
    public static InputStream openInputStream(Context context, File file) {
        InputStream result = null;
        try {
            if (file.getAbsolutePath().startsWith("/sdcard") || file.getAbsolutePath().startsWith(IO.PATH_INTERNAL_STORAGE)) {
                result = new FileInputStream(file);
            } else if (file.getAbsolutePath().startsWith(IO.PATH_EXTERNAL_STORAGE)) {
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        return result;
    }

    public static OutputStream openOutputStream(Context  context, File file, boolean append) {
       Timber.d("writeFile: " + file.getAbsolutePath());

        OutputStream result = null;
        try {
            if (file.getAbsolutePath().startsWith("/sdcard") || file.getAbsolutePath().startsWith(IO.PATH_INTERNAL_STORAGE)) {
                // The parent path is the absolute path with the file name removed, e.g.
                // /sdcard/logs/app.txt gives /sdcard/logs/; the parent and the file are created
                // first so the stream opens even when the folder is new.
                File parentFile = new File(file.getAbsolutePath().replace(file.getName(), ""));
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                // With append true, writes go after the existing content; otherwise the file is
                // truncated.
                result = new FileOutputStream(file, append);
            } else if (file.getAbsolutePath().startsWith(IO.PATH_EXTERNAL_STORAGE)) {
            }
        } catch (IOException e) {
			Timber.e(e);
        }
        return result;
    }

    public static boolean delete(final Context context, File file, boolean deleteParents) {
        boolean result = false;
        if (file != null && file.exists()) {
            if (file.getAbsolutePath().startsWith("/sdcard") || file.getAbsolutePath().startsWith(IO.PATH_INTERNAL_STORAGE)) {
                // A directory is only deleted when it is empty; the parent pruning runs even if
                // this delete returned false.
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
     * Walks upward from the given file, deleting each ancestor until it reaches a directory that
     * still has entries or runs out of parents. Example: after deleting /sdcard/a/b/c.txt, b is
     * removed if empty, then a if now empty, and the walk stops at the first non-empty ancestor.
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
     * Delete document file parents.
     */
    private static void deleteDocumentFileParents(DocumentFile documentFile) {
        // Same upward pruning for DocumentFile trees: each parent is deleted and the loop
        // continues, returning at the first non-empty directory or when there is no parent.
        do {
            if (documentFile != null) {
                documentFile = documentFile.getParentFile();
                if (documentFile != null) {
                    if (documentFile.isDirectory() && documentFile.listFiles().length > 0) {
                        return;
                    }
                    documentFile.delete();
                    continue;
                }
                return;
            }
            return;
        } while (true);
    }
}
