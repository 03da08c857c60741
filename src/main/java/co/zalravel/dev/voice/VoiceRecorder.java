/*
 * Records microphone audio to a timestamped file and reports start, stop and elapsed-time ticks
 * every half second to a listener. startRecording2 configures a MediaRecorder, starts it and
 * starts a Timer whose task reads startTime. stopRecording2, called directly or from the
 * recorder's max-duration callback, stops and releases the recorder and cancels the timer.
 * startTime doubles as the running signal for the ticks, since it is non-zero only between start
 * and stop.
 */
package co.zalravel.dev.voice;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import co.zalravel.tool.FormatUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecorder {
    private static final String TAG = VoiceRecorder.class.getSimpleName();
    private static VoiceRecorder instance;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private Timer timer;
    private DurationTimerTask progressTask;
    private long startTime = 0;
    private boolean recording = false;
    private String filePath;
    private RecordingListener listener;

    public interface RecordingListener {
        void onStart(long startTime);

        void onStop(long stopTime, String filePath);

        void onTick(String duration);
    }

    public static VoiceRecorder getInstance() {
        if (instance == null) {
            synchronized (VoiceRecorder.class) {
                if (instance == null) {
                    instance = new VoiceRecorder();
                }
            }
        }
        return instance;
    }

    public void startRecording2(String finalUsername) {
        Log.d(TAG, "startRecording()");
        filePath = createFilePath(finalUsername);

        if (recorder == null) recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // API 10 and above records AAC in an MPEG-4 container at 16000 Hz; older versions use AMR
        // narrowband in 3GPP at 8000 Hz and 12200 bps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(16000);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(12200);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        recorder.setOutputFile(filePath);

        // 녹음할 최대 시간: 20초
        recorder.setMaxDuration(20 * 1000);
        // Fires when the 20-second limit is hit; the recording check stops it from acting on a
        // recorder that is already stopped.
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recording) {
                    stopRecording2();
                }
            }
        });

        Log.d(TAG, "filePath: " + filePath);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "startRecording() failed");
            // On failure the recorder is released and nulled, and no timer or listener call
            // happens, so a later stopRecording2 returns at once.
            recorder.release();
            recorder = null;
            return;
        }

        recorder.start();
        recording = true;

        progressTask = new DurationTimerTask();
        timer = new Timer();
        // Runs on the Timer's own thread, so onTick is not called on the main thread. The first
        // run at delay 0 can come before startTime is set below; the zero check in run skips it.
        timer.schedule(progressTask, 0, 500);

        startTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onStart(startTime);
        }


    }

    /**
     * Requires a prior startRecording2. The recorder is released and nulled, so the next start
     * builds a fresh one. Resetting startTime to 0 silences any later tick.
     */
    public void stopRecording2() {
        Log.d(TAG, "stopRecording()");
        if (recorder == null) return;

        try {
            // stop throws a RuntimeException when no valid data was captured, for example right
            // after start. The exception is logged, and the recorder is still released.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecording() failed");
        }
        recorder.release();
        recorder = null;
        recording = false;

        progressTask.cancel();
        timer.cancel();

        startTime = 0;
        if (listener != null) {
            listener.onStop(System.currentTimeMillis(), filePath);
        }
    }


    private String createFilePath(String finalUsername) {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BridgeVoice/";
        filePath += FormatUtils.formatTimestamp(System.currentTimeMillis()) + "_" + finalUsername + ".aac";
        return filePath;
    }

    private class DurationTimerTask extends TimerTask {
        @Override
        public void run() {
            // startTime is read once into a local, so the zero check and the elapsed time use the
            // same value even if stop resets it meanwhile. For a start at 1000 ms and a run at
            // 3500 ms, formatDuration receives 2500.
            long start = startTime;
            if (start > 0) {
                String duration = FormatUtils.formatDuration(System.currentTimeMillis() - start);
                if (listener != null) {
                    listener.onTick(duration);
                }
            }
        }
    }
}
