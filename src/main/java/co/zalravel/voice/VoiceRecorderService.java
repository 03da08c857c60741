/*
 * Records a voice message to a file under the app's files directory, can pass it through an
 * Effect, and hands the result off for sending. Clients bind and drive everything through
 * RecorderBinder. The first startRecording creates a single VoiceRecorder whose main-thread
 * Handler turns recorder messages into RecorderListener callbacks. The sendWhenStopped flag ties
 * the two stages of a send together: sendVoice during recording only stops it, and the later saved
 * message calls sendVoice again to store the message in VoiceMessageManager and upload it through
 * VoiceNotifier.
 */
package co.zalravel.voice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2.ErrorListener;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.ChatApi;
import co.zalravel.data.model.CommonBase;
import co.zalravel.tool.FileUtils;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.voice.effect.Effect;
import co.zalravel.voice.effect.PlainEffect;

import java.io.File;

public class VoiceRecorderService extends Service {
    private static final String logTag = VoiceRecorderService.class.getSimpleName();

    public class RecorderBinder extends Binder {
        /**
         * Returns false without doing anything when the recorder is already recording.
         */
        public boolean startRecording(String toPhoneNum) {
            return VoiceRecorderService.this.startRecording(toPhoneNum);
        }

        public boolean stopRecording() {
            return VoiceRecorderService.this.stopRecording();
        }

        public void sendVoice() {VoiceRecorderService.this.sendVoice();}

        /**
         * While recording this only stops the recorder; otherwise it uploads the file at filePath.
         */
        public void uploadVoice() {
            VoiceRecorderService.this.stopOrUpload();
        }

        public void setListener(RecorderListener listener) {
            VoiceRecorderService.this.listener = listener;
        }

        /**
         * Uses the recorder and the .mp3 fileName set by prepareRecorder, so call it only after
         * recording has started. Setting customProcessing makes the saved message report
         * onConverted(sourcePath) instead of onSaved(filePath).
         */
        public void setEffect(Effect effect) {
            VoiceRecorderService.this.customProcessing = true;
            VoiceRecorderService.this.processor = effect;
            VoiceRecorderService.this.processor.apply(VoiceRecorderService.this.recorder);
            VoiceRecorderService.this.convertedPath = VoiceRecorderService.this.processor.getTaggedName(VoiceRecorderService.this.fileName);
            VoiceRecorderService.this.sourcePath = VoiceRecorderService.this.processor.resolvePath(VoiceRecorderService.this.convertedPath);
        }
    }

    /**
     * One binder instance is returned to every client that binds.
     */
    private RecorderBinder binder = new RecorderBinder();

    private VoiceRecorder recorder;
    private RecorderListener listener;

    private String contactId;
    private String fileName;
    private String filePath;
    private String sourcePath;
    private String convertedPath;
    /**
     * Set from the stopped message, and overwritten with the effect-scaled value when sendVoice
     * stores the message.
     */
    private int duration;
    /**
     * Holds the notification preference read when recording starts, so it can be restored when
     * recording stops.
     */
    private String soundSetting;

    /**
     * True while a send is pending. It makes the stopped message release the recorder instead of
     * reporting onStopped, and makes the saved message call sendVoice.
     */
    private boolean sendWhenStopped = false;

    private boolean customProcessing = false;
    /**
     * Until setEffect is called, PlainEffect supplies scaleDuration in sendVoice.
     */
    private Effect processor = new PlainEffect();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        // Stops any ongoing recording before its output file and the SEND directory are removed.
        stopRecording();
        if (filePath != null) {
            FileUtils.deleteRecursive(new File(filePath));
        }

        // Removes the whole SEND directory, including any files left there by earlier recordings,
        // not only filePath.
        FileUtils.deleteDirectory(BridgeApplication.getInstance().getFilesDir().getAbsolutePath() + "/BridgeVoice/SEND");
        listener = null;
        super.onDestroy();
    }


    private void prepareRecorder(String toPhoneNum) {
        // Only the first call on a service instance builds the recorder. Later calls reuse it and
        // ignore toPhoneNum, so contactId and fileName keep their first values.
        if (recorder == null) {
            contactId = toPhoneNum;

            // For contact "123" the base name is the formatted timestamp plus "_123". It later
            // becomes that name plus ".mp3".
            fileName = FormatUtils.formatTimestamp(System.currentTimeMillis()) + "_" + contactId;
            filePath = BridgeApplication.getInstance().getFilesDir().getAbsolutePath() + "/BridgeVoice/SEND/";
            File bridgeVoiceDir = new File(BridgeApplication.getInstance().getFilesDir().getAbsolutePath() + "/BridgeVoice");
            // mkdir creates a single level, so the parent BridgeVoice directory must come before
            // SEND. Its false result for an existing directory is ignored.
            bridgeVoiceDir.mkdir();
            File sendDir = new File(filePath);
            sendDir.mkdir();


            // The recorder gets the directory and the base name without an extension. After this,
            // filePath changes from the directory to the full path of the .mp3 file.
            recorder = new VoiceRecorder(filePath, fileName, 16000);

            //원래 파일명에 mp3확장자
            fileName += ".mp3";
            //실제 경로로 변환
            filePath += fileName;

            Log.d(logTag, "onCreate filePath: " + filePath);

            recorder.setBitrate(60000);

            // The handler runs on the main looper, so listener callbacks and the Toast run on the
            // UI thread.
            recorder.setHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:        // 록음이 시작되였다.
                            Log.d(logTag, "MSG_REC_STARTED");
                            // Saves the current preference and forces it to "silent" for the
                            // length of the recording.
                            soundSetting = SpUtils.getStringOrDefault("voice_noti_settings", "sound_vibration");
                            SpUtils.putString2("voice_noti_settings", "silent");

                            if (listener != null) {
                                listener.onStarted(filePath);
                            }
                            break;

                        case 1:        // 록음이 중지되였다.
                            Log.d(logTag, "MSG_REC_STOPPED");
                            SpUtils.putString2("voice_noti_settings", soundSetting);
                            if (filePath == null) {
                                Log.d(logTag, "None Message");
                                sendWhenStopped = false;
                            } else {
                                // msg.obj must be an Integer holding the duration, or this cast
                                // throws.
                                duration = ((Integer) msg.obj).intValue();
                                // During a pending send the listener gets no onStopped. The send
                                // continues when the saved message arrives.
                                if (!sendWhenStopped) {
                                    if (listener != null) {
                                        listener.onStopped(filePath, duration);
                                    }
                                } else {
                                    recorder.release();
                                }
                            }
                            break;

                        case 2:        // 록음과정이다.
                            if (listener != null) {
                                // msg.arg1 is passed as isLive and the Integer in msg.obj as the
                                // elapsed milliseconds.
                                listener.onProgress(msg.arg1, ((Integer) msg.obj).intValue());
                            }
                            break;

                        case 3:
                            // 록음파일이 보관되였다. sendWhenStopped가 true이면 바로 전송한다.
                            Log.d(logTag, "MSG_REC_SAVED");
                            // Priority order: a pending send wins, then an applied effect
                            // (onConverted), then a plain onSaved.
                            if (sendWhenStopped) {
                                sendVoice();
                            } else if (customProcessing) {
                                if (listener != null) {
                                    listener.onConverted(sourcePath);
                                }
                            } else {
                                if (listener != null) {
                                    // 목소리보관기능이 끝났을때
                                    listener.onSaved(filePath);
                                }
                            }
                            break;
                        case 4:        // 한계시간을 초과하여다. 즉 더이상 VoiceRecorder는 쓰지 못하도록 한다.
                            Log.d(logTag, "MSG_REC_TIMEOUT");
                            // The recorder is released here, and onTimeout is followed by a long
                            // Toast.
                            recorder.release();
                            if (listener != null) {
                                listener.onTimeout();
                            }
                            String voice_finish = getResources().getString(R.string.bridge_voice_finish);
                            Toast.makeText(VoiceRecorderService.this, voice_finish, Toast.LENGTH_LONG).show();
                            break;
                        // 실패 코드
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                        case 106:
                            Log.d(logTag, "fail code : " + msg.what);
                            if (listener != null) {
                                listener.onFailed();
                            }
                            sendWhenStopped = false;
                            if (listener != null) {
                                listener.onSent(sendWhenStopped); // onSent(false)
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Returns true only when this call actually invoked start.
     */
    private boolean startRecording(String toPhoneNum) {
        boolean startSuccess = false;
        prepareRecorder(toPhoneNum);
        if (!recorder.isRecording()) {
            Log.d(logTag, "startRecording");
            recorder.start();
            startSuccess = true;
        }
        return startSuccess;
    }

    /**
     * Returns false when there is no recorder or it isn't recording, so onDestroy can call it even
     * if nothing was recorded.
     */
    private boolean stopRecording() {
        boolean stopSuccess = false;
        if (recorder != null && recorder.isRecording()) {
            Log.d(logTag, "stopRecording");
            recorder.stop();
            stopSuccess = true;
        }
        return stopSuccess;
    }

    private void sendVoice() {
        sendWhenStopped = true;
        // The first call while recording only stops. With sendWhenStopped still true, the saved
        // message calls sendVoice again and takes the else branch.
        if (recorder.isRecording()) {
            stopRecording();
        } else {
            Log.d(logTag, "sendVoice filePath: " + filePath);

            // When an effect wrote to a different file, the original at filePath is deleted and
            // the processed file is renamed onto it, so the stored and uploaded path is always
            // filePath.
            if (sourcePath != null) {
                if (!filePath.equals(sourcePath)) {
                    File fssource = new File(filePath);
                    fssource.delete();
                    File fs = new File(sourcePath);
                    fs.renameTo(fssource);
                }
            }
            // If no file exists, the recorder is released and nothing is stored. sendWhenStopped
            // stays true.
            if (!FileUtils.fileExists(filePath)) {
                recorder.release();
                sendWhenStopped = true;
            } else {
                VoiceMessageManager mgr = VoiceMessageManager.getInstance(this);

                // Skips insertion and upload when a message with this file name already exists, so
                // repeated calls for one recording store it at most once.
                if (!mgr.hasMessages(fileName)) {
                    VoiceMessageManager.VoiceMessage message = new VoiceMessageManager.VoiceMessage();
                    message.fileHash = "";
                    message.filePath = filePath;
                    message.fileName = fileName;
                    message.type = "send";
                    message.state = 1;
                    message.phoneNum = contactId;
                    message.loadDate = FormatUtils.formatTimestamp(System.currentTimeMillis());

                    // The effect may change the length, so the recorded duration is scaled before
                    // it becomes totalTime.
                    duration = processor.scaleDuration(duration);

                    message.totalTime = duration;
                    message.pauseTime = 0;
                    message.image = "";
                    message.imageIcon = "";
                    // 송화기전화번호를 리용하여 방이름을 얻는다.
                    VoiceMessageManager.ChatRoom room = mgr.getRoom(contactId);
                    // Without a matching room the message gets an empty name.
                    if (room != null) {
                        message.name = room.name;
                    } else {
                        message.name = "";
                    }

                    // The room id is looked up by file name only after the insert and refresh,
                    // then passed to the upload.
                    mgr.insertMessage(message);
                    mgr.refresh();
                    String roomId = mgr.findRoomId(fileName);
                    VoiceNotifier.uploadVoice(this, message.phoneNum, message.fileName, message.filePath, message.totalTime, roomId);

                    // 보내기작업이 끝났다. 알려준다.
                    if (listener != null) {
                        // sendWhenStopped is true on this path, so the listener receives
                        // onSent(true).
                        listener.onSent(sendWhenStopped);
                    }
                }
            }
        }
    }

    /**
     * While recording this only stops, and with no pending send the listener gets onStopped.
     * Otherwise it uploads the current file and duration. onSent(true) follows only when both the
     * upload and the ChatApi requestTutor call succeed. An error in either reports onSent(false).
     */
    private void stopOrUpload() {
        if (recorder.isRecording()) {
            stopRecording();
        } else {
            VoiceNotifier.uploadVoiceWithCallback(this, contactId, fileName, filePath, duration, new ErrorListener<String>() {
                @Override
                public void onResponse(String response) {
                    ChatApi.getInstance().requestTutor(new ErrorListener<CommonBase>() {
                        @Override
                        public void onResponse(CommonBase response) {
                            if (listener != null) {
                                listener.onSent(true);
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            if (listener != null) {
                                listener.onSent(false);
                            }
                        }
                    });
                }

                @Override
                public void onError(int code, String message) {
                    if (listener != null) {
                        listener.onSent(false);
                    }
                }
            });
        }
    }

    /**
     * Callbacks triggered by recorder messages arrive on the main thread through the service's
     * Handler. onSent may also come from sendVoice or from the upload callbacks in stopOrUpload.
     */
    public interface RecorderListener {
        void onStarted(String filePath);

        /**
         * isLive carries msg.arg1 and milis the elapsed time from the progress message.
         */
        void onProgress(int isLive, long milis);

        void onFailed();

        void onTimeout();

        /**
         * Not called while a send is pending.
         */
        void onStopped(String filePath, long duration);

        void onSent(boolean sent);

        void onConverted(String sourcePath);

        void onSaved(String filePath);
    }
}
