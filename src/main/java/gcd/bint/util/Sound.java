/*
 * Lazy singleton that loads twelve raw sound resources into one SoundPool and plays them. The
 * volume is read from the music stream at init. init must run before playSound, and after finish
 * the pool is null until init is called again.
 */
package gcd.bint.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import gcd.bint.App;
import gcd.bint.R;

public class Sound {

    public static final int CLICK_1 = 1;
    public static final int CLICK_2 = 2;
    public static final int CLICK_3 = 3;
    public static final int CLICK_4 = 4;
    public static final int CHAT_MESSAGE = 5;
    public static final int CHAT_MESSAGE_1 = 6;
    public static final int CHAT_MESSAGE_2 = 7;
    public static final int SWITCH_ON = 8;
    public static final int SWITCH_OFF = 9;
    public static final int VOICE_ON = 10;
    public static final int VOICE_OFF = 11;
    public static final int COIN = 12;

    private int volume;
    private SoundPool soundPool;
    /**
     * Maps each constant from CLICK_1 to COIN to the sample id that SoundPool.load returned for
     * its resource.
     */
    private SparseIntArray soundPoolMap = new SparseIntArray();
    private static Sound instance;

    public static Sound getInstance() {
        if (instance == null) {
            // Creating the instance loads nothing, so the caller still has to call init with a
            // context.
            instance = new Sound();
        }
        return instance;
    }

    public void init(Context context) {
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // load returns a sample id at once while decoding goes on in the background, so a sound
        // played right after init may not be heard yet.
        soundPool = new SoundPool.Builder().setAudioAttributes(attr).build();
        soundPoolMap.put(CLICK_1, soundPool.load(context, R.raw.click_1, 1));
        soundPoolMap.put(CLICK_2, soundPool.load(context, R.raw.click_2, 1));
        soundPoolMap.put(CLICK_3, soundPool.load(context, R.raw.click_3, 1));
        soundPoolMap.put(CLICK_4, soundPool.load(context, R.raw.click_4, 1));
        soundPoolMap.put(CHAT_MESSAGE, soundPool.load(context, R.raw.chat_message, 1));
        soundPoolMap.put(CHAT_MESSAGE_1, soundPool.load(context, R.raw.chat_message_1, 1));
        soundPoolMap.put(CHAT_MESSAGE_2, soundPool.load(context, R.raw.chat_message_2, 1));
        soundPoolMap.put(SWITCH_ON, soundPool.load(context, R.raw.switch_on, 1));
        soundPoolMap.put(SWITCH_OFF, soundPool.load(context, R.raw.switch_off, 1));
        soundPoolMap.put(VOICE_ON, soundPool.load(context, R.raw.voice_on, 1));
        soundPoolMap.put(VOICE_OFF, soundPool.load(context, R.raw.voice_off, 1));
        soundPoolMap.put(COIN, soundPool.load(context, R.raw.coin, 1));
        // The volume is read only once here, so later changes to the music stream volume are not
        // seen until init runs again.
        volume = App.getInstance().AUDIO_MANAGER.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Only three names are mapped: "click_2" gives 2, while null or any other name, such as
     * "coin", gives 0.
     */
    public int soundEffect(String sound) {
        if (sound != null) {
            switch (sound) {
                case "click_1":
                    return CLICK_1;

                case "click_2":
                    return CLICK_2;

                case "click_3":
                    return CLICK_3;
            }
        }
        return 0;
    }

    public void playSound(int sound) {
        // The argument is passed to SoundPool.play unchanged as the sample id, with priority 1, no
        // loop and rate 1f.
        soundPool.play(sound, volume, volume, 1, 0, 1f);
    }

    public void finish() {
        soundPool.release();
        soundPool = null;
    }
}
