/*
 * Reads, writes, renames and deletes files given as java.io paths, choosing per call between plain
 * java.io and the storage access framework. init must run first to fill the two root paths;
 * isDocument then routes a path under the SD card root to a Document built on the granted tree
 * Uri. Document maps a path to a DocumentFile by walking names down from the tree root. Deletion
 * drives deletes on both routes, taking the per-entry delete from Document when it has one, while
 * Quantity separately walks a directory to count files and bytes. Failures become null, false or
 * listener callbacks rather than exceptions.
 */
package gcd.bint.util.io;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import gcd.bint.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * File operations addressed by real paths. Paths on the SD card (PATH_EXTERNAL_STORAGE) go through
 * the storage access tree Uri when one is given; everything else uses java.io.
 */
public class IO {
    /** Primary shared storage root, e.g. "/storage/emulated/0", no trailing slash. */
    public static String PATH_INTERNAL_STORAGE;
    /** Removable SD card root, or null when there is none. */
    public static String PATH_EXTERNAL_STORAGE;

    /**
     * Reads both storage roots again. The App calls it from onCreate, once its instance is set,
     * so the SD card root can be looked up.
     */
    public static void init() {
        PATH_INTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Null when no removable volume is found, and then isDocument sends every path through
        // java.io.
        PATH_EXTERNAL_STORAGE = Storage.getExternalStoragePath();
    }

    /**
     * Text after the last "." of the name, case kept; "" when there is none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A leading dot counts as a separator: ".nomedia" gives "nomedia", "a.tar.gz" gives "gz"
        // and "name." gives "".
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /**
     * Document operations are used only for SD card paths when a tree Uri was granted.
     */
    private static boolean isDocument(@Nullable Uri treeUri, File file) {
        // Both a tree Uri and a known SD card root are needed; without either, the file is handled
        // through java.io even when it lies on the card.
        return treeUri != null && PATH_EXTERNAL_STORAGE != null
                && file.getAbsolutePath().startsWith(PATH_EXTERNAL_STORAGE);
    }

    /**
     * Returns null when the file can't be opened.
     */
    public static InputStream openInputStream(Context context, @Nullable Uri treeUri, File file) {
        try {
            if (!isDocument(treeUri, file)) return new FileInputStream(file);
            // find runs without creating directories, so a missing folder on the way or a missing
            // file yields null instead of an exception.
            DocumentFile document = new Document(context, treeUri).find(file, false);
            return document == null ? null : context.getContentResolver().openInputStream(document.getUri());
        } catch (IOException e) {
            Timber.w(e, "Failed open InputStream: %s", file.getAbsolutePath());
            return null;
        }
    }

    /**
     * Creates the missing parent directories and the file. Returns null when it can't be opened.
     */
    public static OutputStream openOutputStream(Context context, @Nullable Uri treeUri, File file, boolean append) {
        // The document route creates the parent directories itself, through find on the parent
        // with creation on.
        if (isDocument(treeUri, file)) return new Document(context, treeUri).openOutputStream(file, append);
        File parent = file.getParentFile();
        // A failed mkdirs is only logged; the FileOutputStream below then throws and null is
        // returned.
        if (parent != null && !parent.exists() && !parent.mkdirs()) Timber.w("mkdirs failed: %s", parent);
        try {
            return new FileOutputStream(file, append);
        } catch (IOException e) {
            Timber.w(e, "Failed open OutputStream: %s", file.getAbsolutePath());
            return null;
        }
    }

    /**
     * Deletes a file, or a directory with everything in it, before returning. The listener gets
     * progress once per deleted entry, an error per entry that could not be deleted, and a
     * warning when the file does not exist. With deleteParents the parents left empty are
     * removed too.
     */
    public static void delete(Context context, @Nullable Uri treeUri, File file, boolean deleteParents, DeleteListener listener) {
        // Both routes use Deletion; the document route passes its Document so that each entry is
        // removed through the tree.
        if (isDocument(treeUri, file)) new Document(context, treeUri).delete(file, deleteParents, listener);
        else new Deletion(null, listener).run(file, deleteParents);
    }

    public static long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        // This IOUtils.copy overload returns an int, widened here, which is -1 when more than
        // Integer.MAX_VALUE bytes were copied. Neither stream is closed, so the caller owns both.
        return IOUtils.copy(inputStream, outputStream);
    }

    public static long copy(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        // bufferSize sets the chunk size of each read, and the returned count is a true long even
        // past 2 GB.
        return IOUtils.copy(inputStream, outputStream, bufferSize);
    }

    /**
     * Renames in place, e.g. "/a/b" with "c" gives "/a/c".
     */
    public static boolean rename(Context context, @Nullable Uri treeUri, File file, String newName) {
        if (isDocument(treeUri, file)) return new Document(context, treeUri).rename(file, newName);
        // The new File keeps the old parent, so only the last name component changes; renameTo
        // reports failure only as false.
        return file.renameTo(new File(file.getParentFile(), newName));
    }

    public static boolean isEmptyDirectory(File file) {
        String[] names = file.list();
        // file.list() is null for a missing path or a regular file, so neither counts as an empty
        // directory, and neither does a directory that can't be listed.
        return file.isDirectory() && names != null && names.length == 0;
    }

    /**
     * True when the parent is an empty directory, so removing it loses nothing.
     */
    public static boolean isParentFileCanBeDeleted(File file) {
        File parent = file.getParentFile();
        // A null parent, as for a root or a bare name like "a.txt", gives false.
        return parent != null && isEmptyDirectory(parent);
    }

    /**
     * True when a persisted read and write grant is held for this tree Uri.
     */
    public static boolean checkTreeUri(Context context, @Nullable Uri treeUri) {
        if (treeUri == null) return false;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // The Uri must equal the tree Uri exactly, and a read-only grant or a grant for
            // another tree does not count.
            if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission())
                return true;
        }
        return false;
    }

    public interface DeleteListener {
        /**
         * Called after each deleted entry with the number of entries to delete, the directories
         * and files deleted so far and the number of entries that failed so far.
         */
        void progress(File file, int total, int dirs, int files, int errors);

        void error(Error error);

        void warning(Warning warning);
    }

    /** An entry that could not be deleted. */
    public static class Error {
        public final File file;

        Error(File file) {
            this.file = file;
        }
    }

    /** Nothing to delete: the file does not exist (or can't be reached through the tree). */
    public static class Warning {
        public final File file;

        Warning(File file) {
            this.file = file;
        }
    }

    /**
     * One delete run: children first, then the entry itself, counting as it goes.
     */
    private static class Deletion {
        private final Document document;
        private final DeleteListener listener;
        /**
         * Counters of one run; a new Deletion is built for every call, so the counts start from
         * zero.
         */
        private int total, dirs, files, errors;

        Deletion(@Nullable Document document, @Nullable DeleteListener listener) {
            this.document = document;
            this.listener = listener;
        }

        void run(File file, boolean deleteParents) {
            if (!file.exists()) {
                if (listener != null) listener.warning(new Warning(file));
                return;
            }
            // total is counted before anything is removed, so progress has a fixed denominator; a
            // folder holding two files gives 3.
            total = count(file);
            delete(file);
            // Climbs until a parent is not empty or can't be removed.
            File parent = file.getParentFile();
            // Deleting "/a/b/c.txt" with deleteParents removes "/a/b" if it is now empty, then
            // "/a" if that is empty too, and stops at the first parent that is not empty or fails
            // to go.
            while (deleteParents && parent != null && isEmptyDirectory(parent)
                    && (document == null ? parent.delete() : document.deleteEntry(parent))) {
                parent = parent.getParentFile();
            }
        }

        private int count(File file) {
            // Counts the entry itself plus everything below it; listFiles is null for a regular
            // file, which ends the recursion.
            int count = 1;
            File[] children = file.listFiles();
            if (children != null) for (File child : children) count += count(child);
            return count;
        }

        private void delete(File file) {
            File[] children = file.listFiles();
            // Children go first because a directory can be removed only once it is empty; a child
            // that fails leaves its parent non-empty, so the parent is reported as an error too.
            if (children != null) for (File child : children) delete(child);
            // Read before the delete, since isDirectory is false once the entry is gone.
            boolean isDirectory = file.isDirectory();
            if (document == null ? file.delete() : document.deleteEntry(file)) {
                if (isDirectory) dirs++;
                else files++;
                // errors is the count so far, not the final one; when nothing changes during the
                // run, dirs + files + errors reaches total at the end.
                if (listener != null) listener.progress(file, total, dirs, files, errors);
            } else {
                errors++;
                Timber.w("Failed delete: %s", file.getAbsolutePath());
                if (listener != null) listener.error(new Error(file));
            }
        }
    }

    /**
     * Counts the files under a root (and their sizes) before a long run, so progress can be shown.
     */
    public static class Quantity {
        private final File root;
        private final Listener listener;
        private String extension;
        private boolean excludeSubFolders;
        private long size;
        public long files;

        public Quantity(File root, Listener listener) {
            this.root = root;
            this.listener = listener;
        }

        /**
         * Counts only files with this extension (compared ignoring case).
         */
        public Quantity extensionFilter(String extension) {
            this.extension = extension;
            return this;
        }

        /**
         * Counts only the files directly in the root.
         */
        public Quantity excludeSubFolders(boolean excludeSubFolders) {
            this.excludeSubFolders = excludeSubFolders;
            return this;
        }

        /**
         * Counts on the calling thread; files holds the result when it returns.
         */
        public void start() {
            // Reset so that start can be called again on the same object.
            files = 0;
            size = 0;
            count(root);
        }

        private void count(File dir) {
            File[] children = dir.listFiles();
            // A missing or unreadable directory is skipped silently.
            if (children == null) return;
            // Bytes of matching files directly in this directory; each recursive call keeps its
            // own sum, so a subfolder counted mid-loop does not change it.
            long parentSize = 0;
            for (File child : children) {
                if (child.isDirectory()) {
                    if (!excludeSubFolders) count(child);
                } else if (extension == null || getFileExtension(child).equalsIgnoreCase(extension)) {
                    files++;
                    parentSize += child.length();
                    size += child.length();
                    if (listener != null) listener.process(parentSize, size, files);
                }
            }
        }

        public interface Listener {
            /**
             * After each counted file: bytes counted in its directory, bytes and files counted so far.
             */
            void process(long parentSize, long size, long filesCount);
        }
    }

    public static class Storage {
        /**
         * Root of the removable SD card, e.g. "/storage/1234-ABCD", or null when none is mounted.
         * The app's external files dirs after the first one lie on secondary volumes; the root is
         * the part before "/Android/data".
         */
        @Nullable
        public static String getExternalStoragePath() {
            App app = App.getInstance();
            if (app == null) return null;
            File[] dirs = app.getExternalFilesDirs(null);
            // Index 0 is the primary shared storage, so the search starts at 1; entries can be
            // null when a volume is unavailable.
            for (int i = 1; i < dirs.length; i++) {
                if (dirs[i] == null || !Environment.isExternalStorageRemovable(dirs[i])) continue;
                String path = dirs[i].getAbsolutePath();
                int index = path.indexOf("/Android/data");
                // For "/storage/1234-ABCD/Android/data/pkg/files" the index is 18 and the root is
                // "/storage/1234-ABCD"; index > 0 rejects paths without the marker.
                if (index > 0) return path.substring(0, index);
            }
            return null;
        }
    }

    /**
     * Storage access operations on a granted tree, addressed by real file paths under the tree's
     * root (e.g. the tree of "/storage/1234-ABCD" and the file "/storage/1234-ABCD/a/b.txt").
     */
    public static class Document {
        private final Context context;
        private final DocumentFile root;
        private final String rootPath;

        public Document(Context context, Uri treeUri) {
            this.context = context;
            this.root = DocumentFile.fromTreeUri(context, treeUri);
            // rootPath is the real path the tree points at, and find turns file paths into names
            // under it; find returns null whenever it is null.
            this.rootPath = FileUtil.getFullPathFromTreeUri(context, treeUri);
        }

        /**
         * Walks the tree down to the file, creating missing directories when asked. Returns null
         * when the file is not under the tree or is missing.
         */
        DocumentFile find(File file, boolean createDirectories) {
            String path = file.getAbsolutePath();
            if (root == null || rootPath == null || !path.startsWith(rootPath)) return null;
            DocumentFile document = root;
            // For the root "/storage/1234-ABCD" and the file "/storage/1234-ABCD/a/b.txt", the
            // rest "/a/b.txt" splits into "", "a" and "b.txt"; empty pieces, including those from
            // doubled slashes, are skipped.
            for (String name : path.substring(rootPath.length()).split("/")) {
                if (name.isEmpty()) continue;
                DocumentFile next = document.findFile(name);
                // Only directories are created on the way, and with createDirectories a missing
                // last name also becomes a directory, so callers pass the parent when the target
                // is a file.
                if (next == null && createDirectories) next = document.createDirectory(name);
                if (next == null) return null;
                document = next;
            }
            return document;
        }

        public boolean createDirectory(File dir) {
            return find(dir, true) != null;
        }

        public boolean rename(File file, String newName) {
            DocumentFile document = find(file, false);
            return document != null && document.renameTo(newName);
        }

        public OutputStream openOutputStream(File file) {
            return openOutputStream(file, false);
        }

        OutputStream openOutputStream(File file, boolean append) {
            // The parent is resolved with creation on and the file itself without, so the file's
            // own name never becomes a directory.
            DocumentFile parent = find(file.getParentFile(), true);
            if (parent == null) return null;
            DocumentFile document = parent.findFile(file.getName());
            if (document == null) document = parent.createFile("application/octet-stream", file.getName());
            if (document == null) return null;
            try {
                // "wa" appends and "wt" truncates, so rewriting an existing longer file leaves no
                // stale bytes at its end.
                return context.getContentResolver().openOutputStream(document.getUri(), append ? "wa" : "wt");
            } catch (IOException e) {
                Timber.w(e, "Failed open OutputStream: %s", file.getAbsolutePath());
                return null;
            }
        }

        /**
         * Same as IO.delete for a file under this tree; the listener may be null.
         */
        public void delete(File file, boolean deleteParents, @Nullable DeleteListener listener) {
            new Deletion(this, listener).run(file, deleteParents);
        }

        boolean deleteEntry(File file) {
            // Each entry is looked up again from the tree root, so deleting n entries walks a path
            // n times.
            DocumentFile document = find(file, false);
            return document != null && document.delete();
        }
    }
}
