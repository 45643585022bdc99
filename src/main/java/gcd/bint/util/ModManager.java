/*
 * Installs or removes a mod's files under a game data directory as an AsyncTask, and records in
 * MMKV each file it writes so that the install can be undone later. An install checks the gzip
 * archive and the target directory, then makes a first pass over the archive that compares entry
 * paths with paths recorded for installed mods. A second pass writes the entries, which
 * tank-selection options can redirect, and stores each relative path under this mod's key with a
 * rising index. A delete reads those records back, removes the files newest first, restores .dvpl
 * backups, and drops the records. doInBackground waits until exit() sets a status, and
 * onPostExecute passes that status to whichever listener the constructor was given.
 */
package gcd.bint.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.tencent.mmkv.MMKV;

import gcd.bint.StaticVars;
import gcd.bint.model.AssetsModels;
import gcd.bint.model.InstallOption;
import gcd.bint.model.ModModel;
import gcd.bint.util.io.GZip;
import gcd.bint.util.io.IO;
import gcd.bint.util.io.TarGz;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModManager extends AsyncTask<Void, Void, ModManager.Status> {
    public static final boolean SHOW_LOG = false;
    private static final String BACKUP_SUFFIX = ".original";
    private final MMKV db = DB.mods();
    /**
     * Maps a recorded relative path, such as "3d/a.sc2", to its record. It is filled only with
     * non-directory records whose value is not JSON.
     */
    private final HashMap<String, FileData> mInstalledModsFiles = new HashMap<>();
    /**
     * Records of installed files that the archive would overwrite. The CONFLICT status hands this
     * list to the listener.
     */
    private final ArrayList<FileData> conflictedFiles = new ArrayList<>();
    /*
        Константы
     */
    private final long PROGRESS_TIMEOUT = 500;
    /*
        Ссылки
     */
    private final WeakReference<Context> context;
    private final Uri treeUri;
    /*
        Состояние
     */
    public boolean isRunning;
    /**
     * Set through conflictedFilesAllowed() before the task runs, so that a second attempt installs
     * over conflicts. finish() of the unpack pass resets it to false.
     */
    public boolean CONFLICTED_FILES_ALLOWED;
    private final ModModel mod;
    private File archive;
    private File root;
    private ArrayList<InstallOption> mSettingsAndOptions;
    /**
     * FILES_COUNT is the total expected for progress. FILE_NUMBER counts the records written
     * during an install, or the files removed during a delete. CURRENT_ENTRY_NUMBER counts the
     * non-directory entries written during an install, including each extra copy of a tank model.
     */
    private int FILES_COUNT, FILE_NUMBER, CURRENT_ENTRY_NUMBER;
    private ModManager.Status status;
    private Error error;
    private Throwable throwable;
    private long lastProgress;
    private File deletingFile;
    private File unzippedFile;
    private TarGz tarGz;
    private ModManager.InstallListener mInstallListener;
    private ModManager.DeleteListener mDeleteListener;

    /**
     * The delete constructor leaves archive and options null, so mInstallListener stays null and
     * every callback goes to the DeleteListener.
     */
    public ModManager(
            Context c, Uri treeUri, ModModel mod, File root, DeleteListener listener
    ) {
        this.context = new WeakReference<>(c);
        this.treeUri = treeUri;
        this.mod = mod;
        this.root = root;
        this.mDeleteListener = listener;
    }

    public ModManager(
            Context c, Uri treeUri, ModModel mod, File archive, File root,
            ArrayList<InstallOption> settingsAndOptions, InstallListener listener) {
        this.context = new WeakReference<>(c);
        this.treeUri = treeUri;
        this.mod = mod;
        this.archive = archive;
        this.root = root;
        this.mSettingsAndOptions = settingsAndOptions;
        this.mInstallListener = listener;
    }

    /**
     * An install stores gzipped JSON with "version" and "installed_at" under the mod's own key.
     * Check reads that JSON, and installed() tests only whether the key is present. Because
     * install() tells this record apart from file records by its leading "{", the format must stay
     * JSON.
     */
    public static void changeInstalledStateInDB(ModModel mod, boolean isInstalled) {
        if (mod == null) return;
        MMKV db = DB.mods();
        String key = DB.mod(mod.getId());
        try {
            if (isInstalled) {
                db.encode(
                        key, GZip.compress(new JSONObject()
                                .put("version", mod.getVersion())
                                .put("installed_at", System.currentTimeMillis())
                                .toString())
                );
            } else {
                db.remove(key);
            }

        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /**
     * Matches case-insensitively at the start of the path, so "BINT.json" and "bint/x" are skipped
     * by both the conflict scan and the unpack pass, while "3d/Tanks/BINT/x" is not.
     */
    private static boolean isSkipFile(String fileName) {
        return fileName.toLowerCase().startsWith("bint");
    }

    public void conflictedFilesAllowed() {
        this.CONFLICTED_FILES_ALLOWED = true;
    }

    @Override
    protected void onPreExecute() {
        if (mInstallListener != null) {
            mInstallListener.prepare();
        } else {
            mDeleteListener.prepare();
        }
    }

    @Override
    protected Status doInBackground(Void... voids) {
        isRunning = true;
        if (mInstallListener != null) {
            install();
        } else {
            delete();
        }

        // Ждём, пока распаковка или удаление не вызовет exit().
        while (isRunning) {
            Common.sleep(100);
        }
        return status;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (mInstallListener != null) {
            mInstallListener.progress(FILES_COUNT, CURRENT_ENTRY_NUMBER, unzippedFile);
        } else {
            mDeleteListener.progress(FILES_COUNT, FILE_NUMBER, deletingFile);
        }
    }

    @Override
    protected void onPostExecute(Status status) {
        // Picks the same listener that onPreExecute chose. The one constructor that was used sets
        // exactly one of the two.
        Listener listener = mInstallListener != null ? mInstallListener : mDeleteListener;
        switch (status) {
            case OK -> listener.finish();
            case CONFLICT -> listener.conflict(conflictedFiles);
            case ERROR -> listener.error(error, throwable);
        }
    }

    /*
        Установка
     */
    private void install() {
        if (archive == null || !archive.exists()) {
            exitWithError(Error.ERROR_FILE_AS_ZIP_ARCHIVE_FOR_INSTALLATION_NOT_EXISTS, null);
            return;
        }

        if (!Common.isGZipArchive(archive)) {
            exitWithError(Error.ERROR_FILE_AS_ZIP_ARCHIVE_FOR_INSTALLATION_IS_NOT_ZIP_ARCHIVE, null);
            return;
        }

        if (!root.exists()) {
            exitWithError(Error.ERROR_TARGET_UNPAKING_PATH_NOT_EXISTS, null);
            return;
        }

        if (!root.isDirectory()) {
            exitWithError(Error.ERROR_TARGET_UNPAKING_PATH_NOT_DIRECTORY, null);
            return;
        }

        // Ищем конфликтующие файлы.
        String[] keys = db.allKeys();
        if (keys != null) {
            for (String key : keys) {
                String data = GZip.decompress(db.decodeBytes(key));
                if (data != null && !data.startsWith("{")) {
                    FileData fd = new FileData(key, data);
                    if (!fd.it.isDirectory()) mInstalledModsFiles.put(data, fd);
                }
            }
        }

        tarGz = new TarGz(archive, new TarGz.AbstractListener() {
            @Override
            public void next(String filePath) {
                // A path also counts as a conflict when its name without ".dvpl" was recorded. For
                // example, the entry "a.sc2.dvpl" conflicts with a recorded "a.sc2".
                if (!isSkipFile(filePath)) {
                    if (mInstalledModsFiles.containsKey(filePath)) {
                        conflictedFiles.add(mInstalledModsFiles.get(filePath));
                    } else {
                        String tmp = filePath.replace(".dvpl", "");
                        if (mInstalledModsFiles.containsKey(tmp))
                            conflictedFiles.add(mInstalledModsFiles.get(tmp));
                    }
                }
            }

            @Override
            public void finish() {
                // When conflicts are allowed, the list gathered from the archive is discarded.
                // Only conflicts with the generated tank paths below can stop the install.
                if (conflictedFiles()) return;
                conflictedFiles.clear();

                /*
                    Проверяем конфликты для сгенерированных файлов.
                 */
                if (mSettingsAndOptions.size() > 0) {
                    for (InstallOption mSettingAndOption : mSettingsAndOptions) {
                        switch (mSettingAndOption.getEnumId()) {
                            case SELECT_TANKS -> {
                                for (AssetsModels.Tank tank : mSettingAndOption.getTanks()) {
                                    String targetFilePath = blitzModelPath(tank.getBlitzModelPath());
                                    if (mInstalledModsFiles.containsKey(targetFilePath)) {
                                        conflictedFiles.add(mInstalledModsFiles.get(targetFilePath));
                                    }
                                }
                                if (conflictedFiles()) return;
                            }
                        }
                    }
                }

                // Unpacking starts only after the name-only pass ends without a CONFLICT or an
                // error exit, so nothing is written when a conflict is reported.
                unpack();
            }

            private boolean conflictedFiles() {
                if (conflictedFiles.size() > 0 && !CONFLICTED_FILES_ALLOWED) {
                    exit(Status.CONFLICT);
                    return true;
                }
                return false;
            }

            @Override
            public void error(Throwable e) {
                exitWithError(Error.ERROR_UNKNOWN_ERROR, e);
            }
        });
        // The false argument gives the name-only pass, which reports entry paths to next(String).
        // The unpack pass passes true and receives streams.
        tarGz.unpack(false);
    }

    private String blitzModelPath(String blitzModelRowPath) {
        // Prefixes the tank's model path, so "a/b.sc2" becomes "3d/a/b.sc2". Both the conflict
        // check and the writer use this, so their paths agree.
        return String.format("3d/%s", blitzModelRowPath);
    }

    private void unpack() {
        tarGz = new TarGz(archive, new TarGz.AbstractListener() {
            @Override
            public void next(InputStream stream, ArchiveEntry entry) {
                // The total is computed once, on the first entry. A SELECT_TANKS option adds
                // getNumberFilesToAdd() - 1 to it. With a value of 3, a 10-file archive counts 12,
                // because one tank.sc2 entry becomes three written files.
                if (FILES_COUNT == 0) {
                    FILES_COUNT = tarGz.getFilesCount();

                    for (InstallOption mSettingAndOption : mSettingsAndOptions) {
                        switch (mSettingAndOption.getEnumId()) {
                            case SELECT_TANKS ->
                                    FILES_COUNT += mSettingAndOption.getNumberFilesToAdd() - 1;
                        }
                    }
                }
                if (!entry.isDirectory()) CURRENT_ENTRY_NUMBER++;

                try {
                    // Once any option is present, the option code alone decides where entries go.
                    // Only SELECT_TANKS writes anything.
                    if (!isSkipFile(entry.getName())) {
                        if (mSettingsAndOptions.size() > 0) {
                            writeWithSettingsAndOptions(stream, entry, mSettingsAndOptions);
                        } else {
                            createFile(stream, entry.isDirectory(), entry.getName());
                        }
                    }
                } catch (IOException e) {
                    // A path outside root or a failed write sets the ERROR status and cancels the
                    // remaining entries.
                    exitWithError(Error.ERROR_UNKNOWN_ERROR, e);
                    tarGz.cancel();
                }
            }

            @Override
            public void cancel() {
            }

            @Override
            public void finish() {
                // The mod is marked as installed only after every entry has been handled without
                // cancelling.
                CONFLICTED_FILES_ALLOWED = false;
                changeInstalledStateInDB(mod, true);
                exit(Status.OK);
            }

            @Override
            public void error(Throwable e) {
                exitWithError(Error.ERROR_UNKNOWN_ERROR, e);
            }
        });
        tarGz.unpack(true);
    }

    private void createFile(
            final InputStream stream, boolean isDirectory,
            String targetFilePath) throws IOException {
        // Entry names are joined to root as they are. The canonical-path check then rejects a name
        // such as "../x" before anything is opened.
        File target = filePath(targetFilePath);
        if (!isInsideRoot(target)) {
            throw new IOException("Entry is outside of target directory: " + targetFilePath);
        }
        write(stream, isDirectory, unzippedFile = target);
        writeFileInfo(targetFilePath);
        // Progress is published at most once every 500 ms. lastProgress starts at 0, so the first
        // file always publishes.
        if (System.currentTimeMillis() > lastProgress + PROGRESS_TIMEOUT) {
            publishProgress();
            lastProgress = System.currentTimeMillis();
        }
    }

    private void writeWithSettingsAndOptions(
            InputStream stream, ArchiveEntry zipEntry,
            ArrayList<InstallOption> settingsAndOptions
    ) throws IOException {
        for (InstallOption settingAndOption : settingsAndOptions) {
            switch (settingAndOption.getEnumId()) {
                case SELECT_TANKS -> {
                    // The stream can be read only once, so tank.sc2 is buffered and then written
                    // once for each selected tank. Each copy after the first advances
                    // CURRENT_ENTRY_NUMBER to match the FILES_COUNT adjustment. If no tank is
                    // selected, the file is not written.
                    if (zipEntry.getName().equalsIgnoreCase("tank.sc2")) {
                        String modelPath1 = null;
                        byte[] sc2File = null;
                        for (AssetsModels.Tank tank : settingAndOption.getTanks()) {
                            String newTankModelPath = blitzModelPath(tank.getBlitzModelPath());
                            if (modelPath1 == null) {
                                sc2File = IOUtils.toByteArray(stream);
                                createFile(new ByteArrayInputStream(sc2File), false, newTankModelPath);
                                modelPath1 = newTankModelPath;
                            } else {
                                CURRENT_ENTRY_NUMBER++;
                                createFile(new ByteArrayInputStream(sc2File), false, newTankModelPath);
                            }
                        }
                    } else {
                        // Every other entry is placed under 3d/Tanks/BINT. The directory is
                        // created and recorded first if it is missing, so a delete removes it
                        // after its contents.
                        if (!filePath("3d/Tanks/BINT").exists()) {
                            createFile(stream, true, "3d/Tanks/BINT");
                        }
                        createFile(stream, zipEntry.isDirectory(), String.format("3d/Tanks/BINT/%s", zipEntry.getName()));
                    }
                }
            }
        }
    }

    /**
     * Returns null for directories, for open failures, and when root is under neither storage
     * path; nothing is written then, and write() fails for a file. Before a file is written, an
     * existing .dvpl version is renamed to a backup that delete() restores: target "a.sc2" moves
     * "a.sc2.dvpl" to "a.sc2.dvpl.original", then plain "a.sc2" is written.
     */
    private OutputStream openOutputStream(boolean dir, File target) {
        File dvpl = IO.getFileExtension(target).equalsIgnoreCase("dvpl")
                ? target : new File(target.getAbsolutePath() + ".dvpl");
        File dvplBackup = new File(dvpl.getAbsolutePath() + BACKUP_SUFFIX);
        OutputStream outputStream = null;

        // Under internal storage, files are written through java.io. Under external storage, they
        // are written through IO.Document, built from the context and the tree URI.
        if (root.getAbsolutePath().startsWith(IO.PATH_INTERNAL_STORAGE)) {
            if (dir) {
                if (!target.exists()) target.mkdirs();
            } else {
                // The backup must be made before the plain file is written. Otherwise, a .dvpl and
                // a plain copy of the same asset would both be present.
                if (dvpl.exists()) dvpl.renameTo(dvplBackup);
                target.getParentFile().mkdirs();
                try {
                    if (!target.exists() && target.createNewFile()) {
                        Timber.i("File not found -> createNewFile: %s", target.getAbsolutePath());
                    }
                    outputStream = new FileOutputStream(target, false);
                } catch (IOException e) {
                    Timber.w(e, "Failed open OutputStream");
                    return null;
                }
            }
        } else if (StaticVars.SDK_IS_LOLLIOP_AND_HIGHER && IO.PATH_EXTERNAL_STORAGE != null &&
                root.getAbsolutePath().startsWith(IO.PATH_EXTERNAL_STORAGE)) {
            IO.Document document = new IO.Document(context.get(), treeUri);
            if (dir) {
                document.createDirectory(target);
            } else {
                if (dvpl.exists()) document.rename(dvpl, dvplBackup.getName());
                outputStream = document.openOutputStream(target);
            }
        }

        return outputStream;
    }

    private void write(InputStream inputStream, boolean dir, File target) throws IOException {
        // try-with-resources skips close() when the stream is null. A file that cannot be opened or
        // copied fails the install through createFile.
        try (OutputStream out = openOutputStream(dir, target)) {
            if (out != null) IO.copy(inputStream, out, 8024);
            else if (!dir) throw new IOException("Failed open OutputStream: " + target);
        } catch (IOException e) {
            Timber.w(e, "Failed copy InputStream to OutputStream!");
            throw e;
        }
    }

    private void writeFileInfo(String key) {
        // The first record of an install gets index 1, and later records count up from there.
        // delete() relies on this order to remove children before their directories. The stored
        // value is the relative path, which filePath() later joins to root.
        db.encode(DB.mod(mod.getId()) + ":" + (++FILE_NUMBER), GZip.compress(key));
    }

    /*
        Удаление
     */
    public void delete() {
        String[] keys = db.allKeys();
        if (keys == null) {
            exitWithError(Error.ERROR_UNKNOWN_ERROR, new Exception("db.allKeys() == null"));
            return;
        }

        ArrayList<FileData> filesToDelete = new ArrayList<>();
        for (String key : keys) {
            // Only keys with a ":" after the mod's key are file records. The mod's version record
            // itself is removed at the end.
            if (key.startsWith(DB.mod(mod.getId()) + ":")) {
                FileData fd = new FileData(key);
                // Directories are checked on disk at this point, so FILES_COUNT and FILE_NUMBER
                // count the same set of files.
                if (!fd.it.isDirectory()) FILES_COUNT++;
                filesToDelete.add(fd);
            }
        }

        // Sorts by descending index, so the newest records go first. For example, index 2
        // "3d/Tanks/BINT/a.sc2" is deleted before index 1 "3d/Tanks/BINT", and the directory is
        // empty by the time its turn comes.
        Collections.sort(filesToDelete, (f1, f2) -> {
            if (f1.index == f2.index) return 0;
            return f1.index > f2.index ? -1 : 1;
        });

        long lastProgress = 0;
        for (FileData file : filesToDelete) {
            delete(deletingFile = file.it);
            // The record is removed even when the file was already missing, so a delete always
            // clears this mod's records.
            db.remove(file.key);

            if (!file.it.isDirectory()) FILE_NUMBER++;
            if (System.currentTimeMillis() > PROGRESS_TIMEOUT + lastProgress) {
                publishProgress();
                lastProgress = System.currentTimeMillis();
            }
        }

        db.remove(DB.mod(mod.getId()));
        changeInstalledStateInDB(mod, false);
        exit(Status.OK);
    }

    private void delete(File target) {
        boolean isDVPL = IO.getFileExtension(target).equalsIgnoreCase("dvpl");
        // Only a file or an empty directory is removed. Existing backups are still restored: for
        // target "a.sc2", "a.sc2.dvpl.original" becomes "a.sc2.dvpl" again.
        boolean isFileCanBeDeleted = target.exists() && (target.isFile() || IO.isEmptyDirectory(target));
        File dvpl = isDVPL ? target : new File(target.getAbsolutePath() + ".dvpl");
        File dvplBackup = new File(dvpl.getAbsolutePath() + BACKUP_SUFFIX);
        if (root.getAbsolutePath().startsWith(IO.PATH_INTERNAL_STORAGE)) {
            if (isFileCanBeDeleted) target.delete();
            if (!target.isDirectory() && dvplBackup.exists()) {
                dvplBackup.renameTo(dvpl);
            }
            // Removes the parent directory once IO.isParentFileCanBeDeleted allows it, which can
            // clear folders that the install created.
            if (IO.isParentFileCanBeDeleted(target) && target.getParentFile() != null) {
                target.getParentFile().delete();

            }
        } else if (StaticVars.SDK_IS_LOLLIOP_AND_HIGHER && IO.PATH_EXTERNAL_STORAGE != null &&
                root.getAbsolutePath().startsWith(IO.PATH_EXTERNAL_STORAGE)) {
            IO.Document document = new IO.Document(context.get(), treeUri);
            if (isFileCanBeDeleted) document.delete(target, false, null);
            if (dvplBackup.exists()) document.rename(dvplBackup, dvpl.getName());
            if (IO.isParentFileCanBeDeleted(target)) document.delete(target.getParentFile(), false, null);
        }
    }

    private File filePath(String target) {
        return new File(root.getAbsolutePath() + "/" + target);
    }

    private boolean isInsideRoot(File target) throws IOException {
        // Canonical paths resolve ".." and links on both sides. The separator suffix stops root
        // "/a/b" from matching "/a/bc".
        String base = root.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    private void exitWithError(Error error, Throwable throwable) {
        this.error = error;
        this.throwable = throwable;
        exit(Status.ERROR);
    }

    /**
     * This is the only place that clears isRunning. The status must be set here, because
     * doInBackground returns the value stored at this point.
     */
    private void exit(Status status) {
        this.isRunning = false;
        this.status = status;
    }

    public interface Listener {
        void prepare();

        void progress(int filesCount, int fileNumber, File target);

        void finish();

        void conflict(ArrayList<FileData> conflictedFiles);

        void error(Error error, Throwable throwable);
    }

    public enum Error {
        ERROR_UNKNOWN_ERROR,
        ERROR_FILE_AS_ZIP_ARCHIVE_FOR_INSTALLATION_NOT_EXISTS,
        ERROR_FILE_AS_ZIP_ARCHIVE_FOR_DEINSTALLATION_NOT_EXISTS,
        ERROR_FILE_AS_ZIP_ARCHIVE_FOR_INSTALLATION_IS_NOT_ZIP_ARCHIVE,
        ERROR_TARGET_UNPAKING_PATH_NOT_EXISTS,
        ERROR_TARGET_UNPAKING_PATH_NOT_DIRECTORY
    }

    public enum Status {
        OK, CONFLICT, ERROR
    }

    public static final class Check {
        private final ModModel mod;
        public String installedVersion;
        public boolean requiredUpgrade;

        public Check(ModModel mod) {
            this.mod = mod;
            try {
                // Reads the JSON written by changeInstalledStateInDB. When there is no record,
                // installedVersion stays null and requiredUpgrade stays false.
                String decompress = GZip.decompress(DB.mods().decodeBytes(DB.mod(mod.getId())));
                if (decompress == null) return;
                JSONObject data = new JSONObject(decompress);
                this.installedVersion = data.getString("version");
                // True when the available version is newer than the installed one.
                this.requiredUpgrade = Common.compareVersions(mod.getVersion(), installedVersion, 3) == 1;
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        public boolean installed() {
            return DB.mods().containsKey(DB.mod(mod.getId()));
        }

        public interface IsInstalledListener {
            void next(File file);
        }
    }

    /**
     * No-op defaults let a subclass override only the callbacks it needs.
     */
    private static class AbstractListener implements Listener {

        @Override
        public void prepare() {
        }

        @Override
        public void progress(int filesCount, int fileNumber, File target) {
        }

        @Override
        public void finish() {
        }

        @Override
        public void conflict(ArrayList<FileData> conflictedFiles) {
        }

        @Override
        public void error(Error error, Throwable throwable) {
        }
    }

    public abstract static class InstallListener extends AbstractListener {}

    public abstract static class DeleteListener extends AbstractListener {}

    /**
     * Inner class, because filePath() needs this task's root and the one-argument constructor
     * reads this task's db.
     */
    public final class FileData {
        public final String key;
        public final long mod_id;
        public final int index;
        public final File it;

        /**
         * Reads the stored relative path for the key from the database.
         */
        private FileData(String key) {
            this(key, GZip.decompress(db.decodeBytes(key)));
        }

        /**
         * The key is split on ":". The second field must parse as a long and the third as an int,
         * or the constructor throws.
         */
        private FileData(String key, String target) {
            this.key = key;
            this.mod_id = Long.parseLong(key.split(":")[1]);
            this.index = Integer.parseInt(key.split(":")[2]);
            this.it = filePath(target);
        }
    }
}
