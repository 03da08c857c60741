package co.zalravel.api;

import android.content.Context;
import android.net.Uri;

import co.zalravel.data.model.Common;
import co.zalravel.data.model.VoiceMessageList;
import co.zalravel.tool.FileUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.file.FileTransferManager;
import co.zalravel.tool.file.download.DownloadCallback;
import co.zalravel.voice.VoiceMessageManager;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * 음성메시지 관련 Api
 */
public class VoiceMessageApi extends BaseApi2 {

    private static VoiceMessageApi instance;

    /**
     * 싱글톤 객체 얻기
     */
    public static VoiceMessageApi getInstance() {
        if (instance == null) {
            synchronized (VoiceMessageApi.class) {
                if (instance == null) {
                    instance = new VoiceMessageApi();
                }
            }
        }

        return instance;
    }

    /**
     * 베이스 url 얻기
     */
    @Override
    public String getBaseUrl() {
        if (SpUtils.getBoolean2("admin_dev")) {
            return "http://dev.voice.voiceservice.example/message";
        } else {
            return "http://voice.voiceservice.example/message";
        }
    }

    /**
     * 음성파일 업로드
     *
     * @param url      업로드 서버 url
     * @param to       수신자
     * @param refId    참조 아이디
     * @param filePath 파일 경로
     * @param fileName 파일명
     * @param duration 녹음 길이
     */
    private void uploadVoiceFile(Context context, String url, String to, String refId, String filePath, String fileName, int duration, Response.Listener<String> dataListener) {
        String fileHash = VoiceMessageManager.getFileMd5(filePath);
        // 파일 해시 값 저장
        VoiceMessageManager.getInstance(context).updateFileHash(refId, fileHash);

        HashMap<String, String> params = new HashMap<>();
        params.put("hashkey", SpUtils.getString2("hashkey"));
        params.put("to", to);
        params.put("filehash", fileHash);
        params.put("filetype", "mp3");
        params.put("duration", String.valueOf(duration / 1000F));
        params.put("ref_id", refId);

        FileTransferManager.getInstance().startUpload(context, filePath, fileName, url, params, dataListener);
    }

    /**
     * 음성메시지 전송
     *
     * @param to          수신자
     * @param refId       참조 아이디
     * @param filePath    음성파일 경로
     * @param fileName    음성파일 명
     * @param duration    음성녹음 재생시간
     */
    public void sendVoiceMessage(Context context, final String to, final String refId, final String filePath, final String fileName, final int duration, final Response.Listener<String> dataListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadVoiceFile(context, getBaseUrl() + "/send", to, refId, filePath, fileName, duration, dataListener);
            }
        }).start();
    }

    /**
     * 음성메시지 전송 확인 요청
     *
     * @param messageId    메시지 id
     * @param isNotDeleted 차단 여부 (true: 차단)
     */
    public <T> void sendConfirm(String messageId, boolean isNotDeleted, final ResponseListener<Common> responseListener) {
        String path = "/send_confirm/" + messageId;
        Map<String, String> params = new HashMap<>();
        if (isNotDeleted) {
            params.put("blocked", "true");
        }
        getRequestWithParams(path, params, Common.class, responseListener);
    }

    /**
     * 음성메시지 다운로드
     *
     * @param refId    참조 id
     * @param fileName 파일명
     */
    public void downloadVoiceMessage(Context context, String refId, String fileName, Response.Listener<String> listener) {
        String url = getBaseUrl() + "/recv/" + refId + "?hashkey=" + SpUtils.getString2("hashkey");
        String downloadFilePath = FileUtils.buildFilePath(context, "BridgeVoice", fileName);
        FileTransferManager.getInstance().enqueueDownload(refId, url, downloadFilePath, listener);
    }

    /**
     * 음성메시지 수신 확인 요청
     *
     * @param messageId     메시지 id
     * @param lastMessageId 마지막 메시지 id
     */
    public <T> void readMessage(String messageId, String lastMessageId, final ResponseListener<Common> responseListener) {
        String path = "/read/" + messageId;
        Map<String, String> params = new HashMap<>();
        params.put("last_message_id", lastMessageId);
        getRequestWithParams(path, params, Common.class, responseListener);
    }

    /**
     * 음성메시지 읽음 확인 요청
     *
     * @param messageId 메시지 id
     */
    public <T> void confirmRead(String messageId, final ResponseListener<Common> responseListener) {
        String path = "/read_confirm/" + messageId;
        getRequest(path, Common.class, responseListener);
    }

    /**
     * 전화번호로 메시지 삭제 요청
     *
     * @param phone    전화번호
     */
    public <T> void getMessagesByPhone(String phone, final ResponseListener<Common> responseListener) {
        int method = Request.Method.DELETE;
        String path = "?hashkey=" + SpUtils.getString2("hashkey") + "&phone=" + Uri.encode(phone);
        Map<String, String> params = null;
        sendRequest(method, path, params, Common.class, responseListener);
    }

    /**
     * 음성메시지 목록 조회
     */
    public <T> void getMessageList(final ResponseListener<VoiceMessageList> responseListener) {
        int method = Request.Method.GET;
        String path = "/list?hashkey=" + SpUtils.getString2("hashkey");
        Map<String, String> params = null;
        sendRequest(method, path, params, VoiceMessageList.class, responseListener);
    }

    public int uploadFile(String sourceFilePath, String url, final DownloadCallback callback) {
        return FileTransferManager.getInstance().enqueueDownload(url, url, sourceFilePath, callback);
    }
}
