/*
 * Holds video recording settings: microphone use, audio source, encoders, channels, sampling rate,
 * bit rates, video format, frame rate and size. It stores them as a single JSON string under one
 * key in the main MMKV store. save() writes the current field values, and getSaved() loads them
 * back into the same fields and reports whether that worked. Setters change only memory, so a
 * change is lost unless save() is called afterwards.
 */
package gcd.bint.model;

import com.tencent.mmkv.MMKV;

import gcd.bint.util.DB;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VideoRecordPrefs {
    /**
     * Obtained once per object; save and getSaved both read and write this store.
     */
    private final MMKV db = DB.main();

    /**
     * Writes all twelve values at once as one JSON string, replacing whatever was stored under the
     * key before.
     */
    public void save() throws JSONException {
        db.encode("video_record_service_prefs", new JSONObject()
                .put("enableMicrophone", enableMicrophone)
                .put("audioSource", audioSource)
                .put("videoFormat", videoFormat)
                .put("videoEncoder", videoEncoder)
                .put("audioEncoder", audioEncoder)
                .put("audioChannels", audioChannels)
                .put("audioSamplingRate", audioSamplingRate)
                .put("audioBitRate", audioBitRate)
                .put("videoBitRate", videoBitRate)
                .put("fps", fps)
                .put("videoWidth", videoWidth)
                .put("videoHeight", videoHeight)
                .toString()
        );
    }

    /**
     * Returns false without touching any field when nothing has been saved. If a stored key is
     * missing or has the wrong type, reading stops at that key: fields read before it already hold
     * the stored values, later ones keep their old values, and the method returns false.
     */
    public boolean getSaved() {
        final String saved = db.getString("video_record_service_prefs", null);
        if (saved == null)
            return false;
        else {
            try {
                final JSONObject o = new JSONObject(saved);
                enableMicrophone = o.getBoolean("enableMicrophone");
                audioSource = o.getInt("audioSource");
                videoFormat = o.getInt("videoFormat");
                videoEncoder = o.getInt("videoEncoder");
                audioEncoder = o.getInt("audioEncoder");
                audioChannels = o.getInt("audioChannels");
                audioSamplingRate = o.getInt("audioSamplingRate");
                audioBitRate = o.getInt("audioBitRate");
                videoBitRate = o.getInt("videoBitRate");
                fps = o.getInt("fps");
                videoWidth = o.getInt("videoWidth");
                videoHeight = o.getInt("videoHeight");
                return true;
            } catch (JSONException e) {
                Timber.e(e);
                return false;
            }
        }
    }

    /**
     * False and zero defaults apply until a setter or getSaved fills the fields.
     */
    private boolean enableMicrophone;

    public void setEnableMicrophone(boolean enableMicrophone) {
        this.enableMicrophone = enableMicrophone;
    }

    public boolean isEnableMicrophone() {
        return enableMicrophone;
    }

    private int audioSource;

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public int getAudioSource() {
        return audioSource;
    }

    private int videoFormat;

    public void setVideoFormat(int videoFormat) {
        this.videoFormat = videoFormat;
    }

    public int getVideoFormat() {
        return videoFormat;
    }

    private int videoEncoder;

    public void setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    private int audioEncoder;

    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public int getAudioEncoder() {
        return audioEncoder;
    }

    private int audioChannels;

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    private int audioSamplingRate;

    public void setAudioSamplingRate(int audioSamplingRate) {
        this.audioSamplingRate = audioSamplingRate;
    }

    public int getAudioSamplingRate() {
        return audioSamplingRate;
    }

    private int audioBitRate;

    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    private int videoBitRate;

    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    private int fps;

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getFps() {
        return fps;
    }

    private int videoWidth, videoHeight;

    /**
     * Width and height are set together; there are no separate setters.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
