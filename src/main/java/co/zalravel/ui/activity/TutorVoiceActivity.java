/*
 * Records a voice message against a sixty-second countdown through a bound recorder service, then
 * lets the user play it back, reset it or send it. After a successful send it opens the tutor
 * settings screen. Button clicks call into the recorder binder and the VoicePlayer, but most
 * screen changes happen in their callbacks. The recorder listener fills the countdown, progress
 * bar and volume rows and enables sending, while the play listener swaps the play and pause
 * buttons. The binder exists only after onServiceConnected, so recording and reset depend on that
 * connection. The recorded file path, the reset flag and the progress dialog are shared between
 * the click handlers and these callbacks.
 */
package co.zalravel.ui.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.voice.VoiceMessageManager;
import co.zalravel.voice.VoicePlayer;
import co.zalravel.voice.VoiceRecorderService;

public class TutorVoiceActivity extends BaseActionBarActivity {
    private static final String TAG = TutorVoiceActivity.class.getSimpleName();
    /**
     * Seven level rows that setVolumeLevel lights in index order, index 0 first and index 6 last.
     */
    private TableRow volumeRows[];
    private RelativeLayout recordButton, playButton, pauseButton;
    private TextView timeText, sendButton, resetButton;
    private ProgressBar progressBar, playProgressBar;
    /**
     * Null until onServiceConnected and again after onDestroy; the record click checks it, while
     * the reset and send handlers call it directly.
     */
    private VoiceRecorderService.RecorderBinder recorderBinder;
    /**
     * Set by onSaved and cleared by the full reset. Playback, and re-enabling send after a failed
     * upload, both require it to be non-empty.
     */
    private String recordedFilePath;
    private VoicePlayer player;
    /**
     * Shared by the send confirmation and the recorder timeout; onSaved and onSent dismiss
     * whichever dialog was stored last.
     */
    private ProgressDialog progressDialog;
    /**
     * Passed to startRecording each time recording begins.
     */
    private String userName = "admin";
    /**
     * Set when reset stops an active recording, so that onStopped repeats the reset once the
     * recorder has stopped; the full reset clears it again.
     */
    private boolean resetRequested = false;

    /**
     * Builds a plain intent for this screen; onCreate reads no extras from it.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, TutorVoiceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero animations here and in finish make the screen open and close without a transition.
        overridePendingTransition(0, 0);
        // Paired with resumeMusic in onDestroy.
        TelephonyAudioHelper.requestAudioFocusIfMusicActive();

        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_tutor_voice);
        setActionBarTitle(getString(R.string.chat_tutor_voice_title));

        timeText = (TextView)findViewById(R.id.time);
        // The countdown starts at 60 seconds, and the recorder callbacks later subtract the
        // elapsed whole seconds from it.
        timeText.setText(String.valueOf(60));

        volumeRows = new TableRow[7];
        volumeRows[0] = (TableRow)findViewById(R.id.volume1);
        volumeRows[1] = (TableRow)findViewById(R.id.volume2);
        volumeRows[2] = (TableRow)findViewById(R.id.volume3);
        volumeRows[3] = (TableRow)findViewById(R.id.volume4);
        volumeRows[4] = (TableRow)findViewById(R.id.volume5);
        volumeRows[5] = (TableRow)findViewById(R.id.volume6);
        volumeRows[6] = (TableRow)findViewById(R.id.volume7);

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        // Both bars count milliseconds up to 60000, which matches the sixty-second countdown.
        progressBar.setMax(60000);

        playProgressBar = (ProgressBar)findViewById(R.id.play_progress_bar);
        playProgressBar.setMax(60000);

        recordButton = (RelativeLayout) findViewById(R.id.record_btn);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing before the service connects or when the recorder refuses to start.
                // The button is hidden only on success, and the full reset shows it again.
                if(recorderBinder != null && recorderBinder.startRecording(userName)) {
                    recordButton.setVisibility(View.GONE);
                }
            }
        });

        playButton = (RelativeLayout) findViewById(R.id.play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while already playing, and before onSaved has supplied a file.
                if(!player.isPlaying() && !StringUtils.isEmptyOrNull(recordedFilePath)) {
                    player.playFile(recordedFilePath, true);
                }
            }
        });

        pauseButton = (RelativeLayout) findViewById(R.id.pause_btn);
        pauseButton.setOnClickListener(pauseClickListener);

        resetButton = (TextView) findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(resetClickListener);

        sendButton = (TextView) findViewById(R.id.voice_send_btn);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is paused before the question is asked, through the same handler the
                // pause button uses.
                if(player.isPlaying()) {
                    pauseClickListener.onClick(null);
                }

                String title = getString(R.string.setting_detail_noti);
                String information = getString(R.string.chat_tutor_voice_question_send);
                DialogHelper.showYesNoDialog(TutorVoiceActivity.this, title, information, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog and the disabled button stay until onSent, which dismisses
                        // the dialog and re-enables sending if the upload failed while a file
                        // exists.
                        progressDialog = DialogHelper.showProgress(TutorVoiceActivity.this, getString(R.string.please_wait));
                        sendButton.setEnabled(false);

                        recorderBinder.uploadVoice();
                    }
                }, null, true);
            }
        });


        // Binding is asynchronous, so recorderBinder stays null until onServiceConnected;
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, VoiceRecorderService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // The player callbacks keep the current message's isPaused, isSelectable and pauseTime in
        // step with the play and pause buttons and the play progress bar.
        player = new VoicePlayer(this);
        player.setListener(new VoicePlayer.PlayListener() {
            @Override
            public void onPlayStarted(VoiceMessageManager.VoiceMessage message, int start, int stop) {
                Log.d(TAG, "onPlayerStarted progress: " + start);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                // Reset is hidden only while playing, and the reset handler itself changes nothing
                // during playback.
                resetButton.setVisibility(View.INVISIBLE);

                message.isPaused = true;
                message.isSelectable = false;
                // pauseTime follows the play position, starting at the start offset and then
                // refreshed by onPlayProgress.
                message.pauseTime = start;

                playProgressBar.setProgress(start);
                playProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlayStopped(VoiceMessageManager.VoiceMessage message, int progress) {
                Log.d(TAG, "onPlayerStopped progress: " + progress);

                // Stop and error both return the screen to idle playback: play and reset are
                // shown, and the message fields and the play bar are cleared.
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);

                message.isPaused = false;
                message.isSelectable = true;
                message.pauseTime = 0;

                playProgressBar.setProgress(0);
                playProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPlayReset(VoiceMessageManager.VoiceMessage message) {
                Log.d(TAG, "onPlayerReset");
                // Only the stored position is cleared; the buttons and the bar are left as they
                // are.
                message.pauseTime = 0;
            }

            @Override
            public void onPlayProgress(VoiceMessageManager.VoiceMessage message, int progress, int max) {
                message.isPaused = true;
                message.isSelectable = false;
                message.pauseTime = progress;

                playProgressBar.setProgress(progress);
            }

            @Override
            public void onPlayError(VoiceMessageManager.VoiceMessage message, int progress) {
                Log.d(TAG, "onPlayerFailed");
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);

                message.isPaused = false;
                message.isSelectable = true;
                message.pauseTime = 0;

                playProgressBar.setProgress(0);
                playProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            if(player != null) {
                // Playback is stopped first. An IllegalStateException from the player is printed
                // and ignored, so unbinding and resumeMusic still run.
                player.stopPlaying2();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        super.onDestroy();

        // Unbinds the binding made in initViews. The binder is cleared so that no later code uses it.
        unbindService(serviceConnection);
        recorderBinder = null;

        TelephonyAudioHelper.resumeMusic();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Acts only while playing. It stores the position returned by pausePlaying2 in the current
     * message's pauseTime and swaps pause for play. The send button also calls it before showing
     * its confirmation.
     */
    private View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player.isPlaying()) {
                VoiceMessageManager.VoiceMessage item = player.getCurrentItem();
                item.isSelectable = true;
                item.pauseTime = player.pausePlaying2();
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Handles three cases. If stopRecording reports that it stopped a recording, the flag defers
     * the reset to onStopped. While playing, nothing changes. Otherwise every field and view
     * returns to the state before recording. onStopped and onFailed also call this handler.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (recorderBinder.stopRecording()) {
                // is recording
                Log.d(TAG, "reset recording");
                resetRequested = true;

            } else if (player.isPlaying()) {
                // is playing
                Log.d(TAG, "reset playing");
            } else {
                Log.d(TAG, "reset");
                resetRequested = false;

                // Clearing the path makes the play button and the failed-upload branch ignore the
                // old recording.
                recordedFilePath = null;
                VoiceMessageManager.VoiceMessage item = player.getCurrentItem();
                if (item != null) {
                    item.isPaused = false;
                    item.isSelectable = true;
                    item.pauseTime = 0;
                }

                timeText.setText(String.valueOf(60));

                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);

                playProgressBar.setProgress(0);
                playProgressBar.setVisibility(View.GONE);

                pauseButton.setVisibility(View.GONE);
                // Only the record button remains, as at first launch, and send stays disabled
                // until the next onSaved.
                playButton.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);
                resetButton.setVisibility(View.INVISIBLE);
                sendButton.setEnabled(false);
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "VoiceRecorderService onServiceConnected");
            // The component name is checked before the binder is cast to RecorderBinder.
            if (VoiceRecorderService.class.getName().equals(name.getClassName())) {
                recorderBinder = (VoiceRecorderService.RecorderBinder) service;
                recorderBinder.setListener(new VoiceRecorderService.RecorderListener() {
                    @Override
                    public void onTimeout() {
                        Log.d(TAG, "onAutoSaveStart");
                        // Shown when the recorder times out and saves on its own; onSaved
                        // dismisses it.
                        progressDialog = DialogHelper.showProgress(TutorVoiceActivity.this, getString(R.string.please_wait));

                        resetButton.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onSaved(String filePath) {
                        Log.d(TAG, "onAutoSaveEnd filePath: " + filePath);
                        // A recording becomes usable only here: the path is stored, play and reset
                        // are shown and sending is enabled.
                        recordedFilePath = filePath;

                        playButton.setVisibility(View.VISIBLE);
                        resetButton.setVisibility(View.VISIBLE);
                        sendButton.setEnabled(true);

                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onStarted(String filePath) {
                        Log.d(TAG, "onRecordingStarted filePath: " + filePath);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);

                        sendButton.setEnabled(false);
                        resetButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onStopped(String filePath, long time) {
                        Log.d(TAG, "onRecordingStopped filePath: " + filePath + ", isReset: " + resetRequested);
                        // A stop caused by reset runs the reset handler again, which clears the
                        // screen when it finds no recording to stop and nothing playing.
                        if (resetRequested) {
                            resetClickListener.onClick(null);
                        } else {
                            setVolumeLevel(0);
                            // The cast applies before the division. For example, a time of 12345
                            // becomes 12 seconds, so the text shows 48 and the bar is set to 12345
                            // of 60000.
                            timeText.setText("" + (60 - (int)time / 1000));
                            progressBar.setProgress((int) time);
                        }
                    }

                    @Override
                    public void onSent(boolean isSend) {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        Log.d(TAG, "onFinish isSend: " + isSend);
                        // 전송 완료
                        if(isSend) {
                            // A successful send opens TutorSettingActivity with type tutor_request
                            // and closes this screen, which then unbinds in onDestroy.
                            Intent intent = new Intent(TutorVoiceActivity.this, TutorSettingActivity.class);
                            intent.putExtra("type", "tutor_request");
                            startActivity(intent);
                            finish();
                        } else {
                            // After a failed send, sending is allowed again only while a recording
                            // is still stored.
                            if (!StringUtils.isEmptyOrNull(recordedFilePath)) {
                                sendButton.setEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        Log.d(TAG, "onRecordingFailed ");
                        // A recording failure runs the full reset path directly, without going
                        // through the resetRequested flag.
                        resetClickListener.onClick(null);
                    }

                    @Override
                    public void onConverted(String s) {
                        Log.d(TAG, "onMakedMp3File filePath: " + s);
                    }

                    @Override
                    public void onProgress(int level, long time) {
                        setVolumeLevel(level);
                        // Uses the same countdown arithmetic as onStopped, refreshed during
                        // recording together with the volume rows.
                        timeText.setText("" + (60 - (int)time / 1000));
                        progressBar.setProgress((int) time);
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "VoiceRecorderService onServiceDisconnected");
            if (VoiceRecorderService.class.getName().equals(name.getClassName())) {

            }
        }
    };

    /**
     * Clamps level to 0 through 14, then lights one more row for every two levels. Level 1 lights
     * row 0, levels 2 and 3 light rows 0 and 1, and levels 12 to 14 light all seven. For example,
     * 9 falls in the 8 to 9 band and lights rows 0 to 4, while 0 clears every row.
     */
    private void setVolumeLevel(int level) {
        if(level < 0) {
            level = 0;
        } else if(level > 14) {
            level = 14;
        }

        if(level == 0) {
            volumeRows[0].setSelected(false);
            volumeRows[1].setSelected(false);
            volumeRows[2].setSelected(false);
            volumeRows[3].setSelected(false);
            volumeRows[4].setSelected(false);
            volumeRows[5].setSelected(false);
            volumeRows[6].setSelected(false);
        } else if(level >= 0 && level < 2) {
            volumeRows[0].setSelected(true);
            volumeRows[1].setSelected(false);
            volumeRows[2].setSelected(false);
            volumeRows[3].setSelected(false);
            volumeRows[4].setSelected(false);
            volumeRows[5].setSelected(false);
            volumeRows[6].setSelected(false);
        } else if(level >= 2 && level < 4) {
            volumeRows[0].setSelected(true);
            volumeRows[1].setSelected(true);
            volumeRows[2].setSelected(false);
            volumeRows[3].setSelected(false);
            volumeRows[4].setSelected(false);
            volumeRows[5].setSelected(false);
            volumeRows[6].setSelected(false);
        } else if(level >= 4 && level < 6) {
            volumeRows[0].setSelected(true);
            volumeRows[1].setSelected(true);
            volumeRows[2].setSelected(true);
            volumeRows[3].setSelected(false);
            volumeRows[4].setSelected(false);
            volumeRows[5].setSelected(false);
            volumeRows[6].setSelected(false);
        } else if(level >= 6 && level < 8){
            volumeRows[0].setSelected(true);
            volumeRows[1].setSelected(true);
            volumeRows[2].setSelected(true);
            volumeRows[3].setSelected(true);
            volumeRows[4].setSelected(false);
            volumeRows[5].setSelected(false);
            volumeRows[6].setSelected(false);
        } else if(level >= 8 && level < 10){
            volumeRows[0].setSelected(true);
            volumeRows[1].setSelected(true);
            volumeRows[2].setSelected(true);
            volumeRows[3].setSelected(true);
            volumeRows[4].setSelected(true);
            volumeRows[5].setSelected(false);
            volumeRows[6].setSelected(false);
        } else if(level >= 10 && level < 12){
            volumeRows[0].setSelected(true);
            volumeRows[1].setSelected(true);
            volumeRows[2].setSelected(true);
            volumeRows[3].setSelected(true);
            volumeRows[4].setSelected(true);
            volumeRows[5].setSelected(true);
            volumeRows[6].setSelected(false);
        } else if(level >= 12){
            volumeRows[0].setSelected(true);
            volumeRows[1].setSelected(true);
            volumeRows[2].setSelected(true);
            volumeRows[3].setSelected(true);
            volumeRows[4].setSelected(true);
            volumeRows[5].setSelected(true);
            volumeRows[6].setSelected(true);
        }
    }
}
