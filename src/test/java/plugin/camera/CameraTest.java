/*
 * Drives the camera plugin's Lua API under Robolectric. Each test launches an app whose main.lua
 * requires the plugin, runs Lua on the runtime's thread through LuaApp.eval, and pumps the loopers
 * so that queued camera work and frames arrive before results are read back as comma-joined
 * strings. Frames come from ShadowCameraFrame's static scene, and the permission comes from the
 * application's shadow. The scene and ShadowCameraService.disabled are static, so tearDown puts
 * them back. Pixel checks use NUMBERED, whose red names the source pixel, so the texture's first
 * pixel shows how a frame was turned.
 */
package plugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.ansca.corona.CoronaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import device.camera.ShadowCameraFrame;
import device.camera.ShadowCameraService;
import host.RunApp;

/**
 * The Lua functions through the runtime stand-in, on the host's two cameras: "0" back with its
 * sensor at 90 degrees, "1" front at 270.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Grey, each pixel its own value: the texture's red tells which source pixel it holds.
     */
    private static final ShadowCameraFrame.Scene NUMBERED = (x, y, width, height) -> (16 + 32 * x + 64 * y) << 16 | 128 << 8 | 128;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<CoronaActivity> app;
    private CoronaActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the launch, so the cameras are in place before any Lua code runs.
        RunApp.addCameras();
        app = LuaApp.launch(folder.getRoot(), "camera = require 'plugin.camera'");
        activity = app.get();
    }

    @After
    public void tearDown() {
        // Destroying the activity closes the runtime's Lua state, so every test starts from a new
        // one.
        app.destroy();
        // These fields are static, so a scene or a disabled service set by one test would
        // otherwise carry into the next.
        ShadowCameraFrame.scene = ShadowCameraFrame.RAMP;
        ShadowCameraService.disabled = false;
    }

    /**
     * Every assertion compares these strings, so "" is an empty result, such as getSize() with no
     * camera running.
     */
    private String lua(String expressions) {
        return LuaApp.eval(activity, expressions);
    }

    /**
     * Only tests that call this have the camera permission, and permissionBranches relies on its
     * absence.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Starts the camera and returns getSize() once a frame can have come.
     */
    private String start(String options) {
        // The options are pasted into Lua as written, so a test can pass a string or a malformed
        // table, as startOptions does.
        lua("camera.start(" + options + ")");
        return sizeAfterFrames();
    }

    private String sizeAfterFrames() {
        // Two passes, so that work queued while the first pass runs also runs before the size is
        // read.
        RunApp.runLoopers();
        RunApp.runLoopers();
        return lua("camera.getSize()");
    }

    @Test
    public void getSupportedSizesGivesTheLandscapeSizesOfTheMatchingCamera() {
        // Turns the {width, height} pairs into "WxH" words, so both the order and the landscape
        // form (width first) are checked.
        String sizes = "(function(s) local t = {} for i, v in ipairs(s) do t[i] = v[1] .. 'x' .. v[2] end "
                + "return table.concat(t, ' ') end)(camera.getSupportedSizes(true))";
        assertEquals("1280x720 640x480", lua(sizes));
        // "" proves that no table came back, since tostring of a table is never empty.
        assertEquals("", lua("camera.getSupportedSizes('yes')"));
        // Removing "1", the front camera, leaves nothing that matches true, so the same call then
        // yields no table either.
        shadowOf(activity.getSystemService(CameraManager.class)).removeCamera("1");
        assertEquals("", lua("camera.getSupportedSizes(true)"));
    }

    /**
     * getSupportedSizes(false) lists the first back camera's sizes, "0"; start opens that one, not
     * a later back camera, here one whose sensor at 270 would only rotate the frame.
     */
    @Test
    public void startOpensTheCameraWhoseSizesAreListed() {
        grant();
        ShadowCameraFrame.scene = NUMBERED;
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("2", RunApp.camera(CameraCharacteristics.LENS_FACING_BACK, 270));
        // Portrait is the default, so the 4x2 request reports 2,4.
        assertEquals("2,4", start("{width = 4, height = 2}"));
        // NUMBERED's red is 16 + 32x + 64y, so 80 = 16 + 64 is source pixel (0, 1), the portrait
        // back result that camera "0" gives. The parentheses keep only the red channel.
        assertEquals("80", lua("(camera.newTexture():pixel(0, 0))"));
    }

    @Test
    public void startDeliversTurnedFramesUntilStop() {
        grant();
        // RAMP runs x * 255 / 7 across the 8-wide source. In portrait the texture's rows follow
        // the source's columns, so row 0 holds the ramp's 0 and row 7 holds its 255.
        assertEquals("4,8", start("{width = 8, height = 4}"));
        assertEquals("0,0,0,255", lua("camera.newTexture():pixel(0, 0)"));
        assertEquals("255,255,255,255", lua("camera.newTexture():pixel(0, 7)"));
        lua("camera.stop()");
        assertEquals("", lua("camera.getSize()"));
        assertEquals("", lua("camera.newTexture()"));
    }

    @Test
    public void framesTurnByOrientationAndSensor() {
        grant();
        // Red stays below 256 only on small frames: on 4x2 the largest is 16 + 96 + 64 = 176. A
        // wider frame would wrap when the shadow casts it to a byte.
        ShadowCameraFrame.scene = NUMBERED;
        String[][] cases = {
                // orientation, front camera, size, red of the texture's first pixel: its source x, y
                {"portrait", "false", "2,4", "80"}, // 0, 1: rotated and turned
                {"portrait", "true", "2,4", "112"}, // 3, 0: rotated
                {"landscapeLeft", "false", "4,2", "176"}, // 3, 1: turned
                {"landscapeRight", "false", "4,2", "16"}, // 0, 0: neither
        };
        for (String[] c : cases) {
            assertEquals(c[0] + " " + c[1], c[2], start("{width = 4, height = 2, orientation = '" + c[0] + "', useFrontCamera = " + c[1] + "}"));
            assertEquals(c[0] + " " + c[1], c[3], lua("(camera.newTexture():pixel(0, 0))"));
            // Stopping between cases makes each start open its camera afresh with that case's
            // options.
            lua("camera.stop()");
        }
    }

    @Test
    public void startAgainStopsTheRunningCamera() {
        grant();
        // A baseline, so that only threads added by the two starts below count.
        long before = backgroundThreads();
        start("{width = 4, height = 2}");
        start("{width = 4, height = 2, useFrontCamera = true}");
        // getAllStackTraces lists only live threads, so one more than before means the first
        // start's thread had ended by the time the second camera ran.
        assertEquals(before + 1, backgroundThreads());
    }

    private static long backgroundThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("plugin.camera background")).count();
    }

    /**
     * A camera that fails to open, disabled or absent, leaves nothing for stop() to wait on.
     */
    @Test(timeout = 10000)
    public void stopReturnsWhenTheCameraCannotOpen() {
        grant();
        ShadowCameraService.disabled = true;
        assertEquals("", start("{width = 4, height = 2}"));
        lua("camera.stop()");
        // Re-enabled first, so in the second case only the missing camera stops the start.
        ShadowCameraService.disabled = false;
        shadowOf(activity.getSystemService(CameraManager.class)).removeCamera("1");
        // The parentheses keep pcall's status alone. False means start raised a Lua error when no
        // front camera was left.
        assertEquals("false", lua("(pcall(camera.start, {width = 4, height = 2, useFrontCamera = true}))"));
        lua("camera.stop()");
    }

    @Test
    public void permissionBranches() {
        // Denied: the user is asked, and Allow opens the camera.
        assertEquals("", start("{width = 4, height = 2}"));
        // No grant yet, so the start above asked for the permission instead of opening the camera.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The answer reaches the plugin's handler, which opens the camera without another start
        // call.
        RunApp.allowPendingRequest(activity);
        assertEquals("2,4", sizeAfterFrames());
        lua("camera.stop()");

        // Asked before and no rationale to show: never asked again, nothing opens.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // This branch depends on the first: the request made there is what marks CAMERA as asked,
        // so the same request object stays the last one.
        assertEquals("", start("{width = 4, height = 2}"));
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // Missing from the manifest: an alert, nothing opens.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        // An empty requestedPermissions list makes the permission MISSING, so the alert appears
        // and no request is made.
        assertEquals("", start("{width = 4, height = 2}"));
        assertEquals("Add camera permission to the AndroidManifest.xml!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startOptions() {
        grant();
        ShadowCameraFrame.scene = NUMBERED;
        // A negative width opens nothing, and neither does a string where the options table
        // belongs.
        assertEquals("", start("{width = -4, height = 2}"));
        assertEquals("", start("'{width = 4, height = 2}'"));
        // Wrong types keep the back camera and portrait.
        assertEquals("2,4", start("{width = 4, height = 2, useFrontCamera = 'yes', orientation = 5}"));
        // 80 is source pixel (0, 1), the portrait back result, so the wrong-typed options fell
        // back.
        assertEquals("80", lua("(camera.newTexture():pixel(0, 0))"));
    }
}
