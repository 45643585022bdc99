/*
 * Exercises the mod page's download gate, download, install, uninstall and upgrade on Robolectric,
 * against the test server and a game folder that Host creates. Tests drive the page through ready,
 * page, act and press. Together these click the action button, confirm the newest dialog, grant
 * storage when a permission screen appears and poll until the button shows the expected next
 * label. Results are checked by comparing the game folder's sorted path list with the one captured
 * before the test, and by reading the mods database. Server state changed through Host.test
 * (premium, download rate, mod version) is put back in finally blocks or in endPremium.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gcd.bint.activity.GetExternalFilesDirActivity;
import gcd.bint.activity.ModActivity;
import gcd.bint.activity.PermissionActivity;
import gcd.bint.activity.TanksActivity;
import gcd.bint.model.ModModel;
import gcd.bint.util.DB;
import gcd.bint.util.ModManager;
import gcd.bint.util.io.GZip;
import gcd.bint.view.Dialog;
import gcd.bint.widget.AppButton;

/** M4 download gate and download, M5 install, M6 uninstall and upgrade, from the mod page, into the game stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModInstallTest {

    @Rule
    public final Host host = new Host();

    /**
     * JUnit builds a new instance for each test, so installGame runs once per test; original is
     * that folder's sorted path list before any mod touches it, the baseline every tree comparison
     * starts from.
     */
    private final File packs = host.installGame();
    private final String original = tree(packs);
    /**
     * Set by the first ready call; non-null means premium was granted and must be revoked after
     * the test.
     */
    private String session;

    @After
    public void endPremium() throws IOException {
        // Sets premium back to 0 so later tests start without it; skipped when the test never
        // called ready.
        if (session != null) Host.test("premium", "session", session, "premium", "0");
    }

    /** Signed in as a premium user (no waiting time), on the page of the mod with its action button shown. */
    private ModActivity ready(long id) throws Exception {
        // Sign-in, premium and the dashboard happen only once per test, so a second ready for
        // another mod reuses the same session.
        if (session == null) {
            session = Host.signIn("eu&nickname=Tester_EU");
            // Premium runs until now plus 86 400 000 ms, one day, which takes away the waiting
            // time before a download.
            Host.test("premium", "session", session, "premium", String.valueOf(System.currentTimeMillis() + 86400000L));
            host.dashboard(session);
        }
        ModActivity page = page(id);
        // Waiting for the action layout keeps act from clicking a button that is not yet shown.
        assertTrue(host.until(() -> page.findViewById(R.id.action_layout).isShown(), 10000));
        return page;
    }

    /** The mod page as the mods log opens it. */
    private ModActivity page(long id) throws Exception {
        // Maps each section id to its JSON text, the shape the page reads from the sections extra.
        HashMap<Integer, String> sections = new HashMap<>();
        JSONArray array = new JSONArray(Host.call("/api/v3/mods/sections?game=wotb", null).body().string());
        for (int i = 0; i < array.length(); i++) sections.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).toString());
        return host.start(ModActivity.class, new Intent().putExtra("mod_id", id).putExtra("sections", sections));
    }

    /** Presses the action button, says yes, grants storage if asked, and waits for the button to read next. */
    private void act(ModActivity page, int next) {
        act(page);
        AppButton action = page.findViewById(R.id.action_button);
        // Polls until the label equals the given string; for example, after Download finishes
        // fetching the archive the button reads Install.
        assertTrue(host.until(() -> action.getText().toString().equals(page.getString(next)), 10000));
    }

    /** Presses the action button, says yes and grants storage if asked. */
    private void act(ModActivity page) {
        page.findViewById(R.id.action_button).performClick();
        // Lets the confirmation dialog attach before press looks for it.
        host.step();
        press(page, R.id.positive);
        // A permission screen appears only while storage is not yet granted, so on later actions
        // this may be null or already finishing and the branch is skipped.
        PermissionActivity permission = host.last(PermissionActivity.class);
        if (permission != null && !permission.isFinishing()) {
            press(permission, R.id.positive);
            host.grantRequestedPermissions(permission);
        }
    }

    /** Presses a button of the newest dialog on the activity's screen. */
    private void press(Activity activity, int button) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Walks children from last to first because the newest dialog is added last, while older
        // dialogs may still be attached during their exit animation.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof Dialog) {
                content.getChildAt(i).findViewById(button).performClick();
                host.step();
                return;
            }
        }
        // Fails the test when no dialog is shown, instead of silently clicking nothing.
        throw new AssertionError("no dialog");
    }

    /** Lets the countdown run out. */
    private void pass(Duration duration) {
        // Advances the main looper's clock by the duration, running the countdown's posted ticks
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        host.step();
    }

    private static boolean shows(Activity activity, String text) {
        return Host.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** The paths under root, one a line. */
    private static String tree(File root) {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            // Paths are relative to root and sorted, so the same tree always gives the same string
            // whatever the walk order; root itself becomes an empty first entry.
            return paths.map(p -> root.toPath().relativize(p).toString()).sorted().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadRequestCountsDownThenTheArchiveDownloadsAndDeletes() throws Exception {
        // This user gets no premium, so the download request countdown applies.
        host.dashboard(Host.signIn("na&nickname=WG_NA"));
        ModActivity page = page(6);
        AppButton request = page.findViewById(R.id.download_request);
        request.performClick();
        // The label may read 10 or 9 seconds, depending on whether a tick has already passed when
        // the poll looks.
        assertTrue(host.until(() -> request.getText().toString().matches("Wait 00:00:(09|10)"), 10000));
        assertFalse(page.findViewById(R.id.action_layout).isShown());
        pass(Duration.ofSeconds(10));
        AppButton action = page.findViewById(R.id.action_button);
        assertTrue(page.findViewById(R.id.action_layout).isShown());
        assertEquals(page.getString(R.string.download), action.getText().toString());

        // Caps the server at 1500 bytes a second so the shown speed has a known bound; the finally
        // block sets 0, under which data comes at once.
        Host.test("download-rate", "rate", "1500");
        try {
            act(page, R.string.install);
        } finally {
            Host.test("download-rate", "rate", "0");
        }
        // The downloaded archive is stored under the mod id in the first Mods external files
        // folder.
        File archive = new File(page.getExternalFilesDirs("Mods")[0], "6");
        try (Response served = Host.call("/api/v3/mods/download/6", null)) {
            // The saved file must be exactly as long as what the server serves for the same id.
            assertEquals(served.body().bytes().length, archive.length());
        }
        String info = Host.texts(page.findViewById(R.id.progressbar_info)).get(0);
        // The progress text starts with the percentage and holds a number before kb/sec, which the
        // regex below extracts; at 1500 bytes a second that number can be at most 2.
        assertTrue(info, info.startsWith("100%"));
        // 1,500 bytes a second, in thousands of bytes
        assertTrue(info, Long.parseLong(info.replaceAll(".* (\\d+) kb/sec.*", "$1")) <= 2);

        // Deleting the archive asks for confirmation, answered by press.
        page.findViewById(R.id.delete_archive).performClick();
        host.step();
        press(page, R.id.positive);
        assertFalse(archive.exists());
        assertTrue(host.until(() -> !page.findViewById(R.id.delete_archive_layout).isShown(), 10000));
        // the request still exists: its countdown runs again before the mod can be downloaded anew
        assertTrue(host.until(() -> request.getText().toString().matches("Wait 00:00:(0[1-9]|10)"), 10000));
        // The second countdown runs its ten seconds before the button offers Download again.
        pass(Duration.ofSeconds(10));
        assertEquals(page.getString(R.string.download), action.getText().toString());
    }

    @Test
    public void aRequestWhileAnotherModsRunsAsksToMoveIt() throws Exception {
        String tester = Host.signIn("eu&nickname=Tester_EU");
        // Creates a download request for mod 9 directly on the server before the page opens, so
        // requesting mod 10 finds another mod's request already running.
        Request change = new Request.Builder().header("Session-Id", tester)
                .url(StandInServer.start() + "/api/v3/mods/downloadRequest/change?game=wotb&itemId=9").build();
        new OkHttpClient().newCall(change).execute().close();
        host.dashboard(tester);
        ModActivity page = page(10);
        page.findViewById(R.id.download_request).performClick();
        // The move dialog is recognised by the other mod's name appearing anywhere on screen.
        assertTrue(host.until(() -> shows(page, "Battle sounds"), 10000));
        // Confirming moves the request to mod 10, whose own countdown then starts.
        press(page, R.id.positive);
        AppButton request = page.findViewById(R.id.download_request);
        assertTrue(host.until(() -> request.getText().toString().matches("Wait 00:00:(0[1-9]|10)"), 10000));
        pass(Duration.ofSeconds(10));
        assertEquals(page.getString(R.string.download), ((AppButton) page.findViewById(R.id.action_button)).getText().toString());
    }

    @Test
    public void installUnpacksIntoTheGameFolderKeepingItsFiles() throws Exception {
        // Two steps: the download turns the label to Install, then installing turns it to Delete.
        ModActivity page = ready(7);
        act(page, R.string.install);
        act(page, R.string.delete);

        // The game's T-34.sc2.dvpl is kept, renamed with .original, beside the mod's unpacked
        // T-34.sc2 and an added T-34.txt; every other path is unchanged.
        assertEquals(original.replace("3d/Tanks/USSR/T-34.sc2.dvpl", "3d/Tanks/USSR/T-34.sc2\n3d/Tanks/USSR/T-34.sc2.dvpl.original\n3d/Tanks/USSR/T-34.txt"),
                tree(packs));
        assertEquals("t34 model", text(new File(packs, "3d/Tanks/USSR/T-34.sc2")));
        // Check needs only the id to tell whether the mod is recorded as installed.
        assertTrue(new ModManager.Check(new ModModel(new JSONObject().put("id", 7))).installed());
        assertEquals(6, DB.mods().allKeys().length);   // 3d/, 3d/Tanks/, 3d/Tanks/USSR/, its two files, and the mod's state
    }

    @Test
    public void uninstallRestoresTheGameFolder() throws Exception {
        ModActivity page = ready(2);
        act(page, R.string.install);
        act(page, R.string.delete);
        // The third action presses Delete, which uninstalls and turns the label back to Install.
        act(page, R.string.install);

        // Uninstall removes added files and restores the .original copies, so the tree equals the
        // baseline and no database keys remain.
        assertEquals(original, tree(packs));
        assertEquals(0, DB.mods().allKeys().length);
    }

    @Test
    public void aNewerVersionOnTheServerIsUpgraded() throws Exception {
        ModActivity page = ready(2);
        act(page, R.string.install);
        act(page, R.string.delete);
        // Raises the server's version of mod 2 above the installed one; the finally block sets it
        // back to 1.3.0.
        Host.test("mod-version", "id", "2", "version", "1.4.0");
        try {
            // ready reuses the session and opens a fresh page, which sees the newer server version
            // and offers Upgrade.
            ModActivity again = ready(2);
            assertEquals(again.getString(R.string.upgrade), ((AppButton) again.findViewById(R.id.action_button)).getText().toString());
            act(again, R.string.delete);
        } finally {
            Host.test("mod-version", "id", "2", "version", "1.3.0");
        }
        // The stored record of mod 2 is gzip-compressed JSON, and after the upgrade it must carry
        // the new version.
        assertTrue(GZip.decompress(DB.mods().decodeBytes(DB.mod(2))).contains("\"version\":\"1.4.0\""));
        // After the upgrade exactly one backup of the replaced file exists next to the mod's copy.
        assertEquals(original.replace("UI/Screens/Battle/DamagePanel.yaml.dvpl", "UI/Screens/Battle/DamagePanel.yaml\nUI/Screens/Battle/DamagePanel.yaml.dvpl.original"),
                tree(packs));
    }

    @Test
    public void selectTanksOptionPutsTheModelOnEachChosenTank() throws Exception {
        ModActivity page = ready(11);
        act(page, R.string.install);
        AppButton action = page.findViewById(R.id.action_button);
        // Pressing Install before the required option is set only shows a toast; nothing is
        // installed.
        action.performClick();
        assertEquals(page.getString(R.string.toast_install_mod_exists_required_and_not_done_install_options), ShadowToast.getTextOfLatestToast());

        ((ViewGroup) page.findViewById(R.id.install_options_list)).getChildAt(0).findViewById(R.id.root).performClick();
        host.step();
        TanksActivity tanks = host.last(TanksActivity.class);
        // The tanks list loads asynchronously; this mod's option offers 3 tanks.
        assertTrue(host.until(() -> ((ListView) tanks.findViewById(R.id.listview)).getCount() == 3, 10000));
        // Select all and then done hands the choice back to the mod page.
        tanks.findViewById(R.id.select_all).performClick();
        tanks.findViewById(R.id.done).performClick();
        host.step();
        act(page, R.string.delete);

        // Expected result: a new BINT folder with desert.txt, the model on PzVI and T-34 with
        // .original backups, and a new USA folder holding T1_Cunningham.sc2. The game had no file
        // there, so it has no backup.
        assertEquals(original
                        .replace("3d/Tanks\n", "3d/Tanks\n3d/Tanks/BINT\n3d/Tanks/BINT/desert.txt\n")
                        .replace("3d/Tanks/German/PzVI.sc2.dvpl", "3d/Tanks/German/PzVI.sc2\n3d/Tanks/German/PzVI.sc2.dvpl.original\n3d/Tanks/USA\n3d/Tanks/USA/T1_Cunningham.sc2")
                        .replace("3d/Tanks/USSR/T-34.sc2.dvpl", "3d/Tanks/USSR/T-34.sc2\n3d/Tanks/USSR/T-34.sc2.dvpl.original"),
                tree(packs));
        assertEquals("desert camo model", text(new File(packs, "3d/Tanks/USA/T1_Cunningham.sc2")));

        // Uninstall must also remove the folders the mod created, leaving the baseline tree.
        act(page, R.string.install);
        assertEquals(original, tree(packs));
    }

    @Test
    public void aModChangingAnotherModsFileAsksFirst() throws Exception {
        // Mod 4 is installed first and writes background.txt; mod 5 then wants to write the same
        // file.
        ModActivity night = ready(4);
        act(night, R.string.install);
        act(night, R.string.delete);
        ModActivity winter = ready(5);
        act(winter, R.string.install);
        AppButton action = winter.findViewById(R.id.action_button);
        action.performClick();
        host.step();
        press(winter, R.id.positive);
        String conflict = new File(packs, "Gfx/UI/Hangar/background.txt").getAbsolutePath();
        // The conflict dialog is recognised by the absolute path of the shared file on screen.
        assertTrue(host.until(() -> shows(winter, conflict), 10000));
        // Declining ends the install with the button clickable again and the first mod's file
        // untouched.
        press(winter, R.id.negative);
        assertTrue(action.isClickable());
        assertEquals("night", text(new File(packs, "Gfx/UI/Hangar/background.txt")));

        action.performClick();
        host.step();
        press(winter, R.id.positive);
        assertTrue(host.until(() -> shows(winter, conflict), 10000));
        // Accepting overwrites the shared file, and the install completes with snow.txt added.
        press(winter, R.id.positive);
        assertTrue(host.until(() -> action.getText().toString().equals(winter.getString(R.string.delete)), 10000));
        assertEquals("winter", text(new File(packs, "Gfx/UI/Hangar/background.txt")));
        assertTrue(new File(packs, "Gfx/UI/Hangar/snow.txt").exists());
    }

    @Test
    public void aDamagedArchiveEndsTheInstallWithTheButtonsBack() throws Exception {
        ModActivity page = ready(2);
        act(page, R.string.install);
        File archive = new File(page.getExternalFilesDirs("Mods")[0], "2");
        byte[] bytes = Files.readAllBytes(archive.toPath());
        // Keeps the first two bytes and overwrites the rest with a counting pattern (the cast
        // wraps past 127), so the file is still there but its content cannot be unpacked properly.
        for (int i = 2; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(archive.toPath(), bytes);

        AppButton action = page.findViewById(R.id.action_button);
        action.performClick();
        host.step();
        press(page, R.id.positive);
        // The permission screen is answered without act's null check, because this flow reaches it
        // here.
        press(host.last(PermissionActivity.class), R.id.positive);
        host.grantRequestedPermissions(host.last(PermissionActivity.class));
        ProgressBar progress = page.findViewById(R.id.progressbar);
        // A failed install resets the progress bar to 0 and makes the button clickable again.
        assertTrue(host.until(() -> progress.getProgress() == 0 && action.isClickable(), 10000));
        // Nothing unpacked before the failure stays in the game folder.
        assertEquals(original, tree(packs));
        // Back must still finish the page after the failure.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** Installs an archive of one-byte files of those names straight into the game folder, and waits for its error. */
    private ModModel failedInstall(long id, String... names) throws Exception {
        // Builds a gzip-compressed tar in the app's cache folder with one entry per name, each
        // holding the single byte x.
        File archive = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mod.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive)))) {
            for (String name : names) {
                // The true flag keeps each name as passed, without the library normalising it, so
                // the names reach the archive unchanged.
                TarArchiveEntry entry = new TarArchiveEntry(name, true);
                entry.setSize(1);
                tar.putArchiveEntry(entry);
                tar.write('x');
                tar.closeArchiveEntry();
            }
        }
        ModModel mod = new ModModel(new JSONObject().put("id", id).put("version", "1.0.0"));
        // A one-element array lets the anonymous listener store the error; only the error callback
        // is overridden.
        ModManager.Error[] error = {null};
        // Runs ModManager directly, with no page, unpacking the archive straight into the game
        // folder.
        new ModManager(RuntimeEnvironment.getApplication(), null, mod, archive, packs, new ArrayList<>(), new ModManager.InstallListener() {
            @Override
            public void error(ModManager.Error e, Throwable throwable) {
                error[0] = e;
            }
        }).execute();
        // Returns once the error callback has fired; an install that never reports an error fails
        // this assertion after 10 000 ms.
        assertTrue(host.until(() -> error[0] != null, 10000));
        return mod;
    }

    @Test
    public void anEntryOutsideTheGameFolderFailsTheInstall() throws Exception {
        // The middle entry leads outside the folder: the install fails there, c.txt after it is
        // never written, and the mod is not recorded as installed.
        ModModel mod = failedInstall(99, "a.txt", "../b.txt", "c.txt");
        assertFalse(new ModManager.Check(mod).installed());
        assertFalse(new File(packs, "../b.txt").exists());
        assertFalse(new File(packs, "c.txt").exists());
    }

    @Test
    public void aFileThatCannotBeWrittenFailsTheInstall() throws Exception {
        // a file where the game has a folder
        assertFalse(new ModManager.Check(failedInstall(98, "3d/Tanks/USSR")).installed());
    }

    @Test
    public void aDownloadInProgressIsCancelled() throws Exception {
        ModActivity page = ready(1);
        AppButton action = page.findViewById(R.id.action_button);
        File archive = new File(page.getExternalFilesDirs("Mods")[0], "1");
        // At 20 bytes a second the download keeps running long enough to cancel it midway.
        Host.test("download-rate", "rate", "20");
        try {
            action.performClick();
            host.step();
            press(page, R.id.positive);
            // Some bytes already reached the file, so the download is really running, and the
            // button then offers Cancel.
            assertTrue(host.until(() -> archive.length() > 0, 10000));
            assertEquals(page.getString(R.string.cancel), action.getText().toString());
            action.performClick();
            host.step();
            // the rest would now come at once: nothing of it may reach the page
            Host.test("download-rate", "rate", "0");
            // Cancelling deletes the partial archive.
            assertTrue(host.until(() -> !archive.exists(), 10000));
            // A condition that is never true makes this wait a full second, giving late data time
            // to arrive before the checks below.
            host.until(() -> false, 1000);
            assertEquals(page.getString(R.string.download), action.getText().toString());
            assertFalse(archive.exists());
        } finally {
            Host.test("download-rate", "rate", "0");
        }
    }

    @Test
    public void withoutTheGamesFilesFolderTheLookupEndsNotFound() throws Exception {
        ModActivity page = ready(7);
        act(page, R.string.install);
        // the game has not made its files folder yet, and there is no SD card
        FileUtils.deleteDirectory(packs.getParentFile());
        // Uses act without a label to wait for, since the install cannot finish here.
        act(page);
        // The folder lookup screen must finish with status NOT_FOUND, and the mod page must stay
        // on top.
        assertTrue(host.until(() -> host.last(GetExternalFilesDirActivity.class) != null
                && host.last(GetExternalFilesDirActivity.class).isFinishing(), 10000));
        assertEquals(GetExternalFilesDirActivity.Status.NOT_FOUND,
                shadowOf(host.last(GetExternalFilesDirActivity.class)).getResultIntent().getSerializableExtra("status"));
        assertSame(page, host.top());
    }
}
