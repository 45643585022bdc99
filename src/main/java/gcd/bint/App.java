/*
 * Runs once per process before any screen. It publishes itself through getInstance, caches system
 * services and its own package info in public fields, then sets up logging, the crash handler,
 * MMKV, IO, the StaticVars values and sound in a fixed order. getInstance returns null until
 * onCreate has run. Besides setup it looks up other installed packages and converts .dvpl data
 * both ways: toDVPL appends a 20-byte footer after an optional LZ4 block, and fromDVPL checks that
 * footer and its CRC32 before it returns the plain bytes.
 */
package gcd.bint;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.storage.StorageManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;

import com.tencent.mmkv.MMKV;

import gcd.bint.util.DB;
import gcd.bint.util.PackageContext;
import gcd.bint.util.Sound;
import gcd.bint.util.crash.TopExceptionHandler;
import gcd.bint.util.io.IO;
import gcd.bint.util.log.ReleaseTree;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import timber.log.Timber;

public class App extends Application {

    /**
     * Assigned right after super.onCreate, so everything started from onCreate onward can already
     * use getInstance.
     */
    private static App instance;

    public WindowManager WINDOW_MANAGER;
    public AppOpsManager APP_OPS_MANAGER;
    public StorageManager STORAGE_MANAGER;
    public UsageStatsManager USAGE_STATS_MANAGER;
    public InputMethodManager INPUT_METHOD_MANAGER;
    public ClipboardManager CLIPBOARD_MANAGER;
    public AudioManager AUDIO_MANAGER;
    public ActivityManager ACTIVITY_MANAGER;

    /**
     * This app's own package info.
     */
    public PackageInfo INFO;

    public static App getInstance() {
        return instance;
    }

    /**
     * The system services are taken first: Keyboard, OverlayTools and Overlay read them in static
     * initialisers, and Sound.init reads AUDIO_MANAGER.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        WINDOW_MANAGER = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        APP_OPS_MANAGER = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        STORAGE_MANAGER = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        USAGE_STATS_MANAGER = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        INPUT_METHOD_MANAGER = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        CLIPBOARD_MANAGER = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        AUDIO_MANAGER = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ACTIVITY_MANAGER = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Own package info; it is null only if the lookup throws NameNotFoundException, and
        // Common.deviceInfo allows for that.
        INFO = getPackageInfo(getPackageName());

        // Debuggable builds log everything to logcat, release builds through ReleaseTree. One tree
        // per process, also when the application object is created again.
        if (Timber.treeCount() == 0) Timber.plant((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? new Timber.DebugTree() : new ReleaseTree());
        new TopExceptionHandler(this);

        // MMKV.initialize must run before any MMKV instance is opened, so it comes ahead of the
        // remaining setup.
        MMKV.initialize(this);
        // IO.init runs before IO.PATH_INTERNAL_STORAGE is read a few lines down.
        IO.init();

        // First entry of the configuration's locale list; Common uses it for dates, mod section
        // names and map names.
        StaticVars.LOCALE = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
        StaticVars.PATH_BINT = String.valueOf(getExternalFilesDir(null));
        // Built from the internal storage root rather than from this app's files, so the path
        // points into the game's own data folder.
        StaticVars.PATH_TO_WOTB_FILES_PACKS = new File(IO.PATH_INTERNAL_STORAGE, "Android/data/net.wargaming.wot.blitz/files/packs").getAbsolutePath();
        // The saved rating choice, or 1 when nothing has been saved yet.
        StaticVars.SELECTED_RATING = DB.main().getInt(DB.SELECTED_RATING, 1);

        Sound.getInstance().init(this);
    }

    /**
     * null when the package is not installed.
     */
    @Nullable
    public PackageInfo getPackageInfo(String packageName) {
        try {
            // Flags 0 ask for the basic package record only, with no activities, permissions or
            // signatures.
            return getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Context of another installed package (its assets), or null when it cannot be created.
     */
    @Nullable
    public Context getPackageContext(String packageName) {
        try {
            // CONTEXT_IGNORE_SECURITY allows the context to be created for any installed package.
            // Any failure, whether a missing package or a security error, is logged and gives
            // null.
            return new PackageContext(createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY));
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * The last four bytes of every .dvpl file; fromDVPL compares them byte by byte.
     */
    private static final byte[] DVPL_MAGIC = "DVPL".getBytes(StandardCharsets.US_ASCII);
    /**
     * Four little-endian int fields of 4 bytes each plus the 4-byte magic: 4 * 4 + 4 = 20.
     */
    private static final int DVPL_FOOTER_SIZE = 20;

    /**
     * Whole .dvpl file from plain data: the block compressed by compressionType (0 none, 1 LZ4, 2
     * LZ4-HC), then the footer of little-endian uint32 original size, block size, CRC32 of the block,
     * compression type, and "DVPL". null for an unknown type.
     */
    @Nullable
    public byte[] toDVPL(byte[] data, int compressionType) {
        byte[] block;
        switch (compressionType) {
            case 0:
                block = data;
                break;
            case 1:
            case 2:
                // fastestInstance picks the quickest LZ4 implementation that loads on this device;
                // all of them share one block format.
                LZ4Factory factory = LZ4Factory.fastestInstance();
                // Type 2 uses the high-compression encoder, which is slower but gives smaller
                // output; fromDVPL decodes both types with the same decompressor.
                LZ4Compressor compressor = compressionType == 2 ? factory.highCompressor() : factory.fastCompressor();
                // The returned array has exactly the compressed length, which can be larger than
                // data.length when the input does not compress.
                block = compressor.compress(data);
                break;
            default:
                Timber.e("Unknown DVPL compression type: %d", compressionType);
                return null;
        }
        // The CRC32 covers the stored block, not the plain data, so fromDVPL can check it before
        // decompressing.
        CRC32 crc32 = new CRC32();
        crc32.update(block);
        // Sized for the block plus the footer. Example: 100 bytes with type 0 give 120 bytes, with
        // the block at 0..99 and the footer from 100 holding 100, 100, the CRC, 0, then DVPL. The
        // int cast keeps the low 32 bits of the CRC.
        return ByteBuffer.allocate(block.length + DVPL_FOOTER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put(block)
                .putInt(data.length)
                .putInt(block.length)
                .putInt((int) crc32.getValue())
                .putInt(compressionType)
                .put(DVPL_MAGIC)
                .array();
    }

    /**
     * Plain data of a whole .dvpl file, or null when the footer, sizes or CRC32 do not match or the
     * block cannot be decompressed.
     */
    @Nullable
    public byte[] fromDVPL(byte[] dvplData) {
        // Any exception, such as an LZ4 error on a damaged block, is logged and turned into null.
        try {
            // Too short to hold a footer, so it is rejected without logging.
            if (dvplData.length < DVPL_FOOTER_SIZE) return null;
            // The wrapped buffer starts at the footer, so the four getInt calls read its fields in
            // order.
            ByteBuffer footer = ByteBuffer.wrap(dvplData, dvplData.length - DVPL_FOOTER_SIZE, DVPL_FOOTER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            int originalSize = footer.getInt();
            int blockSize = footer.getInt();
            int crc = footer.getInt();
            int type = footer.getInt();
            // Three checks: the magic ends the file, the block fills every byte before the footer,
            // and the original size is not negative, since a negative size would make the result
            // array below throw.
            if (!Arrays.equals(Arrays.copyOfRange(dvplData, dvplData.length - 4, dvplData.length), DVPL_MAGIC)
                    || blockSize != dvplData.length - DVPL_FOOTER_SIZE || originalSize < 0) {
                Timber.e("Not a DVPL file");
                return null;
            }
            // The CRC is computed over the block only and cast to int the same way toDVPL writes
            // it, so a matching file compares equal.
            CRC32 crc32 = new CRC32();
            crc32.update(dvplData, 0, blockSize);
            if ((int) crc32.getValue() != crc) {
                Timber.e("DVPL CRC32 mismatch");
                return null;
            }
            switch (type) {
                case 0:
                    // An uncompressed block must be exactly the original size, and the copy leaves
                    // the footer behind. For the 120-byte example above this returns bytes 0..99.
                    return originalSize == blockSize ? Arrays.copyOf(dvplData, blockSize) : null;
                case 1:
                case 2:
                    // The safe decompressor bounds-checks its input. The count it returns must
                    // equal originalSize, otherwise the data counts as damaged.
                    byte[] result = new byte[originalSize];
                    int read = LZ4Factory.fastestInstance().safeDecompressor().decompress(dvplData, 0, blockSize, result, 0);
                    return read == originalSize ? result : null;
                default:
                    Timber.e("Unknown DVPL compression type: %d", type);
                    return null;
            }
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }
}
