/*
 * Checks the mod page shown by ModActivity and the screens it leads to, on Robolectric against the
 * test server. Pages open with the section map and mod id the dashboard's mods log sends. Each
 * test compares what the page shows, or the intents it starts, with the mod JSON read back from
 * the API. Like and dislike are checked against the server after every tap, and thumbnails are
 * followed into the media pager and the video player. The rate prompt is driven through two
 * premium installs to its never-again state.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gcd.bint.activity.ChatsActivity;
import gcd.bint.activity.GetExternalFilesDirActivity;
import gcd.bint.activity.ModActivity;
import gcd.bint.activity.ModMediaActivity;
import gcd.bint.activity.ModModerationActivity;
import gcd.bint.activity.ModsActivity;
import gcd.bint.activity.ShopActivity;
import gcd.bint.activity.VideoPlayerActivity;
import gcd.bint.model.ChatMessage;
import gcd.bint.model.User;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.YouTube;
import gcd.bint.view.RateAppView;
import gcd.bint.view.adapter.ViewPagerAdapter;

/** M3 mod page, M7 media viewer and X1 rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class ModPageTest {

    @Rule
    public final Host host = new Host();

    /**
     * Maps each section id to its JSON text, as the page reads it from the sections extra.
     */
    private static HashMap<Integer, String> sections() throws Exception {
        JSONArray list = new JSONArray(Host.call("/api/v3/mods/sections?game=wotb", null).body().string());
        HashMap<Integer, String> sections = new HashMap<>();
        for (int i = 0; i < list.length(); i++) sections.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i).toString());
        return sections;
    }

    private static JSONObject mod(long id, String session) throws Exception {
        // Reads the mod as the given session sees it, so per-user fields such as user_like and
        // has_viewed_by_user belong to that user.
        return Host.get("/api/v3/mods?game=wotb&ids=" + id, session).getJSONArray("data").getJSONObject(0);
    }

    /** The page as the dashboard's mods log opens it: sections and a mod id. */
    private ModActivity page(long id) throws Exception {
        ModActivity page = host.start(ModActivity.class, new Intent().putExtra("sections", sections()).putExtra("mod_id", id));
        // The page loads the mod by id asynchronously; a non-empty name means loading has
        // finished.
        assertTrue(host.until(() -> Host.text(page, R.id.mod_name).length() > 0, 10000));
        return page;
    }

    private static boolean tinted(Activity activity, int id) {
        // The page marks an active icon with a color filter on its drawable, so a non-null filter
        // means viewed, liked or disliked.
        return ((ImageView) activity.findViewById(id)).getDrawable().getColorFilter() != null;
    }

    @Test
    public void pageFromTheModsListShowsTheModAndReportsTheView() throws Exception {
        // Read before the page opens, so its view counter is the value before this visit.
        JSONObject shown = mod(1, "ru-modmaker-session");
        ListView root = host.tile("ru-modmaker-session", R.id.mods).findViewById(R.id.sections);
        assertTrue(host.until(() -> root.getChildCount() > 0, 10000));
        root.getChildAt(0).performClick();
        host.step();
        // Clicking a root section opens a nested ModsActivity, whose first section then shows the
        // mod list.
        ModsActivity nested = (ModsActivity) host.top();
        ((ListView) nested.findViewById(R.id.sections)).getChildAt(0).performClick();
        RecyclerView list = nested.findViewById(R.id.mods);
        assertTrue(host.until(() -> list.getChildCount() > 0, 10000));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Taps every laid-out row whose texts include the mod's English name.
            if (Host.texts(list.getChildAt(i)).contains(shown.getJSONObject("name").getString("en"))) host.tap(list.getChildAt(i));
        }

        ModActivity page = (ModActivity) host.top();
        // The views icon turns tinted once the page has reported the view.
        assertTrue(host.until(() -> tinted(page, R.id.counter_of_views_image), 10000));
        List<String> texts = Host.texts(page.getWindow().getDecorView());
        for (String text : new String[]{"ID: 1", shown.getJSONObject("name").getString("en"), "Interface", "Battle HUD",
                "Author: " + shown.getJSONObject("author").getString("name"), "Images: " + shown.getJSONArray("images").length(),
                "Videos: " + shown.getJSONArray("videos").length(), "Version: " + shown.getString("version"),
                "Game version: " + shown.getString("compatibility")}) {
            assertTrue(text, texts.contains(text));
        }
        String[] counters = {"counter_of_views", "counter_of_likes", "counter_of_dislikes", "counter_of_comments", "counter_of_installations", "counter_of_deletions"};
        int[] views = {R.id.counter_of_views, R.id.counter_of_likes, R.id.counter_of_dislikes, R.id.counter_of_comments, R.id.counter_of_installation, R.id.counter_of_deletion};
        // Each counter must show the same field formatted by Converter.numberFormat; the field
        // name is the failure message.
        for (int i = 0; i < views.length; i++) assertEquals(counters[i], Converter.numberFormat(shown.getLong(counters[i])), Host.text(page, views[i]));
        // Mod 1 shows three media tiles.
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.images_and_videos)).getChildCount());
        JSONObject counted = mod(1, "ru-modmaker-session");
        // the stand-in counts a user's view once
        assertEquals(shown.getLong("counter_of_views") + (shown.getBoolean("has_viewed_by_user") ? 0 : 1), counted.getLong("counter_of_views"));
        assertTrue(counted.getBoolean("has_viewed_by_user"));
    }

    @Test
    public void pageOpensFromTheModsLogAndAsAModerationPreview() throws Exception {
        RecyclerView log = host.dashboard("eu-moderator-session").findViewById(R.id.mods_log_list);
        assertTrue(host.until(() -> log.getChildCount() > 0, 10000));
        log.getChildAt(0).performClick();
        assertTrue(host.until(() -> host.top() instanceof ModActivity, 10000));
        ModActivity fromLog = (ModActivity) host.top();
        // The log's first entry names, by itemId, the mod that the tapped first row opens.
        long id = new JSONObject(Host.call("/api/v3/mods/logs?game=wotb", null).body().string()).getJSONArray("data").getJSONObject(0).getLong("itemId");
        assertTrue(host.until(() -> Host.text(fromLog, R.id.mod_name).length() > 0, 10000));
        assertEquals("ID: " + id, Host.text(fromLog, R.id.mod_id));
        assertEquals(mod(id, "eu-moderator-session").getJSONObject("name").getString("en"), Host.text(fromLog, R.id.mod_name));

        // An empty form, as the moderation screen would send it; the preview fills the blanks with
        // placeholders such as --- and 1.0.0.
        JSONObject form = new JSONObject("{\"game\":\"wotb\",\"section\":0,\"version\":\"\",\"author\":{\"name\":\"\"},"
                + "\"name\":{\"ru\":\"\",\"en\":\"\"},\"desc\":{\"small\":{\"ru\":\"\",\"en\":\"\"},\"full\":{\"ru\":\"\",\"en\":\"\"}},"
                + "\"compatibility\":\"\",\"links\":{}}");
        ModActivity preview = host.start(ModActivity.class, new Intent().putExtra("is_preview", true)
                .putExtra("sections", sections()).putExtra("data", form.toString()));
        List<String> texts = Host.texts(preview.getWindow().getDecorView());
        for (String text : new String[]{"---", "Preview section", "1,000,000", "Version: 1.0.0", "Game version: 1.0.0"}) {
            assertTrue(text, texts.contains(text));
        }
        // The preview hides both the edit button and the download request.
        assertFalse(preview.findViewById(R.id.edit).isShown());
        assertFalse(preview.findViewById(R.id.download_request_layout).isShown());
    }

    @Test
    public void likeAndDislikeToggleAndTheCountersFollowTheServer() throws Exception {
        host.dashboard("eu-tester-session");
        ModActivity page = page(2);
        // like, dislike instead, take the dislike back, like, take the like back
        int[] taps = {R.id.counter_of_likes_image, R.id.counter_of_dislikes_image, R.id.counter_of_dislikes_image,
                R.id.counter_of_likes_image, R.id.counter_of_likes_image};
        // Expected user_like after each tap: 1 for like, 0 for dislike, -1 for neither; tapping
        // the active icon again takes the vote back, as at taps 2 and 4.
        int[] votes = {1, 0, -1, 1, -1};
        for (int i = 0; i < taps.length; i++) {
            int vote = votes[i];
            page.findViewById(taps[i]).performClick();
            // Only the icon matching the vote is tinted; at -1 neither is.
            assertTrue(host.until(() -> tinted(page, R.id.counter_of_likes_image) == (vote == 1)
                    && tinted(page, R.id.counter_of_dislikes_image) == (vote == 0), 10000));
            JSONObject server = mod(2, "eu-tester-session");
            assertEquals(vote, server.getInt("user_like"));
            // The counters must equal the server's strings after every tap, not a locally
            // incremented value.
            assertEquals("likes after tap " + i, server.getString("counter_of_likes"), Host.text(page, R.id.counter_of_likes));
            assertEquals("dislikes after tap " + i, server.getString("counter_of_dislikes"), Host.text(page, R.id.counter_of_dislikes));
        }
    }

    @Test
    public void favoriteShareCommentsEditAndBuyPremium() throws Exception {
        host.dashboard("ru-modmaker-session");
        ModActivity page = page(2);
        page.findViewById(R.id.favorites_button).performClick();
        // The favorite is stored locally in DB.favorites under the id as a string, and a second
        // tap removes it.
        assertTrue(DB.favorites().containsKey("2"));
        assertEquals(R.drawable.ic_star_orange, shadowOf(((ImageView) page.findViewById(R.id.favorites_button)).getDrawable()).getCreatedFromResId());
        page.findViewById(R.id.favorites_button).performClick();
        assertFalse(DB.favorites().containsKey("2"));

        String name = mod(2, "ru-modmaker-session").getJSONObject("name").getString("en");
        page.findViewById(R.id.share_button).performClick();
        // Share goes through a chooser that wraps the send intent.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the English name followed by the mod's link on the next line.
        assertEquals(name + "\nhttps://sharelink.example/id/2", share.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.counter_of_comments_image).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatsActivity.class.getName(), chat.getComponent().getClassName());
        // Comments open the chat screen on the mod channel, with the mod id as the room.
        assertEquals(ChatMessage.Channel.MOD, chat.getSerializableExtra("channel"));
        assertEquals("2", chat.getStringExtra("room"));

        assertTrue(page.findViewById(R.id.edit).isShown());
        page.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(ModModerationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, new JSONObject(edit.getStringExtra("data")).getLong("id"));
        // The edit intent carries the mod data and the whole section map, 9 sections here.
        assertEquals(9, ((HashMap<?, ?>) edit.getSerializableExtra("sections")).size());

        page.findViewById(R.id.buy_premium).performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editShowsOnlyForTheOwnerOrADeveloper() throws Exception {
        host.dashboard("ru-modmaker-session");
        // The same account sees edit on mod 2 but not on mod 8, while a developer account sees it
        // on mod 8.
        assertTrue(page(2).findViewById(R.id.edit).isShown());
        assertFalse(page(8).findViewById(R.id.edit).isShown());
        host.dashboard("ru-developer-session");
        assertTrue(page(8).findViewById(R.id.edit).isShown());
    }

    @Test
    public void gameIconLaunchesTheGameWhenItIsInstalled() throws Exception {
        host.dashboard("na-administrator-session");
        // The game icon stays hidden until the game is installed.
        assertFalse(page(2).findViewById(R.id.game).isShown());

        host.installGame();
        ModActivity compatible = page(2);
        assertFalse(compatible.findViewById(R.id.not_compatible).isShown());
        // Mod 3's game version does not match, so its page shows the not-compatible mark.
        assertTrue(page(3).findViewById(R.id.not_compatible).isShown());
        compatible.findViewById(R.id.game).performClick();
        Intent launch = shadowOf(compatible).getNextStartedActivity();
        // The icon launches the installed game's launcher component.
        assertEquals(Host.GAME_LAUNCHER, launch.getComponent());
    }

    @Test
    public void mediaTileOpensTheViewerOnThatItemAndAVideoPlays() throws Exception {
        host.dashboard("ru-developer-session");
        ModActivity page = page(1);
        ViewGroup strip = page.findViewById(R.id.images_and_videos);
        ImageView thumbnail = strip.getChildAt(0).findViewById(R.id.image);
        // The first tile is a video, marked by the visible youtube overlay.
        assertTrue(strip.getChildAt(0).findViewById(R.id.youtube).isShown());
        assertTrue(host.until(() -> thumbnail.getDrawable() != null, 10000));
        // Tapping the third tile opens the viewer on index 2, the same item.
        strip.getChildAt(2).performClick();
        host.step();
        ModMediaActivity media = (ModMediaActivity) host.top();
        ViewPager pager = media.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        ImageView image = ((ViewPagerAdapter) pager.getAdapter()).getItem(2).findViewById(R.id.image);
        assertTrue(host.until(() -> image.getDrawable() != null, 10000));

        pager.setCurrentItem(0);
        host.step();
        View video = null;
        // Searches only the pager's attached children, which hold the current page and its
        // neighbours; the one with a visible overlay is the video.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.youtube).isShown()) video = pager.getChildAt(i).findViewById(R.id.youtube);
        }
        assertNotNull(video);
        video.performClick();
        host.step();
        assertTrue(host.top() instanceof VideoPlayerActivity);
        // The player gets only the video id.
        assertEquals("dQw4w9WgXcQ", host.top().getIntent().getStringExtra("video_id"));
    }

    @Test
    public void aVideoLinksThumbnailsTakeOnlyItsId() {
        String thumbnail = "https://img.youtube.com/vi/dQw4w9WgXcQ/hqdefault.jpg";
        // Extra parameters such as t are dropped, so both link forms give the same HQ thumbnail.
        assertEquals(thumbnail, YouTube.get("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=30s").HQ);
        assertEquals(thumbnail, YouTube.get("https://youtu.be/dQw4w9WgXcQ?t=30").HQ);
    }

    @Test
    public void videoLinksWithAStartTimeOrMoreParametersPlayTheirVideo() throws Exception {
        JSONArray videos = new JSONArray().put("https://youtu.be/dQw4w9WgXcQ?t=42").put("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42s");
        ModMediaActivity media = host.start(ModMediaActivity.class, new Intent().putExtra("videos", videos.toString()));
        ViewPager pager = media.findViewById(R.id.viewpager);
        for (int i = 0; i < videos.length(); i++) {
            ((ViewPagerAdapter) pager.getAdapter()).getItem(i).findViewById(R.id.youtube).performClick();
            host.step();
            assertEquals(videos.getString(i), "dQw4w9WgXcQ", host.top().getIntent().getStringExtra("video_id"));
        }
    }

    @Test
    public void signedOutMeanwhileLikeAndDislikeSendNothing() throws Exception {
        host.dashboard("eu-tester-session");
        ModActivity page = page(2);
        // The vote is read before signing out, as the value the taps must not change.
        int vote = mod(2, "eu-tester-session").getInt("user_like");
        // as a logout on another screen leaves it
        User.instance().setSessionId(null);
        page.findViewById(R.id.counter_of_likes_image).performClick();
        page.findViewById(R.id.counter_of_dislikes_image).performClick();
        host.step();
        // With no session both taps send nothing, so the server's vote stays the same.
        assertEquals(vote, mod(2, "eu-tester-session").getInt("user_like"));
    }

    @Test
    public void rateAppPromptAfterAnInstallUntilNeverShowAgain() throws Exception {
        // premium: no waiting before a download
        String session = Host.signIn("asia");
        // Premium for one day (86 400 000 ms) removes the wait before each download; the finally
        // block revokes it.
        Host.test("premium", "session", session, "premium", String.valueOf(System.currentTimeMillis() + 86400000L));
        try {
            host.dashboard(session);
            File packs = host.installGame();

            // A star opens the store page; Later and Never show again put the prompt away once its countdown is over.
            RateAppView rate = install(6, packs);
            // Ten seconds lets the prompt's countdown end so its buttons respond.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            rate.findViewById(R.id.star4).performClick();
            // A star opens this app's store page as a view intent.
            assertEquals("market://details?id=gcd.bint", shadowOf((Activity) rate.getContext()).getNextStartedActivity().getDataString());
            rate.findViewById(R.id.later).performClick();
            assertNull(rate.getParent());

            rate = install(4, packs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            rate.findViewById(R.id.dont_show_again).performClick();
            assertNull(rate.getParent());
            // Never show again is kept as a flag in DB.main.
            assertTrue(DB.main().getBoolean("rate_app_dont_show_again", false));

            // With the flag set, a third install shows no prompt and install returns null.
            assertNull(install(9, packs));
        } finally {
            Host.test("premium", "session", session, "premium", "0");
        }
    }

    /** Taps the action button and Yes in its dialog, the newest one (a hidden one stays until its animation ends). */
    private void confirm(ModActivity page, View action) {
        action.performClick();
        host.step();
        ViewGroup content = page.findViewById(android.R.id.content);
        // Takes the last child of the content view as the newest dialog.
        content.getChildAt(content.getChildCount() - 1).findViewById(R.id.positive).performClick();
        host.step();
    }

    /**
     * Downloads and installs the mod from its page, the game folder handed back as the folder lookup returns it;
     * the rate prompt 3 s later, if any.
     */
    private RateAppView install(long id, File packs) throws Exception {
        ModActivity page = page(id);
        TextView action = page.findViewById(R.id.action_button);
        assertTrue(host.until(action::isShown, 10000));
        confirm(page, action);
        // The first confirmation downloads; the label reads Install once the archive is in place.
        assertTrue(host.until(() -> action.getText().toString().equals(page.getString(R.string.install)), 10000));
        confirm(page, action);
        // Instead of running the folder lookup screen, hands its result straight back with status
        // OK and the given folder, which the install then uses.
        shadowOf(page).receiveResult(new Intent(page, GetExternalFilesDirActivity.class), Activity.RESULT_OK, new Intent()
                .putExtra("status", GetExternalFilesDirActivity.Status.OK).putExtra("action", 1).putExtra("dir", packs));
        assertTrue(host.until(() -> action.getText().toString().equals(page.getString(R.string.delete)), 10000));
        // The prompt is added 3 s after the install finishes, so the clock is advanced before
        // looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewGroup content = page.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof RateAppView) return (RateAppView) content.getChildAt(i);
        }
        // Null means no prompt was added to the content view.
        return null;
    }
}
