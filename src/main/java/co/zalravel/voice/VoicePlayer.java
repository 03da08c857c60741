/*
 * Plays one voice message file at a time through a single MediaPlayer on the voice-call stream. A
 * worker thread prepares, starts and polls the player, posting started, progress, stopped, reset
 * and error messages to a main-looper Handler that relays them to the PlayListener. Each start
 * bumps playGeneration, and a worker quits or stays silent once its generation is no longer the
 * latest, so a newer start or stopPlaying2 retires older workers. Unless the host is a
 * VoiceActivity, the speakerphone state is saved before playback, switched as requested, and
 * restored when playback stops, pauses or fails. A proximity sensor listener turns the speaker off
 * while blocked and can fire a one-time reset callback.
 */
package co.zalravel.voice;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import co.zalravel.tool.ProximityWakeLock;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.VoiceActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class VoicePlayer {
    public static final String TAG = VoicePlayer.class.getSimpleName();
    private Activity activity;
    /**
     * Item the latest worker loaded; the playFile overloads overwrite its filePath, and the
     * completion and proximity callbacks report it.
     */
    private VoiceMessageManager.VoiceMessage currentItem;
    /**
     * Created once in the constructor and shared by every worker, each of which resets it before
     * loading a new file.
     */
    private MediaPlayer player = null;
    /**
     * Assigned only when the host is not a VoiceActivity; every call of setSpeakerMode is reached
     * only under that same condition, directly or through speakerOn, which stays false otherwise.
     */
    private AudioManager audioManager;
    private ProximityWakeLock proximityListener;
    private SensorManager sensorManager;

    /**
     * Speaker choice of the current playback; the proximity callbacks toggle the speaker only when
     * it is true and no wired headset is in.
     */
    private boolean speakerOn;
    /**
     * Set from the isReset argument; the first blocked reading of the proximity sensor sends a
     * single MSG_PLAY_RESET and clears it.
     */
    private boolean resetPending;
    /**
     * Speakerphone state read just before playback started, written back by restoreAudioState.
     */
    private boolean speakerWasOn;
    /**
     * True between the blocking and clearing proximity callbacks; the delayed unregister in
     * restoreAudioState keeps the sensor while it is set.
     */
    private boolean sensorBlocked;
    /**
     * Volatile because it is bumped on the caller's thread and compared on worker threads; a
     * worker keeps going only while its captured value equals this one.
     */
    private volatile int playGeneration;
    private PlayListener listener;

    public void setListener(PlayListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks arrive on the main looper; times are in milliseconds as MediaPlayer reports them.
     */
    public interface  PlayListener {
        void onPlayStarted(VoiceMessageManager.VoiceMessage item, int currentDuration, int totalDuration);
        void onPlayProgress(VoiceMessageManager.VoiceMessage item, int currentDuration, int totalDuration);
        void onPlayStopped(VoiceMessageManager.VoiceMessage item, int pauseTime);
        void onPlayReset(VoiceMessageManager.VoiceMessage item);
        void onPlayError(VoiceMessageManager.VoiceMessage item, int errorType);
    }

    /**
     * Treats an IllegalStateException from the shared player as not playing.
     */
    public boolean isPlaying() {
        boolean play = false;
        try {
            play = player.isPlaying();
        } catch(IllegalStateException e) {}

        return play;
    }

    /**
     * Reuses currentItem, so its pauseTime and other fields from the last playback carry over;
     * plays with the speakerphone off and no reset request.
     */
    public void playFile(String filePath) {
        currentItem.filePath = filePath;
        this.startPlaying2(currentItem, false, false);
    }

    public void playFile(String filePath, boolean enableSpeaker) {
        currentItem.filePath = filePath;
        this.startPlaying2(currentItem, false, enableSpeaker);
    }

    public VoicePlayer(Activity activity) {
        this.activity = activity;
        currentItem = new VoiceMessageManager.VoiceMessage();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared");
            }
        });
        // Normal end of playback posts MSG_PLAY_STOPPED with the final position, so the handler
        // notifies the listener and restores the audio state.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion");
                Message msg = new Message();
                msg.what = MSG_PLAY_STOPPED;
                msg.obj = currentItem;
                msg.arg1 = player.getCurrentPosition();
                handler.sendMessage(msg);
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Log.d(TAG, "onSeekComplete");
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.d(TAG, "onBufferingUpdate percent: " + percent);
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Log.d(TAG, "onVideoSizeChanged width: " + width + ", height: " + height);
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onInfo");
                return false;
            }
        });
        // Returning false lets MediaPlayer go on to call the completion listener above, so a
        // playback error is also reported as a stop.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError");
                return false;
            }
        });

        // The voice-call stream makes the audio follow call routing, so it plays through the
        // earpiece unless the speakerphone is on.
        this.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        if(!(activity instanceof  VoiceActivity)) {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Runs only while the stored "voice_settings" key is absent: it stores false under
            // that key and sets the audio mode to normal, so later players skip it.
            if(!SpUtils.contains2("voice_settings")) {
                SpUtils.putBoolean2("voice_settings", false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    private final static int MSG_PLAY_STARTED	= 0;
    private final static int MSG_PLAY_STOPPED	= 1;
    private final static int MSG_PLAY_PROGRESS	= 2;
    private final static int MSG_PLAY_RESET = 3;
    /**
     * Its value doubles as the errorType passed to onPlayError.
     */
    private final static int MSG_PLAY_ERROR_NONE_FILE = 100;

    /**
     * Bound to the main looper so listener callbacks run on the UI thread whichever thread posted
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_STARTED:
                    Log.d(TAG, "MSG_PLAY_STARTED");
                    if(listener != null) {
                        listener.onPlayStarted((VoiceMessageManager.VoiceMessage)msg.obj, msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_PLAY_STOPPED:
                    Log.d(TAG, "MSG_PLAY_STOPPED");
                    if(listener != null) {
                        listener.onPlayStopped((VoiceMessageManager.VoiceMessage)msg.obj, msg.arg1);
                    }
                    restoreAudioState();
                    break;
                case MSG_PLAY_PROGRESS:
                    VoiceMessageManager.VoiceMessage playItem = (VoiceMessageManager.VoiceMessage) msg.obj;
                    // Progress for an item whose isSelectable flag is set is dropped; the worker
                    // loop also stops on that flag.
                    if (playItem.isSelectable == true)
                        return;
                    if(listener != null) {
                        listener.onPlayProgress(playItem, msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_PLAY_RESET:
                    Log.d(TAG, "MSG_PLAY_RESET");
                    if(listener != null) {
                        listener.onPlayReset((VoiceMessageManager.VoiceMessage)msg.obj);
                    }
                    break;
                case MSG_PLAY_ERROR_NONE_FILE:
                    Log.d(TAG, "MSG_PLAY_ERROR_NONE_FILE");
                    if(listener != null) {
                        listener.onPlayError((VoiceMessageManager.VoiceMessage)msg.obj, msg.what);
                    }
                    // Both the missing-file path and a worker failure end here, so audio state is
                    // restored whether or not playback ran.
                    restoreAudioState();
                    break;
            }
        }
    };

    /**
     * A missing or non-regular file is reported at once through the error message without touching
     * the player; otherwise audio is set up on the caller's thread and loading is left to a new
     * worker thread.
     */
    public void startPlaying2(final VoiceMessageManager.VoiceMessage item, boolean isReset, boolean isSpeaker) {
        Log.d(TAG, "startPlaying()");

        File file = new File(item.filePath);
        if(file.exists() && file.isFile()) {
            if(!(activity instanceof  VoiceActivity)) {
                // The current speakerphone state is saved before it is switched, so
                // restoreAudioState can put it back.
                this.resetPending = isReset;
                this.speakerOn = isSpeaker;
                saveSpeakerState();
                setSpeakerMode(isSpeaker);
            }

            // Each call takes a new generation; e.g. if worker 3 is polling when playback 4
            // starts, worker 3 sees 3 != 4 on its next pass and returns, releasing the lock for
            // worker 4.
            final int generation = ++playGeneration;
            Thread th = new Thread() {
                public void run() {
                    // Holding the VoicePlayer monitor lets only one worker use the player at a
                    // time; a newer worker waits here until the older one leaves its loop.
                    synchronized (VoicePlayer.this) {
                    FileInputStream fis = null;
                    try {
                        // A worker superseded while waiting for the lock quits without touching
                        // the player.
                        if(player == null || generation != playGeneration) {
                            return;
                        }

                        // Reset returns the shared player to idle so a new data source can be set
                        // after an earlier playback or error.
                        player.reset();
                        currentItem = item;
                        fis = new FileInputStream(item.filePath);
                        FileDescriptor fd = fis.getFD();
                        player.setDataSource(fd);
                        player.prepare();
                        // A positive pauseTime resumes where an earlier pause stopped, e.g. 4200
                        // seeks 4.2 seconds in.
                        if(item.pauseTime > 0) {
                            player.seekTo(item.pauseTime);
                        }

                        // Posted before start(), carrying the position after any seek and the
                        // total duration.
                        Message startMsg = new Message();
                        startMsg.what = MSG_PLAY_STARTED;
                        startMsg.obj = item;
                        startMsg.arg1 = player.getCurrentPosition();
                        startMsg.arg2 = player.getDuration();
                        handler.sendMessage(startMsg);

                        player.start();
                        registerProximitySensor();
                        fis.close();

                        // Polls about every 10 ms, posting one progress message per pass, e.g.
                        // roughly 300 for a 3 s clip; the loop also ends when pausePlaying2 pauses
                        // the player, with no message from the worker.
                        while(player.isPlaying()) {
                            // Selecting the item, or a newer start or a stop, ends this worker
                            // without a stop message.
                            if(item.isSelectable == true || generation != playGeneration)
                                return;

                            Message progressMsg = new Message();
                            progressMsg.what = MSG_PLAY_PROGRESS;
                            progressMsg.obj = item;
                            progressMsg.arg1 = player.getCurrentPosition();
                            progressMsg.arg2 = player.getDuration();
                            handler.sendMessage(progressMsg);

                            try {
                                sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is logged and, for the latest playback, reported through the
                        // handler, which also restores the audio state.
                        Log.d(TAG, "startPlaying() failed");
                        // Only the latest playback reports failures; stale workers, such as one
                        // whose player stopPlaying2 released, fail silently.
                        if(generation == playGeneration) {
                            Message errorMsg = new Message();
                            errorMsg.what = MSG_PLAY_ERROR_NONE_FILE;
                            errorMsg.obj = item;
                            handler.sendMessage(errorMsg);
                        }
                        if(fis != null) {
                            try {
                                fis.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                    }
                }
            };
            th.start();
        } else {
            Message msg = new Message();
            msg.what = MSG_PLAY_ERROR_NONE_FILE;
            msg.obj = item;
            handler.sendMessage(msg);
        }
    }

    /**
     * Pauses, restores the audio state and returns the position in milliseconds, or 0 without a
     * player; startPlaying2 resumes from an item's positive pauseTime, and the worker loop ends
     * once the player stops playing.
     */
    public int pausePlaying2() {
        int pauseTime = 0;
        Log.d(TAG, "pausePlaying()");
        if(player != null) {
            player.pause();
            restoreAudioState();
            pauseTime = player.getCurrentPosition();
        }
        return pauseTime;
    }

    /**
     * Releases the player and drops the proximity listener; no stop message is posted and
     * restoreAudioState is not called here.
     */
    public void stopPlaying2() {
        // The running worker is stale from here, so the failure that the release causes in it is not reported.
        playGeneration++;
        Log.d(TAG, "stopPlaying()");
        if(player != null) {
            player.release();
        }
        unregisterProximitySensor();
    }

    /**
     * Returns currentItem only while the player reports playing, otherwise null.
     */
    public VoiceMessageManager.VoiceMessage getPlayingItem() {
        if(isPlaying())
            return currentItem;
        else
            return null;
    }

    /**
     * Returns the last loaded item even when nothing is playing.
     */
    public VoiceMessageManager.VoiceMessage getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Builds and registers the listener only when none is registered; the first callback marks the
     * sensor blocked, the second marks it clear.
     */
    public void registerProximitySensor() {

        if(proximityListener == null) {
            proximityListener = new ProximityWakeLock(activity, new Runnable() {
                @Override
                public void run() {
                    if(resetPending) {
                        resetPending = false;
                        Message msg = new Message();
                        msg.what = MSG_PLAY_RESET;
                        msg.obj = currentItem;
                        handler.sendMessage(msg);
                    }

                    // With the speaker requested and no wired headset, blocking the sensor moves
                    // the sound off the speaker and clearing it moves it back.
                    if(speakerOn && !TelephonyAudioHelper.isWiredHeadsetOn()) {
                        setSpeakerMode(false);
                    }

                    sensorBlocked = true;
                    Log.d(TAG, "isBlockedSensor: " + sensorBlocked);
                    Log.d(TAG, "isSpeakerphoneOn: " + speakerOn);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if(speakerOn && !TelephonyAudioHelper.isWiredHeadsetOn()) {
                        setSpeakerMode(true);
                    }

                    sensorBlocked = false;
                    // Once the sensor clears after playback has ended, the listener is dropped.
                    if(!isPlaying()) {
                        unregisterProximitySensor();
                    }

                    Log.d(TAG, "isBlockedSensor: " + sensorBlocked);
                    Log.d(TAG, "isSpeakerphoneOn: " + speakerOn);
                }
            });

            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 8);
        }
    }

    /**
     * Does nothing until a sensor has first been registered; afterwards proximityListener is
     * nulled so the next register builds a fresh one.
     */
    public void unregisterProximitySensor() {
        if(sensorManager != null) {
            Log.d(TAG, "unregister wake lock");
            sensorManager.unregisterListener(proximityListener);
            proximityListener = null;
        }
    }

    private void setSpeakerMode(boolean enable) {
        if(enable) {
            Log.d(TAG, "set speaker mode on !");
            audioManager.setSpeakerphoneOn(true);
        } else {
            Log.d(TAG, "set speaker mode offf !");
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Gives back the saved speakerphone state and resumes music; two seconds later it drops the
     * proximity listener unless the sensor is blocked or playback has started again.
     */
    private void restoreAudioState() {
        if(!(activity instanceof  VoiceActivity)) {
            setSpeakerMode(speakerWasOn);
            TelephonyAudioHelper.resumeMusic();
            // Handler() binds to the calling thread's looper, the main looper when called from the
            // message handler.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!sensorBlocked && !isPlaying()) {
                        unregisterProximitySensor();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Records the speakerphone state before playback changes it and requests audio focus through
     * the helper, paired with resumeMusic in restoreAudioState.
     */
    private void saveSpeakerState() {
        if(!(activity instanceof  VoiceActivity)) {
            speakerWasOn = audioManager.isSpeakerphoneOn();
            Log.d(TAG, "old speaker mode: " + speakerWasOn);
            TelephonyAudioHelper.requestAudioFocusIfMusicActive();
        }
    }
}
