/*
 * Drives the mods screen under Robolectric: each test opens it from the dashboard's Mods tile or
 * starts it directly, waits for the section list to fill, then clicks rows to go down the section
 * tree or to page through a leaf section's mods. Expected rows and totals come from the same
 * sections and mods endpoints the app reads, so the assertions follow the server's data rather
 * than fixed numbers. The recursive mods helper rebuilds the per-section totals the rows show.
 * Favorites and installed mods are written through DB before the screen opens, so the marks bound
 * into the rows can be checked.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gcd.bint.activity.ModActivity;
import gcd.bint.activity.ModModerationActivity;
import gcd.bint.activity.ModsActivity;
import gcd.bint.util.DB;
import gcd.bint.util.io.GZip;

/** M1 section tree and M2 mods of a leaf section, from the dashboard's Mods tile. */
@RunWith(RobolectricTestRunner.class)
public class ModsTest {

    /**
     * Supplies the signed-in dashboard, activity starting and the polling waits that every test
     * here relies on.
     */
    @Rule
    public final Host host = new Host();

    private ModsActivity mods(String session) {
        // The tile's activity is cast to ModsActivity, so a tile that opened another screen would
        // fail here with a ClassCastException.
        ModsActivity mods = (ModsActivity) host.tile(session, R.id.mods);
        // Returns only once at least one section row is laid out, because callers click rows by
        // child index straight away.
        assertTrue(host.until(() -> ((ListView) mods.findViewById(R.id.sections)).getChildCount() > 0, 10000));
        return mods;
    }

    /** Opens the section of that row; a parent section opens the next level. */
    private ModsActivity open(ModsActivity screen, int row) {
        ((ListView) screen.findViewById(R.id.sections)).getChildAt(row).performClick();
        // The click starts a new ModsActivity, so the step lets it come up before host.top() reads
        // it, and the new screen's own list is then waited for.
        host.step();
        ModsActivity top = (ModsActivity) host.top();
        assertTrue(host.until(() -> ((ListView) top.findViewById(R.id.sections)).getChildCount() > 0, 10000));
        return top;
    }

    /**
     * Each row's texts are joined with " | ", so a row showing "Sounds" and "Sections: 0, mods: 4"
     * becomes "Sounds | Sections: 0, mods: 4", the form the expected lists are written in.
     */
    private static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(String.join(" | ", Host.texts(list.getChildAt(i))));
        return rows;
    }

    /** The mods of a section and of all sections below it, as the stand-in counts them. */
    private static int mods(JSONArray tree, int section) throws Exception {
        // Adds a section's own mods_count to the totals of every section whose parent it is,
        // recursively: if section 1 has 2 mods and its children 4 and 5 have 3 and 1, the result
        // is 2 + 3 + 1 = 6.
        int count = 0;
        for (int i = 0; i < tree.length(); i++) {
            JSONObject s = tree.getJSONObject(i);
            if (s.getInt("id") == section) count += s.getInt("mods_count");
            if (s.getInt("parent") == section) count += mods(tree, s.getInt("id"));
        }
        return count;
    }

    @Test
    public void sectionTreeNestedSectionsSearchAndAddMod() throws Exception {
        // A mod maker's session, since the add button checked at the end of this test is shown
        // only to mod makers, administrators and developers.
        ModsActivity root = mods("ru-modmaker-session");
        ListView sections = root.findViewById(R.id.sections);
        // The tree is fetched with no session; it supplies the recursive totals used in the
        // expected root and child rows.
        JSONArray tree = new JSONArray(Host.call("/api/v3/mods/sections?game=wotb", null).body().string());
        assertEquals(List.of("Interface | Sections: 2, mods: " + mods(tree, 1), "Tanks | Sections: 2, mods: " + mods(tree, 2),
                "Sounds | Sections: 0, mods: " + mods(tree, 3)), rows(sections));

        // The search field only logs what is typed: an empty search and one without a match leave the screen as it was.
        SearchView search = root.findViewById(R.id.search_view);
        // Passing true submits each query, so both the empty and the unmatched search go through
        // the submit path before the state is compared.
        search.setQuery("", true);
        search.setQuery("no such mod", true);
        host.step();
        // Three rows still listed, no mods loaded and the tips still visible: neither search
        // changed the screen.
        assertEquals(3, sections.getCount());
        assertEquals(0, ((RecyclerView) root.findViewById(R.id.mods)).getAdapter().getItemCount());
        assertTrue(root.findViewById(R.id.mods_tips).isShown());

        // Row 0 of the root (Interface) and then row 1 of its children reach the section whose
        // leaf children are 8 and 9.
        ModsActivity garage = open(open(root, 0), 1);
        assertEquals(List.of("Hangar backgrounds | Sections: 0, mods: " + mods(tree, 8), "Garage music | Sections: 0, mods: " + mods(tree, 9)),
                rows(garage.findViewById(R.id.sections)));
        // The child screen receives the id of the section whose children it lists, here 5.
        assertEquals(5, garage.getIntent().getIntExtra("parent_section", 0));

        // The button is checked on the root screen, which stays alive under the child screens
        // opened above.
        View add = root.findViewById(R.id.add_mod);
        assertTrue(add.isShown());
        add.performClick();
        Intent moderation = shadowOf(root).getNextStartedActivity();
        assertEquals(ModModerationActivity.class.getName(), moderation.getComponent().getClassName());
        // The moderation screen gets a map of nine sections, the same size ModActivity receives in
        // the paging test.
        assertEquals(9, ((HashMap<?, ?>) moderation.getSerializableExtra("sections")).size());
    }

    @Test
    public void addModButtonOnlyForModMakersAdministratorsAndDevelopers() {
        // Each case pairs a session with whether the add button should show; the session string is
        // the assertion message, so a failure names the role.
        String[][] cases = {{"eu-moderator-session", "false"}, {"asia-user-session", "false"},
                {"na-administrator-session", "true"}, {"ru-developer-session", "true"}};
        for (String[] c : cases) assertEquals(c[0], Boolean.parseBoolean(c[1]), mods(c[0]).findViewById(R.id.add_mod).isShown());
    }

    @Test
    public void leafSectionPagesOnScrollWithMarksAndARowOpensTheMod() throws Exception {
        // The first page of section 6 is fetched with the page size the screen is expected to load
        // (10), to know which mods land in rows 0 to 2 and the section's full total.
        JSONObject skins = Host.get("/api/v3/mods?game=wotb&section=6&page=1&limit=10", "ru-modmaker-session");
        int total = skins.getJSONObject("meta").getInt("total");
        JSONArray first = skins.getJSONArray("data");
        // Marks the mod in row 1 as a favorite by storing its id with a timestamp before the
        // screen opens, so the adapter reads it when binding.
        DB.favorites().encode(first.getJSONObject(1).getString("id"), System.currentTimeMillis());
        // Stores a gzipped install record for the mod in row 2 under DB.mod(id), which is what
        // gives that row's install icon a color filter.
        DB.mods().encode(DB.mod(first.getJSONObject(2).getLong("id")), GZip.compress("{\"version\":\"1.0.0\",\"installed_at\":1}"));
        // Root row 1 is Tanks; its leaf sections are then clicked on the returned screen.
        ModsActivity tanks = open(mods("ru-modmaker-session"), 1);
        RecyclerView list = tanks.findViewById(R.id.mods);

        ((ListView) tanks.findViewById(R.id.sections)).getChildAt(0).performClick();
        // Row 0 of Tanks is the section fetched above; the wait needs a full first page and at
        // least three laid-out rows, because rows 0 to 2 are inspected next.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 2, 10000));
        assertEquals(first.getJSONObject(0).getJSONObject("name").getString("en"), ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Row 0 has no favorite record, so it shows the plain star, and row 1 the orange one.
        assertEquals(R.drawable.ic_star, star(list, 0));
        assertEquals(R.drawable.ic_star_orange, star(list, 1));
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.counter_of_installation_image)).getDrawable().getColorFilter());
        assertNotNull(((ImageView) list.getChildAt(2).findViewById(R.id.counter_of_installation_image)).getDrawable().getColorFilter());
        // Rows scrolled in reuse the holders of those scrolled out (the installed mod's among them): each shows its own
        // mod's mark, and the spinner until its own image arrives.
        assertTrue(host.until(() -> IntStream.range(0, list.getChildCount()).allMatch(i -> list.getChildAt(i).findViewById(R.id.image_loading).getVisibility() == View.GONE), 10000));
        // Six scrolls of a third of the list's height each; before each one the last visible
        // position is kept, so rows bound during the scroll (position > last) can be told from
        // those already shown.
        for (int step = 0; step < 6; step++) {
            int last = ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
            list.scrollBy(0, list.getHeight() / 3);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                int position = list.getChildAdapterPosition(row);
                // Only adapter position 2 may carry the filter, whichever recycled holder now
                // shows it.
                assertEquals(position == 2, ((ImageView) row.findViewById(R.id.counter_of_installation_image)).getDrawable().getColorFilter() != null);
                if (position > last) assertEquals(View.VISIBLE, row.findViewById(R.id.image_loading).getVisibility());
            }
        }
        list.scrollToPosition(9);
        // Reaching the end of the first page must keep loading pages until the adapter holds the
        // section's meta total.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == total, 10000));

        // Another section, then this one again: paging starts over and still goes on.
        ((ListView) tanks.findViewById(R.id.sections)).getChildAt(1).performClick();
        // The models section's total is read without page arguments; only meta.total is used.
        int models = Host.get("/api/v3/mods?game=wotb&section=7", "ru-modmaker-session").getJSONObject("meta").getInt("total");
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == models, 10000));
        ((ListView) tanks.findViewById(R.id.sections)).getChildAt(0).performClick();
        // Coming back to section 6 must reset the list to a fresh first page of 10, not keep the
        // earlier full list.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 2, 10000));
        list.scrollToPosition(9);
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == total, 10000));

        list.scrollToPosition(0);
        // After scrolling back to the top the step lays the rows out again, so child 1 is the
        // favorite mod from the first page.
        host.step();
        host.tap(list.getChildAt(1));
        assertTrue(host.top() instanceof ModActivity);
        Intent page = host.top().getIntent();
        // ModActivity receives the tapped mod as a JSON string in "data", and its id must match
        // row 1's.
        assertEquals(first.getJSONObject(1).getLong("id"), new JSONObject(page.getStringExtra("data")).getLong("id"));
        assertEquals(9, ((HashMap<?, ?>) page.getSerializableExtra("sections")).size());
    }

    @Test
    public void anEmptySectionEndsItsLoadingAndASecondPickDropsTheFirst() throws Exception {
        // The dashboard is opened first so the session is signed in before ModsActivity is started
        // directly.
        host.dashboard("ru-modmaker-session");
        // Tanks with a third section, new and still without mods
        JSONArray tree = new JSONArray(Host.call("/api/v3/mods/sections?game=wotb", null).body().string());
        // Appending inside the loop is harmless: the copy has id 10, so the loop never copies it
        // again, and the copy is built from toString() so section 7 itself stays unchanged.
        for (int i = 0; i < tree.length(); i++) {
            if (tree.getJSONObject(i).getInt("id") == 7) tree.put(new JSONObject(tree.getJSONObject(i).toString()).put("id", 10).put("position", 3));
        }
        // The altered tree goes in as sections_data, so the screen shows section 10 without the
        // server knowing it, which makes its mods request come back empty.
        ModsActivity tanks = host.start(ModsActivity.class, new Intent().putExtra("parent_section", 2).putExtra("sections_data", tree.toString()));
        ListView sections = tanks.findViewById(R.id.sections);
        RecyclerView list = tanks.findViewById(R.id.mods);
        assertTrue(host.until(() -> sections.getChildCount() == 3, 10000));

        sections.getChildAt(2).performClick();
        // An empty result must still hide the mods spinner and bring back the tips.
        assertTrue(host.until(() -> !tanks.findViewById(R.id.mods_loading).isShown() && tanks.findViewById(R.id.mods_tips).isShown(), 10000));

        // Skins, then at once Models: only the models are listed
        sections.getChildAt(0).performClick();
        // The second click follows the first with no wait, so the skins request is still pending
        // when models are picked.
        sections.getChildAt(1).performClick();
        int models = Host.get("/api/v3/mods?game=wotb&section=7", "ru-modmaker-session").getJSONObject("meta").getInt("total");
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == models, 10000));
        // A false result over the next second shows the count stays at the models' total: the late
        // skins response is not added.
        assertFalse(host.until(() -> list.getAdapter().getItemCount() != models, 1000));
    }

    @Test
    public void aFailedSectionsRequestStopsTheSpinner() throws Exception {
        // the screen's HTTP client is made with the app's requests sent to a port nothing listens on
        StandInServer.offline(() -> {
            // Started directly with an empty intent inside offline, so the sections request fails.
            ModsActivity mods = host.start(ModsActivity.class, new Intent());
            // The failure must hide the sections spinner within the wait.
            assertTrue(host.until(() -> !mods.findViewById(R.id.sections_loading).isShown(), 10000));
        });
    }

    /**
     * Gives the drawable resource the row's favorites icon was created from, so favorite and plain
     * stars can be compared by id.
     */
    private static int star(RecyclerView list, int row) {
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.favorites)).getDrawable()).getCreatedFromResId();
    }
}
