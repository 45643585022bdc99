/*
 * Runs DVPLConverterActivity under Robolectric on folders made in the internal storage. Converting
 * a folder writes each file as .dvpl under a sibling <name>_DVPL folder, and extracting writes
 * under <name>_NORMAL, with one log row per file. folder() builds input files from a seeded
 * Random. choose() hands back a folder as the file manager's chooser does, and end() waits until
 * both buttons show their start labels at full alpha before reading the rows. Output is checked
 * byte for byte with App's fromDVPL and toDVPL and by reading the DVPL footer.
 */
package gcd.bint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gcd.bint.activity.DVPLConverterActivity;
import gcd.bint.activity.FileManagerActivity;
import gcd.bint.util.io.IO;

/** F2 DVPL converter: Tools → DVPL converter, a folder chosen in the file manager, converted or extracted. */
@RunWith(RobolectricTestRunner.class)
public class DVPLConverterTest {

    @Rule
    public final Host host = new Host();

    /**
     * The fixed seed gives the same file lengths and noise on every run.
     */
    private final Random random = new Random(17);

    /** A new folder of the internal storage holding these files, each with its own bytes, half of them random. */
    private File folder(String name, String... paths) throws IOException {
        File dir = new File(IO.PATH_INTERNAL_STORAGE, name);
        for (String path : paths) {
            // Each file is its path plus a space, repeated 100 to 499 times; for example, a.txt
            // repeated 100 times gives 600 bytes.
            byte[] bytes = (path + " ").repeat(100 + random.nextInt(400)).getBytes(StandardCharsets.UTF_8);
            byte[] noise = new byte[bytes.length / 2];
            random.nextBytes(noise);
            // The first half is overwritten with random bytes, so each file is half noise and half
            // repeated text.
            System.arraycopy(noise, 0, bytes, 0, noise.length);
            FileUtils.writeByteArrayToFile(new File(dir, path), bytes);
        }
        return dir;
    }

    private static byte[] read(File file) throws IOException {
        return FileUtils.readFileToByteArray(file);
    }

    /** The converter, opened from the tools menu of the dashboard. */
    private DVPLConverterActivity converter() {
        // host.tile opens the tools tile for the session, and its DVPL converter item starts the
        // activity, which host.step lets come up.
        host.tile("ru-developer-session", R.id.tools).findViewById(R.id.dvpl_converter).performClick();
        host.step();
        return (DVPLConverterActivity) host.top();
    }

    /** Presses the button and hands back the folder as the file manager's directory chooser returns it. */
    private void choose(DVPLConverterActivity converter, int button, File dir) {
        converter.findViewById(button).performClick();
        host.step();
        FileManagerActivity files = (FileManagerActivity) host.top();
        // The result carries selected_dir as an absolute path with a null tree Uri, as the
        // converter reads it once the file manager finishes.
        files.setResult(Activity.RESULT_OK, new Intent().putExtra("tree", (Uri) null).putExtra("selected_dir", dir.getAbsolutePath()));
        files.finish();
        host.step();
    }

    /** Waits until the run has ended with at least that many log rows; returns the rows, newest first. */
    private String[] end(DVPLConverterActivity converter, int rows) {
        ListView log = converter.findViewById(R.id.log_list);
        TextView from = converter.findViewById(R.id.from_dvpl), to = converter.findViewById(R.id.to_dvpl);
        // A run counts as ended only when enough rows exist and both buttons are back at alpha 1
        // with their start labels.
        assertTrue(host.until(() -> log.getAdapter().getCount() >= rows && from.getAlpha() == 1 && to.getAlpha() == 1
                && from.getText().toString().equals(converter.getString(R.string.dvpl_converter_activity_extract_from_dvpl))
                && to.getText().toString().equals(converter.getString(R.string.dvpl_converter_activity_convert_to_dvpl)), 10000));
        String[] texts = new String[log.getAdapter().getCount()];
        // Rows are built through the adapter rather than read from child views, so rows scrolled
        // off the screen are included too.
        for (int i = 0; i < texts.length; i++) texts[i] = row(log, i);
        return texts;
    }

    /** A log row as shown: number, path and length. */
    private static String row(ListView log, int position) {
        // With no view to reuse, getView inflates a fresh row for the position.
        View row = log.getAdapter().getView(position, null, log);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.file_number, R.id.file_path, R.id.file_length}) {
            text.append(((TextView) row.findViewById(id)).getText()).append(' ');
        }
        return text.toString().trim();
    }

    private static boolean red(View row) {
        // Red means a ColorDrawable background of colour red_55; any other background counts as
        // not red.
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == row.getContext().getColor(R.color.red_55);
    }

    /**
     * Only rows laid out as children are searched; a text not among them fails the test.
     */
    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void convertsAFolderChosenInTheFileManager() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = folder("mods", "a.txt", "data/b.txt");
        DVPLConverterActivity converter = converter();
        converter.findViewById(R.id.to_dvpl).performClick();
        host.step();
        FileManagerActivity files = (FileManagerActivity) host.top();
        ListView list = files.findViewById(R.id.file_list);
        // Walks the file manager as a user would: internal storage, then the mods folder, then
        // done.
        click(list, files.getString(R.string.file_manager_internal_storage));
        host.step();
        click(list, "mods");
        files.findViewById(R.id.select_files_done).performClick();
        host.step();

        String[] rows = end(converter, 2);
        assertEquals(2, rows.length);
        for (String path : new String[]{"a.txt", "data/b.txt"}) {
            // Output goes to mods_DVPL beside the source, keeping subpaths and adding .dvpl.
            File dvpl = new File(dir.getParentFile(), "mods_DVPL/" + path + ".dvpl");
            assertArrayEquals(path, read(new File(dir, path)), App.getInstance().fromDVPL(read(dvpl)));
            // A row ends with the path from the output root, the .dvpl file's length and B.
            assertTrue(path, Arrays.stream(rows).anyMatch(row -> row.endsWith(" /" + path + ".dvpl " + dvpl.length() + " B")));
        }
        assertTrue(Host.texts(converter.findViewById(R.id.progress_bar_info)).contains("Files: 2 - output: /mods_DVPL"));
    }

    @Test
    public void convertedAndExtractedFolderGivesBackTheSameBytes() throws Exception {
        String[] paths = {"a.txt", "b.bin", "x/c.txt", "x/y/d.bin"};
        File dir = folder("pack", paths);
        DVPLConverterActivity converter = converter();
        choose(converter, R.id.to_dvpl, dir);
        assertEquals(4, end(converter, 4).length);

        // the footer: original size, stored size, CRC32 of the stored block, type 2, "DVPL"
        File dvplDir = new File(dir.getParentFile(), "pack_DVPL");
        byte[] dvpl = read(new File(dvplDir, "x/c.txt.dvpl"));
        // The last 20 bytes are read as little-endian ints in order. The CRC is taken over
        // everything before the footer, and the second int must equal that length.
        ByteBuffer footer = ByteBuffer.wrap(dvpl, dvpl.length - 20, 20).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        crc.update(dvpl, 0, dvpl.length - 20);
        assertEquals(new File(dir, "x/c.txt").length(), footer.getInt());
        assertEquals(dvpl.length - 20, footer.getInt());
        assertEquals((int) crc.getValue(), footer.getInt());
        assertEquals(2, footer.getInt());
        assertEquals("DVPL", new String(dvpl, dvpl.length - 4, 4, StandardCharsets.US_ASCII));

        // only .dvpl files are extracted
        FileUtils.writeStringToFile(new File(dvplDir, "notes.txt"), "plain", StandardCharsets.UTF_8);
        // notes.txt is not extracted, so the log grows by four rows to eight and the output folder
        // holds exactly the four originals.
        choose(converter, R.id.from_dvpl, dvplDir);
        assertEquals(8, end(converter, 8).length);
        File back = new File(dir.getParentFile(), "pack_DVPL_NORMAL");
        for (String path : paths) assertArrayEquals(path, read(new File(dir, path)), read(new File(back, path)));
        assertEquals(paths.length, FileUtils.listFiles(back, null, true).size());
    }

    @Test
    public void corruptFilesAreLoggedInRedAndGoodOnesAreNot() throws Exception {
        // A valid DVPL is made with toDVPL type 2 and damaged in three ways: a flipped bit in the
        // first byte breaks the CRC, a dropped last byte moves the footer, and a prepended byte
        // makes the stored size disagree with the data.
        byte[] plain = read(new File(folder("plain", "a.txt"), "a.txt"));
        byte[] dvpl = App.getInstance().toDVPL(plain, 2);
        File broken = new File(IO.PATH_INTERNAL_STORAGE, "broken");
        byte[] crc = dvpl.clone();
        crc[0] ^= 1;
        FileUtils.writeByteArrayToFile(new File(broken, "crc.txt.dvpl"), crc);
        FileUtils.writeByteArrayToFile(new File(broken, "footer.txt.dvpl"), Arrays.copyOf(dvpl, dvpl.length - 1));
        byte[] size = new byte[dvpl.length + 1];
        System.arraycopy(dvpl, 0, size, 1, dvpl.length);
        FileUtils.writeByteArrayToFile(new File(broken, "size.txt.dvpl"), size);
        File good = new File(IO.PATH_INTERNAL_STORAGE, "good");
        FileUtils.writeByteArrayToFile(new File(good, "a.txt.dvpl"), dvpl);

        DVPLConverterActivity converter = converter();
        ListView log = converter.findViewById(R.id.log_list);
        choose(converter, R.id.from_dvpl, broken);
        String[] rows = end(converter, 3);
        assertEquals(3, rows.length);
        // Each failed file logs 0 B on a red row.
        for (int i = 0; i < 3; i++) {
            assertTrue(rows[i], rows[i].endsWith(" 0 B"));
            assertTrue(red(log.getAdapter().getView(i, null, log)));
        }
        for (String name : new String[]{"crc.txt", "footer.txt", "size.txt"}) {
            // broken_NORMAL must hold no bytes for these names; a file that is absent also has
            // length 0.
            assertEquals(name, 0, new File(IO.PATH_INTERNAL_STORAGE, "broken_NORMAL/" + name).length());
        }

        // the good file's row takes the place of a red one
        choose(converter, R.id.from_dvpl, good);
        // The log shows the newest row first, so the good file's row leads and carries the plain
        // length.
        assertTrue(end(converter, 4)[0].contains(plain.length + " B"));
        assertArrayEquals(plain, read(new File(IO.PATH_INTERNAL_STORAGE, "good_NORMAL/a.txt")));
        // The list stays at the top, where row 0 is the good file on a plain background and row 1
        // a red one.
        assertEquals(0, log.getFirstVisiblePosition());
        assertFalse(red(log.getChildAt(0)));
        assertTrue(red(log.getChildAt(1)));
    }

    @Test
    public void cancelStopsAfterTheFileInProgress() throws Exception {
        // the files are pipes: the run waits on the first one it opens until the test writes to it
        File dir = new File(IO.PATH_INTERNAL_STORAGE, "slow");
        assertTrue(dir.mkdirs());
        for (String name : new String[]{"a", "b", "c"}) {
            // mkfifo makes named pipes, so this needs that command; opening a pipe for reading
            // blocks until a writer opens it.
            assertEquals(0, new ProcessBuilder("mkfifo", new File(dir, name).getPath()).start().waitFor());
        }
        DVPLConverterActivity converter = converter();
        ListView log = converter.findViewById(R.id.log_list);
        choose(converter, R.id.to_dvpl, dir);
        // One row means the run has opened one pipe and is waiting on it.
        assertTrue(host.until(() -> log.getAdapter().getCount() == 1, 10000));
        // a folder chosen again while the run is on starts no second run
        shadowOf(converter).receiveResult(host.started.get(host.started.size() - 1), Activity.RESULT_OK,
                new Intent().putExtra("selected_dir", folder("more", "x.txt").getAbsolutePath()));
        host.step();
        // Pressing to_dvpl during the run cancels it, yet the file in progress must still finish.
        converter.findViewById(R.id.to_dvpl).performClick();
        // The row's path field is /<name>.dvpl; stripping the slash and the suffix gives the
        // pipe's name, so /b.dvpl gives b.
        String name = row(log, 0).split(" ")[1].replaceAll("^/|\\.dvpl$", "");
        byte[] bytes = "piped".getBytes(StandardCharsets.UTF_8);
        // Writing and closing the pipe ends the converter's read, so that file completes.
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes);
        }

        assertEquals(1, end(converter, 1).length);
        // Only the piped file is written, and the folder chosen mid-run never gets an output
        // folder.
        File[] written = new File(IO.PATH_INTERNAL_STORAGE, "slow_DVPL").listFiles();
        assertEquals(1, written.length);
        assertEquals(name + ".dvpl", written[0].getName());
        assertArrayEquals(bytes, App.getInstance().fromDVPL(read(written[0])));
        assertFalse(new File(IO.PATH_INTERNAL_STORAGE, "more_DVPL").exists());
    }

    @Test
    public void excludeSubfoldersConvertsOnlyTheFilesOfTheFolder() throws Exception {
        File dir = folder("flat", "a.txt", "b.txt", "sub/c.txt");
        DVPLConverterActivity converter = converter();
        CheckBox exclude = converter.findViewById(R.id.exclude_subfolders);
        // The checkbox is set before the folder is chosen, so the run converts only a.txt and
        // b.txt.
        exclude.performClick();
        choose(converter, R.id.to_dvpl, dir);

        String[] rows = end(converter, 2);
        assertEquals(Arrays.toString(rows), 2, rows.length);
        String[] written = new File(dir.getParentFile(), "flat_DVPL").list();
        Arrays.sort(written);
        assertArrayEquals(new String[]{"a.txt.dvpl", "b.txt.dvpl"}, written);
        assertTrue(Host.texts(converter.findViewById(R.id.progress_bar_info)).contains("Files: 2 - output: /flat_DVPL"));
        // each run resets the option
        assertFalse(exclude.isChecked());
    }
}
