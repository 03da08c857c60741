package co.zalravel;

import android.os.SystemClock;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * A microphone hearing a steady 440 Hz tone, giving 16 kHz samples as the device clock runs
 * (waiting for the clock a little while, then giving what is due). Used with
 * {@code ShadowAudioRecord.setSource}.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private long start = -1;
    private long frames;

    /** How many samples it has given. */
    public long frames() {
        return frames;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        if (start < 0) {
            start = SystemClock.uptimeMillis();
        }
        long wanted = frames + sizeInBytes / 2;
        for (int wait = 0; wait < 40 && (SystemClock.uptimeMillis() - start) * 16 < wanted; wait++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        int size = (int) Math.max(0, Math.min(sizeInBytes / 2, (SystemClock.uptimeMillis() - start) * 16 - frames)) * 2;
        for (int i = 0; i < size; i += 2) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames++ / 16000.0));
            audioData[offsetInBytes + i] = (byte) sample;
            audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
        }
        return size;
    }
}
