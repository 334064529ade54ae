/*
 * Each frame moves Robolectric's paused clock on by FRAME_MILLIS rather than waiting in real time,
 * so the 300 frames cover the 10 seconds; Lua runs through the activity's task dispatcher and then
 * the main looper.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.util.Size;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import device.camera.ShadowCaptureSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.Arrays;

/**
 * Stand-in for the host's part that starts an app: a device with two cameras, where the runtime
 * runs the app folder (-Dapp=FOLDER, default example) about 30 frames a second, answering a
 * permission request as a user who taps Allow, until no enterFrame listener is left or for 10
 * seconds. Started by its own command (README), not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        addCameras();
        ActivityController<CoronaActivity> app = Robolectric.buildActivity(CoronaActivity.class).setup();
        for (int frame = 0; frame < 300; frame++) {
            runLoopers();
            allowPendingRequest(app.get());
            if (!enterFrame(app.get())) {
                break;
            }
        }
        app.destroy();
    }

    /**
     * "0" faces back with its sensor at 90 degrees, "1" faces front at 270.
     */
    public static void addCameras() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraManager manager = application.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    public static CameraCharacteristics camera(int facing, int sensorOrientation) {
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(1280, 720), new Size(640, 480), new Size(480, 640), new Size(720, 720)}) {
            sizes.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }

    /**
     * Moves the clock a frame on and runs what is due on every looper.
     */
    public static void runLoopers() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowCaptureSession.FRAME_MILLIS));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers a request for a permission not yet granted as the user who taps Allow.
     */
    public static void allowPendingRequest(CoronaActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked, and if it is missing every requested one
        // is granted at once, with all results reported as granted.
        if (request != null && activity.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * Dispatches "enterFrame" to Runtime's listeners; tells whether any is left.
     */
    public static boolean enterFrame(CoronaActivity activity) {
        boolean[] left = new boolean[1];
        activity.getRuntimeTaskDispatcher().send(runtime -> {
            LuaState L = runtime.getLuaState();
            L.load("return Runtime:dispatchEvent{name = 'enterFrame'}", "=host");
            L.call(0, 1);
            left[0] = L.toBoolean(-1);
            L.pop(1);
        });
        shadowOf(Looper.getMainLooper()).idle();
        return left[0];
    }
}
