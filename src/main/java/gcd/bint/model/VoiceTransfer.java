/*
 * Handles voice chat from one participant, named by nickname, within one session. The constructor
 * subscribes to two socket events whose names carry the session id. One event shows or hides that
 * participant's talking indicator; the other, registered only when the nickname differs from the
 * local user's, feeds audio bytes to a player. destroy() stops playback, drops both subscriptions
 * and hides the indicator.
 */
package gcd.bint.model;

import android.os.Handler;
import android.os.Looper;

import gcd.bint.service.BINTService;
import gcd.bint.service.SocketService;
import gcd.bint.util.Converter;
import gcd.bint.util.audio.VoicePlayer;
import gcd.bint.util.audio.VoiceRecorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VoiceTransfer {
    private final BINTService context;
    private final String nickname, EVENT_VOICE_TRANSFER, EVENT_CHAT_VOICE;
    private final boolean isOtherUser;
    private final ByteArrayOutputStream baos;
    private final Handler handler;

    public VoiceTransfer(final BINTService context, long sessionId, String nickname) {
        this.handler = new Handler(Looper.getMainLooper());
        this.baos = new ByteArrayOutputStream();
        this.context = context;

        final String nick = User.instance().getNickName();
        this.nickname = nickname;
        // Case-insensitive match against the local user's nickname; on a match no audio listener
        // is registered, so a user does not hear their own voice. User.instance() must already
        // hold a nickname here.
        this.isOtherUser = !nick.equalsIgnoreCase(nickname);

        // Event names join a fixed prefix with the session id, for example "chat_voice-42" for
        // session 42.
        this.EVENT_CHAT_VOICE = "chat_voice-" + sessionId;
        this.EVENT_VOICE_TRANSFER = "voice_data_transfer-" + sessionId;

        onEventChatVoice();
        onEventVoiceTransfer();
    }

    ///////////////////////////////////////////////////////////////////
    // EVENT CHAT VOICE START
    ///////////////////////////////////////////////////////////////////

    private void onEventChatVoice() {
        SocketService.Control.instance().on(EVENT_CHAT_VOICE,
                new SocketService.EmitterListener() {
                    @Override
                    public void call(byte[] data) {
                        final JSONObject json = Converter.newJSONObject(data);
                        // A null result, a payload without "action", or any action other than
                        // "start" or "stop" is ignored.
                        if (json != null && json.has("action")) {
                            try {
                                switch (json.getString("action")) {
                                    case "start":
                                        indicatorVisibility(true);
                                        break;
                                    case "stop":
                                        indicatorVisibility(false);
                                        break;
                                }
                            } catch (JSONException e) {
                                Timber.e(e);
                            }
                        }
                    }
                });
    }

    private void offEventIndicator() {
        // Unsubscribes only when a listener is registered, so destroy after mute skips the second
        // call.
        if (SocketService.Control.instance().hasListeners(EVENT_CHAT_VOICE))
            SocketService.Control.instance().off(EVENT_CHAT_VOICE);
    }

    ///////////////////////////////////////////////////////////////////
    // EVENT VOICE TRANSFER START
    ///////////////////////////////////////////////////////////////////

    private void onEventVoiceTransfer() {
        Timber.d("isOtherUser: %b", isOtherUser);

        if (isOtherUser)
            SocketService.Control.instance().on(EVENT_VOICE_TRANSFER,
                    new SocketService.EmitterListener() {
                        @Override
                        public void call(byte[] data) {
                            play(data);
                        }
                    });
    }

    private void offEventVoiceTransfer() {
        if (SocketService.Control.instance().hasListeners(EVENT_VOICE_TRANSFER))
            SocketService.Control.instance().off(EVENT_VOICE_TRANSFER);
    }

    ///////////////////////////////////////////////////////////////////
    // TRANSFER seq audio data to player
    ///////////////////////////////////////////////////////////////////

    private VoicePlayer player;

    /**
     * @param data Фрагмент аудиоданных; накапливается и передаётся плееру порциями от 512 байт
     */
    public void play(byte[] data) {
        // Audio arriving while the local recorder is active is dropped, not buffered.
        if (VoiceRecorder.isRecording)
            return;

        // Restarts a one-second timer on every chunk; the stop runnable runs only after a full
        // second passes with no chunk.
        handler.removeCallbacks(stop);
        handler.postDelayed(stop, 1000);

        // Created and started on the first chunk after a stop, then reused until stop clears it.
        if (player == null) // защита от создания экземпляров
            (player = new VoicePlayer()).execute();

        try {
            baos.write(data);
        } catch (IOException e) {
            Timber.e(e);
        }

        // Passes the whole buffer on once it holds 512 bytes or more, then empties it; chunks of
        // 200, 200 and 200 bytes are held as 200 and 400, then sent as 600.
        data = baos.toByteArray();
        if (data.length >= 512) {
            player.play(data);
            baos.reset();
        }
    }

    public void stop() {
        // Posted rather than run, so player teardown happens on the main thread.
        handler.post(stop);
    }

    /**
     * Only the audio subscription is removed; the talking indicator keeps updating.
     */
    public void mute() {
        offEventVoiceTransfer();
    }

    public void unmute() {
        onEventVoiceTransfer();
    }

    /**
     * Clearing the reference after cancel(true) makes the next play() start a fresh player.
     */
    private final Runnable stop = () -> {
        if (player != null) {
            player.cancel(true);
            player = null;
        }
    };

    ///////////////////////////////////////////////////////////////////
    // OTHER FUNCTION's
    ///////////////////////////////////////////////////////////////////

    private void indicatorVisibility(boolean isVisible) {
        context.getPlayerListAllies().setVisibilityChatVoiceIndicator(nickname, isVisible);
        context.getPlayerListEnemies().setVisibilityChatVoiceIndicator(nickname, isVisible);
    }

    ///////////////////////////////////////////////////////////////////
    // destroy for deallocate memory
    ///////////////////////////////////////////////////////////////////

    public void destroy() {
        stop();
        offEventIndicator();
        offEventVoiceTransfer();
        indicatorVisibility(false);
    }
}
