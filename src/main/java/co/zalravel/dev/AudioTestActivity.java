/*
 * Records mono 16-bit PCM at 8000 Hz from the voice-communication source. It plays the sound back
 * live, appends it to a file on external storage, and shows the loudness on a progress bar; the
 * play button replays that file. The start button calls `startStreaming`, which builds an
 * `AudioRecord` and an `AudioTrack` and starts a thread that runs `recordAudio`. The stop button
 * and `onDestroy` call `stopStreaming`, which clears the `recording` flag, joins that thread, and
 * releases both audio objects. The `recording` flag is the state the UI thread and the recorder
 * thread share.
 */
package co.zalravel.dev;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import co.zalravel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioTestActivity extends Activity {
    private static final String TAG = AudioTestActivity.class.getSimpleName();

    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;
    private Thread recordThread = null;
    /**
     * The flag is volatile so that the recorder thread's loop sees `stopStreaming` clear it from
     * the UI thread.
     */
    private volatile boolean recording = false;
    private ProgressBar progressBar;

    /**
     * `bufferSize` counts 16-bit samples, not bytes. At 2 bytes per sample, each read of 1024
     * samples becomes 2048 bytes for the file and for playback.
     */
    int bufferSize = 1024;
    int bytesPerSample = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_test);

        bindButtons();
        updateButtons(false);

        progressBar = (ProgressBar) findViewById(R.id.audio_progress_bar);

        // This call only queries the minimum buffer size and keeps no result.
        AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    @Override
    protected void onDestroy() {
        stopStreaming();
        super.onDestroy();
    }

    private void bindButtons() {
        ((Button) findViewById(R.id.start_button)).setOnClickListener(buttonListener);
        ((Button) findViewById(R.id.stop_button)).setOnClickListener(buttonListener);
        ((Button) findViewById(R.id.play_button)).setOnClickListener(buttonListener);
    }

    private void setButtonEnabled(final int id, final boolean enabled) {
        ((Button) findViewById(id)).setEnabled(enabled);
    }

    /**
     * Start and stop are always set to opposite states; the play button is never disabled here.
     */
    private void updateButtons(boolean isRecording) {
        setButtonEnabled(R.id.start_button, !isRecording);
        setButtonEnabled(R.id.stop_button, isRecording);
    }

    private void startStreaming() {
        // sample rate = 8000, channel count = 1, bits per sample = 16, buffer size in bytes
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * bytesPerSample);

        // The playback track uses the platform minimum buffer for the same rate and format, so
        // live playback is fed in small chunks.
        int minBufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);

        // `recording` is set before the thread starts, so the first loop check in `recordAudio`
        // passes.
        audioRecord.startRecording();
        recording = true;
        audioTrack.play();

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio();
            }
        }, "AudioRecorder Thread");
        recordThread.start();
    }

    /**
     * Packs each sample into two bytes, low byte first (little-endian). For example, 0x1234
     * becomes 0x34 then 0x12, and -2 (0xFFFE) becomes 0xFE then 0xFF. It also zeroes every source
     * sample as it goes.
     */
    private byte[] toBytes(short[] recData) {
        int size = recData.length;
        byte[] bytes = new byte[size * 2];

        for (int i = 0; i < size; i++) {
            bytes[i * 2] = (byte) (recData[i] & 0x00ff);
            bytes[(i * 2) + 1] = (byte) (recData[i] >> 8);
            // After the call the shared buffer holds zeros, so any slots that the next read does
            // not fill stay silent.
            recData[i] = 0;
        }

        return bytes;
    }

    private void recordAudio() {
        short[] buffer = new short[bufferSize];
        FileOutputStream os = null;
        try {
            // If the file cannot be opened, `os` stays null and recording and live playback still
            // run, without writing to the file.
            os = new FileOutputStream("/sdcard/voicetest.pcm");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        while (recording) {
            double sum = 0f;
            // `result` is the number of samples actually read, or a negative error code. Only the
            // level calculation below uses it.
            int result = audioRecord.read(buffer, 0, bufferSize);
            try {
                byte[] writeBuffer = toBytes(buffer);

                if (os != null) {
                    os.write(writeBuffer, 0, bufferSize * bytesPerSample);
                }
                audioTrack.write(writeBuffer, 0, bufferSize * bytesPerSample);

                // The root mean square of the first result samples drives the progress bar. It is
                // skipped when read returns 0 or a negative error code.
                for (int i = 0; i < result; i++) {
                    // This rebuilds each sample from its two bytes. The low byte is masked with
                    // 0xff to stop sign extension; the high byte keeps its sign. For example,
                    // bytes 0xFE and 0xFF give (0xFE | 0xFFFFFF00) = -2.
                    short s = (short) ((writeBuffer[i * 2] & 0xff) | (writeBuffer[(i * 2) + 1] << 8));
                    sum += s * s;
                }

                if (result > 0) {
                    // This is the root mean square of the samples read. For example, 1024 samples
                    // that are each ±100 give sqrt(10240000/1024) = 100.
                    progressBar.setProgress((int)Math.sqrt(sum / result));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopStreaming() {
        // A null `audioRecord` means streaming never started or was already stopped, so repeated
        // calls from the stop button and `onDestroy` do nothing.
        if (audioRecord != null) {
            // The flag must be cleared before `join`, or the recorder loop would never exit and
            // `join` would block forever.
            recording = false;
            try {
                // Joining first lets the thread finish its last read and write and close the file
                // before the recorder and track are stopped and released under it.
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            recordThread = null;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.start_button:
                    updateButtons(true);
                    Log.d(TAG, "==========Start streaming==========");
                    startStreaming();
                    break;
                case R.id.stop_button:
                    updateButtons(false);
                    stopStreaming();
                    progressBar.setProgress(0);
                    Log.d(TAG, "==========Stop streaming==========");
                    break;
                case R.id.play_button:
                    Log.d(TAG, "==========Start playing==========");
                    playRecording();
                    break;
            }
        }
    };

    private void playRecording() {
        File file = new File("/sdcard/voicetest.pcm");
        // The whole file is read in one call into a buffer sized from the file length cast to int.
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int minBufferSize = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);

        if (track != null) {
            track.play();
            // In stream mode this write blocks the calling thread, here the UI thread, until all
            // bytes are handed to the track. `stop` and `release` follow right after.
            track.write(bytes, 0, bytes.length);
            track.stop();
            track.release();
            Log.d(TAG, "==========Stop playing==========");
        }
    }
}
