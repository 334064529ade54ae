/*
 * The disabled policy here is only this static flag, shared by every manager and never read from
 * the device policy as Android does.
 */
package device.camera;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the camera service: Robolectric's, which also refuses to open a camera while the
 * device's policy disables the cameras.
 */
@Implements(CameraManager.class)
public class ShadowCameraService extends ShadowCameraManager {
    public static boolean disabled;

    @RealObject
    private CameraManager manager;

    @Implementation
    protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
        if (disabled) {
            throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
        }
        reflector(Opener.class, manager).openCamera(cameraId, callback, handler);
    }

    @ForType(CameraManager.class)
    interface Opener {
        @Direct
        void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException;
    }
}
