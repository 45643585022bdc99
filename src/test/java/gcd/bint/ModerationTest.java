/*
 * Drives the mod editor from start to finish under Robolectric and checks what the server then
 * returns for the mod list, images, download archive and log. Each test writes its files into
 * internal storage and opens the editor, either as a new mod from the mods screen or as an edit
 * from a mod page. It fills the rows through the typing helpers, picks images and a mod folder
 * through the file manager, and sends. The helpers share the Host rule's idea of the top activity,
 * so they must run in screen order: browse before done, and a sendable editor before send.
 */
package gcd.bint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gcd.bint.activity.FileManagerActivity;
import gcd.bint.activity.MainActivity;
import gcd.bint.activity.ModActivity;
import gcd.bint.activity.ModModerationActivity;
import gcd.bint.activity.ModModerationSendingActivity;
import gcd.bint.activity.ModsActivity;
import gcd.bint.activity.SelectModSectionActivity;
import gcd.bint.util.io.IO;
import gcd.bint.view.ModModerationModLinksView;
import gcd.bint.view.ModModerationParamInput;
import gcd.bint.view.ModModerationParamRow;

/** D1 submit, D2 edit and D3 upload of a mod, with F1 the file manager that picks its images and folder. */
@RunWith(RobolectricTestRunner.class)
public class ModerationTest {

    /**
     * Each test gets its own host; every helper reads the current screen through top() and waits
     * through until(), so all waits share this one rule.
     */
    @Rule
    public final Host host = new Host();

    @Before
    public void grantStorage() {
        // Granted before every test because the file manager's internal storage row and its
        // listings depend on this permission, as the directory chooser test relies on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A file of the tester's in internal storage. */
    private static File file(String path, byte[] data) throws Exception {
        // Paths are relative to IO.PATH_INTERNAL_STORAGE, the root the file manager opens from its
        // internal storage row, so "Pictures/shot.png" is later reached by browsing into Pictures.
        File file = new File(IO.PATH_INTERNAL_STORAGE, path);
        // Creates missing parents such as skin/Data; if that fails, the write below throws and the
        // test stops there.
        file.getParentFile().mkdirs();
        // Files.write creates or truncates, so the same path written twice keeps only the last
        // bytes; the sparse-file loop relies on getting an empty file back to grow.
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The stand-in's answer to a signed-in request. */
    private static String get(String path, String session) throws Exception {
        // The Session-Id header carries the same session string given to host.dashboard, so the
        // server answers as that signed-in user.
        Request request = new Request.Builder().url(StandInServer.start() + path).header("Session-Id", session).build();
        // The body is read in full before try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** The files of a mod's archive as the stand-in hands it out, by entry name. */
    private static Map<String, byte[]> archive(long id) throws Exception {
        // A TreeMap keeps entry names sorted, so keySet().toString() is stable; for example
        // "Data/hangar.txt" comes before "skin.txt" because uppercase letters sort first.
        Map<String, byte[]> files = new TreeMap<>();
        try (Response response = Host.call("/api/v3/mods/download/" + id, null);
             TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new ByteArrayInputStream(response.body().bytes())))) {
            // Directory entries are skipped so only file paths become keys; IOUtils.toByteArray
            // reads only the current entry, because the tar stream ends at each entry's boundary.
            for (TarArchiveEntry e; (e = tar.getNextTarEntry()) != null; ) if (!e.isDirectory()) files.put(e.getName(), IOUtils.toByteArray(tar));
        }
        return files;
    }

    /** The sections extra as the mods screen builds it: section JSON by id. */
    private static HashMap<Integer, String> sections() throws Exception {
        // Fetched with no session, the list of every section of the wotb game.
        JSONArray list = new JSONArray(Host.call("/api/v3/mods/sections?game=wotb", null).body().string());
        HashMap<Integer, String> sections = new HashMap<>();
        // Each section is kept as its JSON text keyed by its id, the HashMap<Integer, String> form
        // that the "sections" extra carries into ModActivity and the editor.
        for (int i = 0; i < list.length(); i++) sections.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i).toString());
        return sections;
    }

    /**
     * Searches only the ListView's attached children, so a row scrolled out of view, or not yet
     * laid out, gives null.
     */
    private View row(int list, String text) {
        ListView view = host.top().findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (Host.texts(view.getChildAt(i)).contains(text)) return view.getChildAt(i);
        }
        return null;
    }

    /** Taps the row of the top screen's list that shows that text. */
    private void tap(int list, String text) {
        // The list fills asynchronously, hence the wait; the assertion message is the text, so a
        // failure names the row that never came, and the row is then looked up again because the
        // lambda keeps no result.
        assertTrue(text, host.until(() -> row(list, text) != null, 10000));
        row(list, text).performClick();
        // Runs the work the click posted, so the next helper sees the screen the tap opened.
        host.step();
    }

    /** Opens the file manager from the editor's button and goes from internal storage into the folders. */
    private void browse(Activity editor, int button, String... folders) {
        editor.findViewById(button).performClick();
        assertTrue(host.until(() -> host.top() instanceof FileManagerActivity, 10000));
        // Every browse starts from the internal storage row, so the folder names are relative to
        // the same root that file() writes under.
        tap(R.id.file_list, editor.getString(R.string.file_manager_internal_storage));
        for (String folder : folders) tap(R.id.file_list, folder);
    }

    /** Taps Select in the file manager and waits for the editor to have packed the folder. */
    private void done(ModModerationActivity editor) {
        // Select returns the chosen folder to the editor, which then packs it.
        host.top().findViewById(R.id.select_files_done).performClick();
        TextView button = editor.findViewById(R.id.select_files_dir_button);
        // Both conditions are needed: while packing, the folder button reads Cancel, and the
        // progress info reaching "100%" tells that the packing finished rather than being
        // cancelled.
        assertTrue(host.until(() -> host.top() == editor && button.getText().equals(editor.getString(R.string.select))
                && Host.text(editor, R.id.files_progressbar_info).startsWith("100%"), 10000));
    }

    /** The input of the editor's row with that title. */
    private static View field(Activity editor, int title) {
        // Each child of params is a ModModerationParamRow whose child 0 is the header and child 1
        // the input; a missing title throws AssertionError carrying the title's text.
        ViewGroup params = editor.findViewById(R.id.params);
        for (int i = 0; i < params.getChildCount(); i++) {
            ModModerationParamRow row = (ModModerationParamRow) params.getChildAt(i);
            if (row.getHeader().getTitleResourceId() == title) return row.getChildAt(1);
        }
        throw new AssertionError(editor.getString(title));
    }

    /** Types the text, or the ru and en texts, into the editor's row with that title. */
    private static void type(Activity editor, int title, String... texts) {
        // Casts the row's input, so this helper only fits plain text rows, not the links row.
        ModModerationParamInput input = (ModModerationParamInput) field(editor, title);
        // The first text goes into the language that is current, which is ru as long as every call
        // leaves ru selected again.
        input.getInput().setText(texts[0]);
        if (texts.length > 1) {
            // Switches to en, types the second text and switches back to ru; passing "" as the
            // second text empties only the en value, as the empty-name check does.
            input.findViewById(R.id.en).performClick();
            input.getInput().setText(texts[1]);
            input.findViewById(R.id.ru).performClick();
        }
    }

    /** Fills the required text rows of a new mod: version 1.0.0, game version 7.4.0, the rest with the texts. */
    private static void fill(Activity editor, String ru, String en) {
        // Version and game version take a single text, so both languages or the single field get
        // the same value.
        type(editor, R.string.mod_moderation_activity_param_mod_version_title, "1.0.0");
        type(editor, R.string.mod_moderation_activity_param_mod_compatibility_title, "7.4.0");
        for (int title : new int[]{R.string.mod_moderation_activity_param_mod_name_title, R.string.mod_moderation_activity_param_mod_desc_small_title,
                R.string.mod_moderation_activity_param_mod_desc_full_title, R.string.mod_moderation_activity_param_mods_dev_log_title}) {
            // Name, short description, full description and dev log each get ru and en, so
            // afterwards the full description's ru value equals the ru text given here.
            type(editor, title, ru, en);
        }
    }

    private static boolean canSend(Activity editor) {
        // Send gets a click listener only while the editor allows sending, so its presence is how
        // every test reads whether the mod can be sent.
        return editor.findViewById(R.id.send).hasOnClickListeners();
    }

    /** Sends from the editor, waits for the upload chain to complete and returns to the editor's caller. */
    private void send(ModModerationActivity editor) {
        // Send opens the sending screen, which carries out the uploads.
        editor.findViewById(R.id.send).performClick();
        // The complete button becomes visible only once the sending screen has finished, so after
        // this wait the server holds the mod.
        assertTrue(host.until(() -> host.top() instanceof ModModerationSendingActivity
                && host.top().findViewById(R.id.complete_button).getVisibility() == View.VISIBLE, 10000));
        host.top().findViewById(R.id.complete_button).performClick();
        // Tapping complete finishes the editor, which hands control back to whichever screen
        // opened it.
        assertTrue(host.until(editor::isFinishing, 10000));
    }

    @Test
    public void modMakerAddsAModThatIsListedAndDownloads() throws Exception {
        // 2500 bytes, which the picker must show as "2 KB"; the content is never decoded, only
        // compared after the upload.
        byte[] shot = new byte[2500];
        file("Pictures/shot.png", shot);
        // A non-image beside the image, so the picker can be shown to filter it out.
        file("Pictures/notes.txt", bytes("not an image"));
        // The mod folder, with a nested Data folder, so the archive's paths can be checked
        // relative to the folder that is picked.
        file("skin/skin.txt", bytes("snow"));
        file("skin/Data/hangar.txt", bytes("winter hangar"));
        // Signed in as a mod maker, whose mods screen shows the add button that the next wait
        // looks for.
        MainActivity main = host.dashboard("ru-modmaker-session");
        main.findViewById(R.id.mods).performClick();
        assertTrue(host.until(() -> host.top() instanceof ModsActivity && host.top().findViewById(R.id.add_mod).getVisibility() == View.VISIBLE, 10000));
        host.top().findViewById(R.id.add_mod).performClick();
        assertTrue(host.until(() -> host.top() instanceof ModModerationActivity, 10000));
        ModModerationActivity editor = (ModModerationActivity) host.top();
        assertEquals(editor.getString(R.string.mod_moderation_activity_title_add_mod), Host.text(editor, R.id.title));

        editor.findViewById(R.id.select_section_button).performClick();
        assertTrue(host.until(() -> host.top() instanceof SelectModSectionActivity, 10000));
        // Sections are tapped from parent to child; the picker closes on the leaf and the editor
        // shows the whole path.
        for (String section : new String[]{"Interface", "Garage", "Hangar backgrounds"}) tap(R.id.sections, section);
        assertTrue(host.until(() -> host.top() == editor, 10000));
        assertEquals("[Interface, Garage, Hangar backgrounds]", Host.texts(editor.findViewById(R.id.section_path)).toString());

        // the picker lists images only, with their size in KB, and hands back the checked ones
        browse(editor, R.id.select_images_button, "Pictures");
        assertTrue(host.until(() -> row(R.id.file_list, "shot.png") != null, 10000));
        assertNull(row(R.id.file_list, "notes.txt"));
        assertTrue(Host.texts(row(R.id.file_list, "shot.png")).contains("2 KB"));
        // Ticks the image's checkbox, and step lets the check register before Select is tapped.
        row(R.id.file_list, "shot.png").findViewById(R.id.checkbox).performClick();
        host.step();
        host.top().findViewById(R.id.select_files_done).performClick();
        ViewGroup images = editor.findViewById(R.id.images);
        // The editor shows one image row for the one checked file.
        assertTrue(host.until(() -> host.top() == editor && images.getChildCount() == 1, 10000));

        ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip holding an intent rather than text must be refused, leaving no video row.
        clipboard.setPrimaryClip(ClipData.newIntent("", new Intent(Intent.ACTION_VIEW)));
        editor.findViewById(R.id.add_video_button).performClick();
        assertEquals("not a video link", 0, ((ViewGroup) editor.findViewById(R.id.videos)).getChildCount());
        // A plain-text video link on the clipboard is accepted and adds one row.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://youtu.be/dQw4w9WgXcQ"));
        editor.findViewById(R.id.add_video_button).performClick();
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.videos)).getChildCount());

        fill(editor, "Снежный ангар", "Snow hangar");
        type(editor, R.string.mod_moderation_activity_param_mod_author_title, "Frost");
        ModModerationModLinksView links = (ModModerationModLinksView) field(editor, R.string.mod_moderation_activity_param_mod_links_title);
        // Selects the R.id.vk link type before typing, so the link is stored under the "vk" key
        // checked after sending.
        links.findViewById(R.id.vk).performClick();
        links.getInput().setText("https://vk.com/snow");
        // All text rows are filled, but without a packed folder Send stays off.
        assertFalse("no mod files yet", canSend(editor));

        // the folder is the one the breadcrumb goes back to
        browse(editor, R.id.select_files_dir_button, "skin", "Data");
        // Walks the file manager's breadcrumb and taps the "skin" crumb, going back up from
        // skin/Data; the folder that gets chosen is the one now shown, not the deepest one
        // visited.
        for (int i = 0; i < ((ViewGroup) host.top().findViewById(R.id.file_path)).getChildCount(); i++) {
            View crumb = ((ViewGroup) host.top().findViewById(R.id.file_path)).getChildAt(i);
            if (crumb instanceof TextView && ((TextView) crumb).getText().toString().equals("skin")) crumb.performClick();
        }
        host.step();
        // The info line names only the folder, here skin, which becomes the root of the archive.
        assertEquals("Folder: skin", Host.text(host.top(), R.id.select_files_info));
        done(editor);
        assertTrue(canSend(editor));
        // An emptied en name alone turns Send off; restoring it turns Send back on.
        type(editor, R.string.mod_moderation_activity_param_mod_name_title, "Снежный ангар", "");
        assertFalse("an empty name", canSend(editor));
        type(editor, R.string.mod_moderation_activity_param_mod_name_title, "Снежный ангар", "Snow hangar");
        assertTrue(canSend(editor));

        // The preview opens the mod page with is_preview set, built from the editor's current
        // values.
        editor.findViewById(R.id.preview).performClick();
        assertTrue(host.until(() -> host.top() instanceof ModActivity, 10000));
        assertTrue(host.top().getIntent().getBooleanExtra("is_preview", false));
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains("Snow hangar"));
        host.top().onBackPressed();

        send(editor);
        // Lists section 8 as the maker and picks the new mod by its en name; if it is absent, mod
        // stays null and the next line throws NullPointerException.
        JSONArray listed = new JSONObject(get("/api/v3/mods?section=8", "ru-modmaker-session")).getJSONArray("data");
        JSONObject mod = null;
        for (int i = 0; i < listed.length(); i++) {
            if (listed.getJSONObject(i).getJSONObject("name").getString("en").equals("Snow hangar")) mod = listed.getJSONObject(i);
        }
        assertEquals("Снежный ангар", mod.getJSONObject("desc").getJSONObject("full").getString("ru"));
        assertEquals("https://youtu.be/dQw4w9WgXcQ", mod.getJSONArray("videos").getString(0));
        assertEquals("Frost", mod.getJSONObject("author").getString("name"));
        assertEquals("https://vk.com/snow", mod.getJSONObject("links").getString("vk"));
        // The uploaded image must come back byte for byte as written.
        try (Response image = Host.call("/images/mods/" + mod.getJSONArray("images").getString(0), null)) {
            assertArrayEquals(shot, image.body().bytes());
        }
        Map<String, byte[]> files = archive(mod.getLong("id"));
        // The archive holds the folder's contents, with paths relative to skin, and skin itself
        // does not appear in them.
        assertEquals("[Data/hangar.txt, skin.txt]", files.keySet().toString());
        assertEquals("snow", new String(files.get("skin.txt"), StandardCharsets.UTF_8));
        // The newest log entry points to the new mod and carries the dev log's en text.
        JSONObject log = new JSONObject(Host.call("/api/v3/mods/logs?game=wotb", null).body().string()).getJSONArray("data").getJSONObject(0);
        assertEquals(mod.getLong("id"), log.getLong("itemId"));
        assertEquals("Snow hangar", log.getJSONObject("message").getString("en"));
    }

    /** Signed in as the mod's maker, opens the editor from the mod page's Edit, the page as the mods list opens it. */
    private ModModerationActivity edit(long id) throws Exception {
        // Reads the stored mod as its maker and passes it, with the sections map, as the "data"
        // and "sections" extras, which is how the mods list opens a mod page; Edit then opens the
        // editor.
        MainActivity main = host.dashboard("ru-modmaker-session");
        JSONObject stored = new JSONObject(get("/api/v3/mods?ids=" + id, "ru-modmaker-session")).getJSONArray("data").getJSONObject(0);
        ModActivity page = host.start(ModActivity.class, new Intent(main, ModActivity.class).putExtra("sections", sections()).putExtra("data", stored.toString()));
        page.findViewById(R.id.edit).performClick();
        assertTrue(host.until(() -> host.top() instanceof ModModerationActivity, 10000));
        return (ModModerationActivity) host.top();
    }

    @Test
    public void editNeedsAHigherVersionAndChangedDataAndPacksToDvpl() throws Exception {
        file("winter/tank.sc2", bytes("winter model"));
        file("winter/Skins/winter.txt", bytes("winter v2"));
        // Mod 12 is stored under Tanks then Skins, as the section path assertion shows.
        ModModerationActivity editor = edit(12);
        assertEquals(editor.getString(R.string.mod_moderation_activity_title_edit_mod), Host.text(editor, R.id.title));
        assertEquals("[Tanks, Skins]", Host.texts(editor.findViewById(R.id.section_path)).toString());

        // A new dev log alone does not count as a change, so Send stays off.
        type(editor, R.string.mod_moderation_activity_param_mods_dev_log_title, "Танк", "Tank model");
        assertFalse("nothing changed", canSend(editor));
        // A version lower than the stored one keeps Send off; 1.0.1 turns it on.
        type(editor, R.string.mod_moderation_activity_param_mod_version_title, "0.9.9");
        assertFalse("a lower version", canSend(editor));
        type(editor, R.string.mod_moderation_activity_param_mod_version_title, "1.0.1");
        assertTrue(canSend(editor));

        ((TextView) editor.findViewById(R.id.dvpl_checkbox)).performClick();
        browse(editor, R.id.select_files_dir_button, "winter");
        done(editor);
        assertTrue("new files with a higher version", canSend(editor));

        send(editor);
        JSONObject mod = new JSONObject(get("/api/v3/mods?ids=12", "ru-modmaker-session")).getJSONArray("data").getJSONObject(0);
        assertEquals("1.0.1", mod.getString("version"));
        assertEquals(1, mod.getJSONArray("install_options").getJSONObject(0).getInt("id"));
        Map<String, byte[]> files = archive(12);
        // Each file gets a ".dvpl" suffix while keeping its relative path, and App.fromDVPL turns
        // the stored bytes back into the text that was written.
        assertEquals("[Skins/winter.txt.dvpl, tank.sc2.dvpl]", files.keySet().toString());
        assertEquals("winter model", new String(App.getInstance().fromDVPL(files.get("tank.sc2.dvpl")), StandardCharsets.UTF_8));
    }

    @Test
    public void anEditOfTheTextAloneKeepsTheVersionAndIsStored() throws Exception {
        // Mod 13 is stored at version 1.0.0, and this test keeps that version.
        ModModerationActivity editor = edit(13);
        type(editor, R.string.mod_moderation_activity_param_mod_desc_small_title, "Лесной камуфляж", "Forest green");
        type(editor, R.string.mod_moderation_activity_param_mods_dev_log_title, "Описание", "Description");
        // a link typed and then deleted is sent empty
        ModModerationModLinksView links = (ModModerationModLinksView) field(editor, R.string.mod_moderation_activity_param_mod_links_title);
        // With no link type pressed, the input writes the bint_forum link; a link typed and then
        // cleared still leaves the form sendable and comes back as "".
        links.getInput().setText("https://vk.com/forest");
        links.getInput().setText("");
        assertTrue(canSend(editor));

        send(editor);
        JSONObject mod = new JSONObject(get("/api/v3/mods?ids=13", "ru-modmaker-session")).getJSONArray("data").getJSONObject(0);
        // A text-only edit is accepted without a version bump.
        assertEquals("1.0.0", mod.getString("version"));
        assertEquals("Forest green", mod.getJSONObject("desc").getJSONObject("small").getString("en"));
        assertEquals("", mod.getJSONObject("links").getString("bint_forum"));
    }

    /** Waits for the editor's packing thread to end (it lists the folder, then packs it), and for what it posted. */
    private void packed() {
        // Polls every thread's stack until no frame belongs to ModModerationActivity or its nested
        // classes, whose names start with the activity's name; this is the packing thread ending,
        // allowed up to 60000 ms since listing and packing large folders is slow.
        assertTrue(host.until(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(ModModerationActivity.class.getName()))), 60000));
        // Runs what the ended thread posted to the main thread, such as the button label and the
        // Send state.
        host.step();
    }

    @Test
    public void directoryChooserReturnsTheStorageRootListedAfterItsPermission() {
        // Opened directly as a directory chooser; tapping internal storage and then Select returns
        // that root as "selected_dir" and finishes the activity.
        FileManagerActivity files = host.start(FileManagerActivity.class, new Intent().putExtra("action", FileManagerActivity.DIRECTORY_CHOOSER));
        tap(R.id.file_list, files.getString(R.string.file_manager_internal_storage));
        files.findViewById(R.id.select_files_done).performClick();
        assertTrue(files.isFinishing());
        assertEquals(IO.PATH_INTERNAL_STORAGE, shadowOf(files).getResultIntent().getStringExtra("selected_dir"));
    }

    @Test
    public void aReusedFileRowDropsTheFormerThumbnail() throws Exception {
        // Two images of 100 bytes each, so the first row gets a thumbnail that the second must not
        // show.
        file("Pictures/a.png", new byte[100]);
        file("Pictures/b.png", new byte[100]);
        FileManagerActivity files = host.start(FileManagerActivity.class, new Intent().putExtra("action", FileManagerActivity.FILE_PICKER));
        tap(R.id.file_list, files.getString(R.string.file_manager_internal_storage));
        tap(R.id.file_list, "Pictures");
        ListView list = files.findViewById(R.id.file_list);
        // A fresh row for position 0; its thumbnail loads asynchronously, hence the wait.
        View row = list.getAdapter().getView(0, null, list);
        ImageView image = row.findViewById(R.id.file_image);
        assertTrue(host.until(() -> image.getDrawable() != null, 10000));
        // Reusing the same row for position 1 must clear the drawable at once, before b.png's own
        // thumbnail loads.
        list.getAdapter().getView(1, row, list);
        assertNull(image.getDrawable());
    }

    @Test
    public void cancelledPackingLeavesSendOff() throws Exception {
        // enough to be still packing when Cancel is tapped; sparse, so it takes no disk
        for (int i = 0; i < 64; i++) {
            // 64 files of 16 << 20 bytes each (16 MiB, 1 GiB in all), grown by setLength so they
            // are sparse and take no disk.
            try (RandomAccessFile raf = new RandomAccessFile(file("big/" + i + ".bin", new byte[0]), "rw")) {
                raf.setLength(16 << 20);
            }
        }
        // enough files that Cancel, tapped at once, comes before the packing starts
        for (int i = 0; i < 3000; i++) file("many/" + i + ".txt", new byte[0]);
        file("small/a.txt", bytes("a"));
        // The editor is started directly with only the sections extra, so it opens as a new mod.
        ModModerationActivity editor = host.start(ModModerationActivity.class, new Intent(RuntimeEnvironment.getApplication(), ModModerationActivity.class).putExtra("sections", sections()));
        editor.findViewById(R.id.select_section_button).performClick();
        assertTrue(host.until(() -> host.top() instanceof SelectModSectionActivity, 10000));
        tap(R.id.sections, "Sounds");
        fill(editor, "Гул", "Hum");
        browse(editor, R.id.select_files_dir_button, "many");
        host.top().findViewById(R.id.select_files_done).performClick();
        // The folder button reads Cancel as soon as work on the folder begins; tapping it then
        // stops before packing starts.
        assertTrue(host.until(() -> Host.text(editor, R.id.select_files_dir_button).equals(editor.getString(R.string.cancel)), 10000));
        editor.findViewById(R.id.select_files_dir_button).performClick();
        packed();
        assertEquals(editor.getString(R.string.select), Host.text(editor, R.id.select_files_dir_button));
        // A cancelled pack leaves no archive, so Send stays off even though the text rows are
        // filled.
        assertFalse("cancelled at once", canSend(editor));

        browse(editor, R.id.select_files_dir_button, "small");
        done(editor);
        // A small folder packs fully and turns Send on, giving an archive for the next cancel to
        // discard.
        assertTrue(canSend(editor));

        browse(editor, R.id.select_files_dir_button, "big");
        host.top().findViewById(R.id.select_files_done).performClick();
        // The packer writes mod.tar.gz under the first ".temp" external files dir; its appearance
        // shows that packing of big has begun.
        File archive = new File(editor.getExternalFilesDirs(".temp")[0], "mod.tar.gz");
        assertTrue(host.until(archive::exists, 10000));
        assertEquals(editor.getString(R.string.cancel), Host.text(editor, R.id.select_files_dir_button));
        editor.findViewById(R.id.select_files_dir_button).performClick();
        // Checked right after the tap: cancelling deletes the archive before the packing thread
        // has ended.
        assertFalse(archive.exists());
        // the packer stops after the file it was packing
        packed();
        assertEquals(editor.getString(R.string.select), Host.text(editor, R.id.select_files_dir_button));
        // After the cancel, Send is off even though the small folder had packed earlier, since
        // that archive was replaced and then deleted.
        assertFalse("the earlier archive is gone", canSend(editor));
    }
}
