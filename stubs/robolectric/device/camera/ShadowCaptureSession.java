/*
 * Returns the fixed sequence id 1 and never calls the capture callback, unlike Android, which
 * reports each capture to it; each frame posts a canvas drawn with nothing.
 */
package device.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stand-in for a camera's capture session: a repeating request delivers a frame to each of its
 * target surfaces about 30 times a second, posted with a delay on the request's handler, until the
 * session or its device closes.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    public static final long FRAME_MILLIS = 33;

    @RealObject
    private CameraCaptureSession session;
    private boolean closed;

    @Implementation
    @Override
    protected int setRepeatingRequest(final CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        final Handler frames = handler != null ? handler : new Handler(Looper.myLooper());
        final ShadowCameraDevice device = Shadow.extract(session.getDevice());
        frames.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (closed || device.closed) {
                    return;
                }
                for (Surface surface : request.getTargets()) {
                    surface.unlockCanvasAndPost(surface.lockCanvas(null));
                }
                frames.postDelayed(this, FRAME_MILLIS);
            }
        }, FRAME_MILLIS);
        return 1;
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        super.close();
    }
}
