/*
 * Robolectric tests of the overlay screen for the modded game. Each test starts the screen with a
 * store version set through Host.test and waits until that version is shown. The tests cover
 * downloading and installing the game archive, comparing an installed game with the store version,
 * and renaming the game's cache folder and back. They also cover retrying the mod data after an
 * offline request, and starting and stopping the overlay service. Games are installed into
 * Robolectric's package manager from a zip whose single entry tells a modded game from a plain
 * one. Private fields are read by reflection where the screen or service exposes no state.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import gcd.bint.activity.BlitzOverlayActivity;
import gcd.bint.activity.ModActivity;
import gcd.bint.activity.ScanTestActivity;
import gcd.bint.service.BINTService;
import gcd.bint.service.IBINTServiceCallback;
import gcd.bint.view.RateAppView;
import gcd.bint.util.io.IO;

/** O6 BlitzOverlayActivity, the older overlay screen with the modded game, started directly. */
@RunWith(RobolectricTestRunner.class)
public class BlitzOverlayTest {

    @Rule
    public final Host host = new Host();

    /**
     * The package id the screen looks up; installing a package under it makes the game count as
     * installed.
     */
    private static final String GAME = "net.wargaming.wot.blitz";

    /**
     * Installs the game at that version; the modded game's package holds the overlay font asset. A test
     * reads the game's assets of its first install only.
     */
    private static void game(String version, boolean modded) throws IOException {
        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // One empty entry is enough, because only whether the font entry exists tells a modded
            // game from a plain one.
            zip.putNextEntry(new ZipEntry(modded ? "assets/Data/Fonts/BINT.ttf" : "assets/Data/readme.txt"));
            zip.closeEntry();
        }
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        // Both source dirs point at the zip, so asset lookups through either path find the entry.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The screen, once the store page's version of the game is shown. */
    private BlitzOverlayActivity open() throws IOException {
        // The store version is set before the screen starts, so its first request gets 7.0.0.
        Host.test("store-version", "id", GAME, "version", "7.0.0");
        BlitzOverlayActivity overlay = host.start(BlitzOverlayActivity.class, new Intent());
        // Waiting for the shown version means every test starts from a screen whose store request
        // has finished.
        assertTrue(host.until(() -> Host.text(overlay, R.id.required_mod_apk_version).equals("7.0.0"), 10000));
        return overlay;
    }

    /**
     * Reads a private field declared on the object's own class; an inherited field is not found,
     * and the lookup then throws IllegalStateException.
     */
    private static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void storeVersionDownloadInstallAndScanTest() throws Exception {
        BlitzOverlayActivity overlay = open();
        // No game is installed, so the installed version reads "---".
        assertEquals("---", Host.text(overlay, R.id.installed_mod_apk_version));

        overlay.findViewById(R.id.download_mod_apk).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.download_progressbar).getVisibility());
        // The cancel button's label turns to the delete label once the file is complete, which
        // marks the end of the download.
        assertTrue(host.until(() -> Host.text(overlay, R.id.cancel_download_mod_apk).equals(overlay.getString(R.string.delete)), 10000));
        // The archive is saved as the version name plus ".apk" in the first Downloads external
        // files dir.
        File apk = new File(overlay.getExternalFilesDirs("Downloads")[0], "7.0.0.apk");
        // All 65536 bytes are written, and the progress bar ends at 100.
        assertEquals(64 * 1024, apk.length());
        assertEquals(100, ((ProgressBar) overlay.findViewById(R.id.download_progressbar)).getProgress());
        String info = Host.text(overlay, R.id.download_progressbar_info);
        // kB downloaded of the total, and a speed in kB/s of at most the whole file in a millisecond
        assertTrue(info, info.endsWith("65 / 65") && Long.parseLong(info.replaceAll(".* (\\d+) kb/sec.*", "$1")) <= 64 * 1024);

        overlay.findViewById(R.id.install_mod_apk).performClick();
        host.step();
        // The last intent started is the installer request.
        Intent install = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file goes out as a content Uri from the app's FileProvider authority, readable by
        // the installer through the grant flag checked next.
        assertEquals(FileProvider.getUriForFile(overlay, "gcd.bint", apk), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        overlay.findViewById(R.id.scan_test).performClick();
        host.step();
        assertTrue(host.top() instanceof ScanTestActivity);
        // The "Scan test" text shows that the started screen has drawn its content.
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains("Scan test"));
    }

    @Test
    public void openModFetchesTheSectionsAgainAfterAFailedRequest() throws Exception {
        host.dashboard("ru-developer-session"); // the screen's mod loads for a signed-in user
        BlitzOverlayActivity overlay = open();
        View openMod = overlay.findViewById(R.id.open_mod);
        // Waits for the private mod data, so that the clicks below act on a loaded mod.
        assertTrue(host.until(() -> field(overlay, "mModData") != null, 10000));
        // While the test server is offline the section request fails; the wait ends once the
        // loading text is gone.
        StandInServer.offline(() -> {
            openMod.performClick();
            assertTrue(host.until(() -> !host.shows(overlay.getString(R.string.loading_default)), 10000));
        });
        // The failed request opens nothing.
        assertFalse(host.top() instanceof ModActivity);
        // A second click, now online, must request the sections again and open the mod screen with
        // them.
        openMod.performClick();
        assertTrue(host.until(() -> host.top() instanceof ModActivity, 10000));
        // The sections reach the mod screen as a serializable HashMap extra, which must not be
        // empty.
        assertFalse(((HashMap<?, ?>) host.top().getIntent().getSerializableExtra("sections")).isEmpty());
    }

    @Test
    public void moddedGameComparedWithTheStoreVersion() throws Exception {
        // Installed 6.9.0 is older than the store's 7.0.0, so the download button stays fully
        // opaque.
        game("6.9.0", true);
        BlitzOverlayActivity older = open();
        assertTrue(host.until(() -> Host.text(older, R.id.installed_mod_apk_version).equals("6.9.0"), 10000));
        assertEquals(1f, older.findViewById(R.id.download_mod_apk).getAlpha(), 0);

        // The same version as the store, so the download button is dimmed to half alpha.
        game("7.0.0", true);
        BlitzOverlayActivity current = open();
        assertTrue(host.until(() -> current.findViewById(R.id.not_installed_mod_apk).getVisibility() == View.GONE, 10000));
        assertEquals("7.0.0", Host.text(current, R.id.installed_mod_apk_version));
        assertEquals(.5f, current.findViewById(R.id.download_mod_apk).getAlpha(), 0);
        assertTrue(current.findViewById(R.id.rename_cache_dir).hasOnClickListeners());
    }

    @Test
    public void gameNotModdedAndItsCacheFolderRenamedAndBack() throws Exception {
        game("7.0.0", false);
        // Granted before the screen starts, so the screen can touch the cache folder on shared
        // storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The cache folder lies under the primary storage root as Android/data plus the package
        // id, and its backup is the same path with "-BACKUP" appended.
        File cache = new File(IO.PATH_INTERNAL_STORAGE, "Android/data/" + GAME), backup = new File(cache.getPath() + "-BACKUP");
        // mkdirs makes mods.txt a directory, which is enough for the exists() checks after the
        // moves.
        assertTrue(new File(cache, "files/packs/mods.txt").mkdirs());
        BlitzOverlayActivity overlay = open();
        // The rename button gets its handler only once the screen has checked the game.
        assertTrue(host.until(() -> overlay.findViewById(R.id.rename_cache_dir).hasOnClickListeners(), 10000));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.not_installed_mod_apk).getVisibility());
        assertEquals("---", Host.text(overlay, R.id.installed_mod_apk_version));

        overlay.findViewById(R.id.rename_cache_dir).performClick();
        // Two steps let the queued rename and the label update both finish.
        host.step();
        host.step();
        // The whole folder moved to the backup name, contents included.
        assertTrue(new File(backup, "files/packs/mods.txt").exists());
        assertFalse(cache.exists());
        assertEquals(overlay.getString(R.string.blitz_overlay_activity_rename_cache_dir_back), Host.text(overlay, R.id.rename_cache_dir));

        // the game made a new cache meanwhile: it goes, the backup takes its place
        assertTrue(new File(cache, "files/new.txt").mkdirs());
        // Renaming back removes the cache the game made meanwhile and moves the backup to the
        // cache name.
        overlay.findViewById(R.id.rename_cache_dir).performClick();
        host.step();
        host.step();
        assertTrue(new File(cache, "files/packs/mods.txt").exists());
        assertFalse(new File(cache, "files/new.txt").exists());
        assertFalse(backup.exists());
        assertEquals(overlay.getString(R.string.blitz_overlay_activity_rename_cache_dir), Host.text(overlay, R.id.rename_cache_dir));
    }

    @Test
    public void serviceToggleStartsTheOverlayServiceWhichAsksForTheRating() throws Exception {
        // Overlay permission is granted so that the toggle goes straight to starting the service.
        ShadowSettings.setCanDrawOverlays(true);
        BlitzOverlayActivity overlay = open();
        // Remembered so that the wait below spots the first intent started after the toggle.
        int started = host.started.size();
        ((CompoundButton) overlay.findViewById(R.id.service_toggle)).setChecked(true);
        // the screen capture consent, asked once the tanks and maps data are in
        assertTrue(host.until(() -> host.started.size() > started, 10000));
        // Answering the consent with RESULT_OK lets the screen start the service.
        shadowOf(overlay).receiveResult(host.started.get(started), Activity.RESULT_OK, new Intent());
        BINTService service = host.service(BINTService.class);
        // Both fields are private; once both are set, the service is running and holds the
        // screen's callback.
        assertTrue(host.until(() -> field(service, "isRunning") == Boolean.TRUE && field(service, "mIBINTServiceCallback") != null, 10000));
        // the list size shown is the one the service applies when none is saved
        assertEquals("100", ((TextView) overlay.findViewById(R.id.player_list_size_progress_value)).getText().toString());
        // the service's callback after stats came in
        ((IBINTServiceCallback) field(service, "mIBINTServiceCallback")).rateApp();
        // step lets the work the callback posted add the rating view.
        host.step();
        ViewGroup content = overlay.findViewById(android.R.id.content);
        // The rating view is added as the last child of the content frame, so it lies on top of
        // the screen.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof RateAppView);

        ((CompoundButton) overlay.findViewById(R.id.service_toggle)).setChecked(false);
        host.step();
        // Unchecking the toggle stops the service, seen as the next stopped service recorded by
        // the shadow application.
        assertEquals(BINTService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
