package co.zalravel.ui.activity;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import co.zalravel.R;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * Video screen for the current Linphone call: the remote video fills the screen and the camera
 * preview sits above it. With the "VideoEnabled" extra the call is switched to video once its
 * streams run. The screen closes when the call ends or the end button is pressed.
 */
public class VideoCallActivity extends BaseFragmentActivity implements
        LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
    public static final String TAG = VideoCallActivity.class.getSimpleName();

    private AndroidVideoWindowImpl videoWindow;
    private boolean videoEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_call);

        videoEnabled = getIntent().getBooleanExtra("VideoEnabled", false);

        SurfaceView videoSurface = (SurfaceView) findViewById(R.id.video_call_surface);
        SurfaceView previewSurface = (SurfaceView) findViewById(R.id.video_call_preview);
        previewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The preview is drawn above the remote video; the order must be set before the surfaces
        // attach to the window.
        videoSurface.setZOrderOnTop(false);
        previewSurface.setZOrderOnTop(true);
        previewSurface.setZOrderMediaOverlay(true);

        videoWindow = new AndroidVideoWindowImpl(videoSurface, previewSurface,
                new AndroidVideoWindowImpl.VideoWindowListener() {
                    @Override
                    public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl window, SurfaceView surface) {
                        LinphoneManager.getLc().setVideoWindow(window);
                    }

                    @Override
                    public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl window) {
                    }

                    @Override
                    public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl window, SurfaceView surface) {
                        LinphoneManager.getLc().setPreviewWindow(surface);
                        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                        if (call != null) {
                            call.enableCamera(true);
                        }
                    }

                    @Override
                    public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl window) {
                    }
                });

        findViewById(R.id.video_call_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                if (call != null) {
                    LinphoneManager.getLc().terminateCall(call);
                }
                finish();
            }
        });

        LinphoneManager.removeListener(this);
        LinphoneManager.addListener(this);
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.StreamsRunning) {
            if (videoEnabled && !call.getCurrentParamsCopy().getVideoEnabled()) {
                LinphoneCallParams params = call.getCurrentParamsCopy();
                params.setVideoEnabled(true);
                LinphoneManager.getLc().updateCall(call, params);
                videoEnabled = false;
            }
        } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased
                || state == LinphoneCall.State.Error) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (videoWindow) {
            LinphoneManager.getLc().setVideoWindow(videoWindow);
        }
    }

    @Override
    protected void onPause() {
        synchronized (videoWindow) {
            // Detached before the surface goes away so that nothing draws into it.
            LinphoneManager.getLc().setVideoWindow(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LinphoneManager.removeListener(this);
        super.onDestroy();
    }
}
