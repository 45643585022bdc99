/*
 * Drives the mod comments screen end to end against the test server. It signs in through the
 * dashboard and waits for the socket to connect. It then opens the comments activity with a mod
 * fetched from the API and checks the title and the order of the loaded history. Finally it checks
 * that a sent comment appears on top of the list and first in the server's own history.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gcd.bint.activity.ModCommentsActivity;
import gcd.bint.service.SocketService;

/** M9 mod comments: started directly (nothing in the app starts it), signed in with the socket up. */
@RunWith(RobolectricTestRunner.class)
public class ModCommentsTest {

    @Rule
    public final Host host = new Host();

    /**
     * Fetches page 1 of room 2's mod-channel history afresh on every call, so the last assertion
     * sees what the send stored; index 0 is the newest message.
     */
    private static JSONArray history() throws Exception {
        return Host.get("/api/v3/chat/history?game=wotb&channel=mod&room=2&page=1", "eu-tester-session").getJSONArray("data");
    }

    @Test
    public void historyLiveCommentsAndSending() throws Exception {
        host.dashboard("eu-tester-session");
        // Sending and live updates depend on the socket, so it must be connected before the
        // activity starts; until polls for up to 10 000 ms.
        assertTrue(host.until(() -> SocketService.Control.instance().isConnected(), 10000));
        JSONObject mod = Host.get("/api/v3/mods?game=wotb&ids=2", "eu-tester-session").getJSONArray("data").getJSONObject(0);
        ModCommentsActivity comments = host.start(ModCommentsActivity.class, new Intent().putExtra("mod", mod.toString()));
        assertEquals("Comments: " + mod.getJSONObject("name").getString("en"), ((TextView) comments.findViewById(R.id.top_info)).getText().toString());

        // newest first
        RecyclerView list = comments.findViewById(R.id.messages);
        JSONArray history = history();
        // Waits for the adapter count to match the server's history and for at least one row to be
        // laid out; without the second condition getChildAt(0) could be null.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == history.length() && list.getChildCount() > 0, 10000));
        String newest = history.getJSONObject(0).getString("message");
        assertTrue(Host.texts(list.getChildAt(0)).contains(newest));

        TextView input = comments.findViewById(R.id.input);
        input.setText("Works on 7.0 too");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The input is cleared right on the send action, before any server reply arrives.
        assertEquals("", input.getText().toString());
        // Compared with the history snapshot taken before sending, exactly one more item means the
        // sent comment arrived.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == history.length() + 1, 10000));
        List<String> row = Host.texts(list.getChildAt(0));
        assertTrue(row.toString(), row.contains("Works on 7.0 too") && row.contains("Tester_EU"));
        assertEquals("Works on 7.0 too", history().getJSONObject(0).getString("message"));
    }
}
