/*
 * Drives PCR, the loading-screen scanner, over frames built by LoadingScreen, testing both the
 * static isBattleLoadingScreen probe and the full asynchronous scan. Before each test the tank
 * catalogue JSON is fetched from the local server into StaticVars.TANKS_DATA. The pcr helper turns
 * every listener callback into an entry in the test's lists or flag, then blocks until finish or
 * the first error, so each test asserts afterwards on what those fields hold.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import gcd.bint.model.PlayerModel;
import gcd.bint.util.PCR;

/** PCR and ImageProcessing on made loading-screen frames: what counts as a loading screen, rows, platoons, tanks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PCRTest {

    /**
     * Supplies the server calls and the until polling used below.
     */
    @Rule
    public final Host host = new Host();

    /**
     * One "ally|enemy nickname tankname" string per row callback, in callback order.
     */
    private final List<String> read = new ArrayList<>();
    /**
     * Toast texts passed to error(); a non-empty list also ends pcr's wait.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Every batch from scannedPlayers is appended, so indexes follow the order players were
     * reported.
     */
    private final List<PCR.Player> scanned = new ArrayList<>();
    /**
     * Set by finish(). JUnit makes a fresh instance per test, so these fields never carry over
     * between tests.
     */
    private boolean finished;

    @Before
    public void tanks() throws Exception {
        // The response is closed by try-with-resources after its body is read once.
        try (Response tanks = Host.call("/tanks/tanks.json", null)) {
            StaticVars.TANKS_DATA = new JSONObject(tanks.body().string()).getJSONObject("data");
        }
    }

    /** Runs PCR on the frame and waits for its end: finish, or an error. */
    private void pcr(Bitmap frame) {
        // Only the callbacks the tests assert on record anything; prepare and averageRating are
        // left empty.
        new PCR(frame, new PCR.Listener() {
            public void prepare() {
            }

            public void error(String toast) {
                errors.add(toast);
            }

            public void finish() {
                finished = true;
            }

            public void readPlayerRow(PlayerModel model) {
                // An unnamed tank comes out as "[NULL]" here, as the expected list for "Mid"
                // shows.
                read.add((model.isAllies() ? "ally " : "enemy ") + model.getNickName() + " " + model.getTank().getName());
            }

            public void scannedPlayers(ArrayList<PCR.Player> players) {
                scanned.addAll(players);
            }

            public void averageRating(int r, int z) {
            }
        }).execute(RuntimeEnvironment.getApplication());
        // Finishing or failing both end the wait, so callers must still check which one happened;
        // after 10 s without either, the test fails.
        assertTrue(host.until(() -> finished || !errors.isEmpty(), 10000));
    }

    @Test
    public void aLoadingScreenHasAReadableFirstNickname() {
        Bitmap roster = LoadingScreen.roster().frame;
        assertTrue(PCR.isBattleLoadingScreen(roster).isFirstNicknameFounded);
        // a smaller display's frame is scaled to the scan layout
        assertTrue(PCR.isBattleLoadingScreen(Bitmap.createScaledBitmap(roster, 1280, 720, false)).isFirstNicknameFounded);

        // Neither an empty frame nor one whose first ally has the two-letter nickname "Al" counts
        // as a found first nickname.
        assertFalse(PCR.isBattleLoadingScreen(new LoadingScreen().frame).isFirstNicknameFounded);
        assertFalse(PCR.isBattleLoadingScreen(new LoadingScreen().player(true, 0, 1, "Al", 1).frame).isFirstNicknameFounded);
        // too short for the scan layout
        assertFalse(PCR.isBattleLoadingScreen(Bitmap.createBitmap(roster, 0, 0, 2560, 1200)).isFirstNicknameFounded);
    }

    @Test
    public void readsRowsPlatoonsAndTanksUntilAShortAllyNickname() {
        // Arguments run side, row, platoon, nickname, then a tank value; platoon 0 gives a player
        // with no platoon. The third ally "No" is two letters, and from it on no ally row is read,
        // so "Skipped" never shows up.
        pcr(new LoadingScreen().player(true, 0, 2, "Abc_{Zz}~09.x-Y Quite Lo", 3).player(true, 1, 0, "Mid", 12)
                .player(true, 2, 0, "No", 1).player(true, 3, 1, "Skipped", 1)
                .player(false, 0, 1, "Foe", 6).player(false, 1, 0, "Rear_Guard", 5).frame);
        // The error list is the failure message, so a failed scan shows its toasts.
        assertTrue(errors.toString(), finished);
        // The long nickname with brackets, tilde, dot and space is read intact; both enemy rows
        // are read even though the ally side stopped early.
        assertEquals(List.of("ally Abc_{Zz}~09.x-Y Quite Lo 121", "ally Mid [NULL]", "enemy Foe AT 8", "enemy Rear_Guard IS-6"), read);
        assertEquals(2, scanned.get(0).platoon.number);
        // Mid was built with platoon 0, so it has a null platoon rather than a platoon numbered 0.
        assertEquals(null, scanned.get(1).platoon);
        assertEquals(1, scanned.get(2).platoon.number);
        // Mid's tank id is 0, matching its "[NULL]" tank name above.
        assertEquals(List.of(2849, 0, 6721, 3329), scanned.stream().map(p -> p.tank_id).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void aFrameTooShortForTheScanLayoutEndsWithAnError() {
        // Same 1200-pixel-high crop the probe rejects in the first test; the scan answers with one
        // error instead of finishing.
        pcr(Bitmap.createBitmap(LoadingScreen.roster().frame, 0, 0, 2560, 1200));
        assertEquals(1, errors.size());
        assertFalse(finished);
    }

    @Test
    public void anUnreadableTankCellStopsTheScan() {
        // two lit points in one digit column of the second enemy's tank cell
        pcr(LoadingScreen.roster().point(2501, 193, 0, 8).frame);
        // The error is the tank-number string resource, and scannedPlayers was never called, so
        // the scan stops before reporting any player.
        assertEquals(List.of(RuntimeEnvironment.getApplication().getString(R.string.pcr_warning_toast_no_valid_params_tank_number)), errors);
        assertFalse(finished);
        assertTrue(scanned.isEmpty());
    }
}
