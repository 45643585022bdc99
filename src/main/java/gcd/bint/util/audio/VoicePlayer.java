/*
 * Consumer thread that drains a queue of PCM chunks into a streaming AudioTrack. play feeds the
 * queue from any thread, while doInBackground polls it, so a cancel is noticed within 100 ms. The
 * track is released on every exit path.
 */
package gcd.bint.util.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Plays the PCM chunks given to play() (the VoiceRecorder format) through an AudioTrack until
 * cancelled.
 */
public class VoicePlayer extends AsyncTask<Void, Void, Void> {
    /**
     * Unbounded, so offer never blocks or drops a chunk.
     */
    private final LinkedBlockingQueue<byte[]> mChunks = new LinkedBlockingQueue<>();

    /**
     * Queues a chunk; callable from any thread.
     */
    public void play(byte[] data) {
        mChunks.offer(data);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // At least 4096 bytes, even when the reported minimum is smaller.
        final int bufferSize = Math.max(AudioTrack.getMinBufferSize(VoiceRecorder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, VoiceRecorder.ENCODING), 4096);
        AudioTrack track = null;

        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, VoiceRecorder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    VoiceRecorder.ENCODING, bufferSize, AudioTrack.MODE_STREAM);
            track.play();

            while (!isCancelled()) {
                // The timeout lets the loop re-check isCancelled when no chunks arrive.
                final byte[] chunk = mChunks.poll(100, TimeUnit.MILLISECONDS);

                // In MODE_STREAM, write blocks until the track takes the data, which paces the
                // loop to playback speed.
                if (chunk != null) track.write(chunk, 0, chunk.length);
            }
        } catch (InterruptedException ignored) {
            // cancel(true) ends the playback.
        } catch (RuntimeException e) {
            Timber.e(e);
        } finally {
            if (track != null) track.release();
        }

        return null;
    }
}
