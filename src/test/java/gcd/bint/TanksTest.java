/*
 * Tests the tanks tile: its list is read from the installed game's assets, then from a cache
 * stored in DB.tanks(). The first test opens the list, checks the cache (a gzip-compressed JSON
 * array with the game version beside it), then shrinks that cache and opens the list again to show
 * it is read from there. The second test repacks the game's APK without the usa/list.xml entry and
 * lists the vehicles folder straight through Assets. Both tests wait on host.until, since results
 * arrive asynchronously.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gcd.bint.activity.MainActivity;
import gcd.bint.activity.TanksActivity;
import gcd.bint.model.AssetsModels;
import gcd.bint.util.DB;
import gcd.bint.util.io.Assets;
import gcd.bint.util.io.GZip;

/** F3: the tanks tile lists the game's tanks, read from its assets and then from the cache. */
@RunWith(RobolectricTestRunner.class)
public class TanksTest {

    @Rule
    public final Host host = new Host();

    /** The rows' texts of the list the tanks tile opens. */
    private List<String> open(MainActivity main) {
        // Opens the list through a click, collects its row texts once it has rows (up to 10000
        // ms), and finishes the activity so the next call reads a list opened by its own click.
        main.findViewById(R.id.tanks).performClick();
        host.step();
        TanksActivity tanks = host.last(TanksActivity.class);
        ListView list = tanks.findViewById(R.id.listview);
        assertTrue(host.until(() -> list.getCount() > 0, 10000));
        List<String> rows = Host.texts(list);
        tanks.finish();
        return rows;
    }

    @Test
    public void tanksTileListsTheGamesTanksAndCachesThem() throws Exception {
        host.installGame();
        MainActivity main = host.dashboard("ru-developer-session");

        // Each row gives three texts in order, for example "1", "VII", "Tiger I", so three tanks
        // give nine strings.
        assertEquals(List.of("1", "VII", "Tiger I", "2", "I", "T1 Cunningham", "3", "V", "T-34"), open(main));
        assertEquals("7.0.0", DB.tanks().getString("tanks_game_version", null));
        // The cache is stored as bytes under "tanks_from_apk": gzip-compressed JSON, one object
        // per tank.
        JSONArray cached = new JSONArray(GZip.decompress(DB.tanks().decodeBytes("tanks_from_apk")));
        assertEquals(3, cached.length());
        // the game marks the Tiger I as not sold in the shop: the cache keeps the mark
        for (int i = 0; i < cached.length(); i++) {
            AssetsModels.Tank tank = new AssetsModels.Tank(cached.getJSONObject(i));
            // The file name is the assertion message. Only the entry whose file name is "PzVI"
            // must carry the not-in-shop mark.
            assertEquals(tank.getFileName(), tank.getFileName().equals("PzVI"), tank.isNotInShop());
        }

        // the next time the list comes from the cache of this game version
        JSONArray one = new JSONArray();
        // Keeps only the T-34 entry and writes it back under the same key, while the cached game
        // version stays "7.0.0".
        for (int i = 0; i < cached.length(); i++) {
            if (cached.getJSONObject(i).getString("fileName").equals("T-34")) one.put(cached.getJSONObject(i));
        }
        DB.tanks().encode("tanks_from_apk", GZip.compress(one.toString()));
        // One row, numbered "1", shows the list came from the edited cache and not from the game's
        // three tanks.
        assertEquals(List.of("1", "V", "T-34"), open(main));
    }

    @Test
    public void aNationFolderWithoutItsListStillGivesItsTanks() throws Exception {
        host.installGame();
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = packages.getPackageInfo("net.wargaming.wot.blitz", 0);
        // The copy lives in a temp file that is deleted when the JVM exits.
        File apk = File.createTempFile("net.wargaming.wot.blitz", ".apk");
        apk.deleteOnExit();
        try (ZipFile game = new ZipFile(info.applicationInfo.sourceDir); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipEntry entry : Collections.list(game.entries())) {
                // Skips every entry whose path ends in usa/list.xml. All other entries are copied
                // unchanged.
                if (entry.getName().endsWith("usa/list.xml")) continue;
                // A new entry that carries only the name lets ZipOutputStream work out the size,
                // CRC and compression of the copied bytes itself.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                game.getInputStream(entry).transferTo(zip);
            }
        }
        // Both source paths now point at the stripped copy, and installing the info again makes
        // the package manager serve it.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(packages).installPackage(info);

        // The listener sets the result. The polling lambda can only read it through an effectively
        // final holder.
        AtomicReference<List<AssetsModels.Tank>> tanks = new AtomicReference<>();
        new Assets("net.wargaming.wot.blitz").listFiles("Data/XML/item_defs/vehicles", new Assets.ListFilesListener() {
            public void process(AssetsModels.Tank tank) {
            }

            public void result(ArrayList<AssetsModels.Tank> result) {
                tanks.set(result);
            }
        });
        assertTrue(host.until(() -> tanks.get() != null, 10000));
        // Still three tanks, so the usa tank is found even though its list.xml is missing.
        assertEquals(3, tanks.get().size());
    }
}
