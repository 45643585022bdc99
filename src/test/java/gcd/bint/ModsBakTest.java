/*
 * Opens ModsBak as a signed-in developer and drives its tabs. The tests cover the section grid and
 * its sub-sections, search with paging, opening a mod page with the extras it needs, and the
 * favorites and installed tabs built from local storage. open() waits until the tabs adapter
 * exists and the grid holds at least three sections, so every test starts from a loaded screen.
 * Rows of a RecyclerView are tapped with touch events built by hand, while grid and sub-section
 * views are clicked directly.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gcd.bint.activity.ModActivity;
import gcd.bint.activity.ModsBak;
import gcd.bint.model.ModModel;
import gcd.bint.util.DB;
import gcd.bint.util.ModManager;
import gcd.bint.view.adapter.ModsListAdapter;

/** M8 ModsBak, the older tabbed mods browser over the socket, started directly in the signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class ModsBakTest {

    @Rule
    public final Host host = new Host();

    private ModsBak open() {
        host.dashboard("ru-developer-session");
        ModsBak mods = host.start(ModsBak.class, new Intent());
        // The adapter and the grid fill asynchronously, and the first test reads the first three
        // sections, hence the wait for at least three.
        assertTrue(host.until(() -> mods.getModsTabsAdapter() != null
                && ((GridLayout) mods.findViewById(R.id.mods_sections_gridlayout)).getChildCount() >= 3, 10000));
        return mods;
    }

    private static View tab(ModsBak mods, int position) {
        // The adapter's item is a tab's whole page view; position 1 is the sections tab, 2 is
        // favorites and 3 is installed.
        return mods.getModsTabsAdapter().getItem(position);
    }

    /** The names of the mods a tab lists. */
    private static List<String> names(View tab) {
        // Reads names from the adapter rather than the attached views, so rows not yet laid out
        // still count.
        ModsListAdapter adapter = (ModsListAdapter) ((RecyclerView) tab.findViewById(R.id.mods_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).getName("en"));
        return names;
    }

    /** Taps a view in a list, as a finger would. */
    private static void tap(ViewGroup list, View child) {
        // The centre of the child, in the list's coordinates because left and top are relative to
        // the parent.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same point, 50 ms apart, reach the list's touch handling
        // the way a finger's tap does.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void sectionsSubSectionsSearchAndAModOpened() throws Exception {
        ModsBak mods = open();
        View content = tab(mods, 1);
        RecyclerView list = content.findViewById(R.id.mods_list);
        assertTrue(host.until(() -> list.getChildCount() > 0, 10000));
        assertEquals(mods.getString(R.string.mods_section_path_default), Host.texts(content.findViewById(R.id.sections_path)).get(0));

        GridLayout grid = mods.findViewById(R.id.mods_sections_gridlayout);
        // Section counts show as digit-only texts in the grid; filtering them out leaves the
        // names, of which the first three are checked.
        assertEquals(Arrays.asList("Interface", "Tanks", "Sounds"), Host.texts(grid).stream().filter(t -> !t.matches("\\d+")).toList().subList(0, 3));
        grid.getChildAt(0).performClick();
        host.step();
        ListView sub = grid.getChildAt(0).findViewById(R.id.sub_sections);
        // The sub-section list shows each name followed by its mod count; tapping Garage, child 1,
        // refills the same list with Garage's own sub-sections.
        assertEquals(Arrays.asList("Battle HUD", "3", "Garage", "0"), Host.texts(sub));
        sub.getChildAt(1).performClick();
        host.step();
        assertEquals(Arrays.asList("Hangar backgrounds", "2", "Garage music", "1"), Host.texts(sub));
        sub.getChildAt(0).performClick();
        // Hangar backgrounds shows a count of 2, and the list then holds those two mods, with the
        // path showing all three levels.
        assertTrue(host.until(() -> list.getChildCount() == 2, 10000));
        assertEquals(Arrays.asList("Night hangar", "Winter hangar"), names(content));
        assertEquals(Arrays.asList("Interface", "Garage", "Hangar backgrounds"), Host.texts(content.findViewById(R.id.sections_path)));

        ((SearchView) content.findViewById(R.id.search_view)).setQuery("camo", true);
        assertTrue(host.until(() -> names(content).size() >= 4 && list.getChildCount() > 1, 10000));
        assertEquals(Arrays.asList(mods.getString(R.string.mods_section_path_search), "camo"), Host.texts(content.findViewById(R.id.sections_path)));
        assertTrue(names(content).toString(), names(content).stream().allMatch(n -> n.endsWith("camo")));
        // Scrolling near the end loads the next page, raising the count from at least 4 to 8.
        list.scrollToPosition(3);
        assertTrue(host.until(() -> names(content).size() == 8, 10000));

        View row = list.getChildAt(list.getChildCount() - 1);
        String name = Host.texts(row.findViewById(R.id.name)).get(0);
        tap(list, row);
        assertTrue(host.until(() -> host.top() instanceof ModActivity, 10000));
        Intent intent = host.top().getIntent();
        // The "data" extra is the tapped mod's JSON, and "sections" holds every section of the
        // game.
        assertEquals(name, new ModModel(new JSONObject(intent.getStringExtra("data"))).getName("en"));
        JSONArray sections = new JSONArray(Host.call("/api/v3/mods/sections?game=wotb", null).body().string());
        assertEquals(sections.length(), ((HashMap<?, ?>) intent.getSerializableExtra("sections")).size());
    }

    @Test
    public void favoritesAndInstalledTabsListTheUsersMods() throws Exception {
        // Marks mod 5 as a favorite and mod 7 as installed before the screen opens, so each tab
        // title shows a count of 1.
        DB.favorites().encode("5", System.currentTimeMillis());
        ModManager.changeInstalledStateInDB(new ModModel(new JSONObject().put("id", 7).put("version", "1.0.0").put("name", new JSONObject())), true);
        ModsBak mods = open();
        assertTrue(Host.texts(mods.getTabLayout()).containsAll(Arrays.asList(
                String.format(mods.getString(R.string.mods_tab_favorites_title), 1), String.format(mods.getString(R.string.mods_tab_installed_title), 1))));
        mods.getTabLayout().getTabAt(2).select();
        // Lets the main looper run a second of posted work so the selected tab loads its mods.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(host.until(() -> names(tab(mods, 2)).equals(List.of("Winter hangar")), 10000));
        mods.getTabLayout().getTabAt(3).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(host.until(() -> names(tab(mods, 3)).equals(List.of("T-34 model")), 10000));
    }
}
