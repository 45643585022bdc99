/*
 * Captures the microphone on the AsyncTask background thread and forwards each read to
 * SocketService.Control as a separate copy. The first service passed in only serves as the Context
 * for the RECORD_AUDIO check; without that permission nothing is recorded. isRecording is set once
 * recording has started and cleared in finally, whatever ends the loop.
 */
package gcd.bint.util.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import gcd.bint.service.BINTService;
import gcd.bint.service.SocketService;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Records the microphone until cancelled and sends the audio to the socket as event
 * SocketService.EVENT_VOICE_TRANSFER: raw PCM, 16-bit little-endian mono at SAMPLE_RATE, in chunks
 * as read. VoicePlayer plays the same format.
 */
public class VoiceRecorder extends AsyncTask<BINTService, Void, Void> {
    static final int SAMPLE_RATE = 16000;
    static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 2048 bytes are 1024 16-bit samples, which is 64 ms at 16 kHz (32,000 bytes a second).
     */
    private static final int CHUNK_SIZE = 2048;

    /**
     * True while the microphone is recorded; incoming voice is not played meanwhile.
     */
    public static volatile boolean isRecording;

    @Override
    protected Void doInBackground(BINTService... services) {
        if (ContextCompat.checkSelfPermission(services[0], Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Timber.w("RECORD_AUDIO is not granted");
            return null;
        }

        // The record buffer holds at least two chunks (4096 bytes), so one chunk can be read while
        // the next fills.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING), CHUNK_SIZE * 2);
        AudioRecord record = null;

        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING, bufferSize);
            record.startRecording();
            // Set only after startRecording succeeds.
            isRecording = true;

            final byte[] buffer = new byte[CHUNK_SIZE];

            while (!isCancelled()) {
                // This blocking read waits for data and returns the number of bytes read.
                final int read = record.read(buffer, 0, buffer.length);

                // Negative results are AudioRecord error codes and end the recording.
                if (read < 0) {
                    Timber.w("AudioRecord.read: %d", read);
                    break;
                }

                if (read > 0) {
                    // The buffer is reused on the next read, so each emit gets its own array of
                    // just the bytes read.
                    SocketService.Control.instance().emit(SocketService.EVENT_VOICE_TRANSFER, Arrays.copyOf(buffer, read));
                }
            }
        } catch (RuntimeException e) {
            Timber.e(e);
        } finally {
            isRecording = false;

            if (record != null) {
                // stop is called only on an active recording, since AudioRecord.stop throws
                // IllegalStateException on one that is not initialised.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
                record.release();
            }
        }

        return null;
    }
}
