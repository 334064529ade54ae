package plugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<CoronaActivity> app;

    @After
    public void tearDown() {
        app.destroy();
    }

    @Test
    public void requireReturnsTheLibraryWithItsFiveFunctions() throws Exception {
        app = LuaApp.launch(folder.getRoot(), "camera = require 'plugin.camera'");
        // The last comparison checks that require stored the same table that it returned, not a
        // copy.
        assertEquals("function,function,function,function,function,true",
                LuaApp.eval(app.get(), "type(camera.start), type(camera.stop), type(camera.newTexture), "
                        + "type(camera.getSize), type(camera.getSupportedSizes), package.loaded['plugin.camera'] == camera"));
    }

    /**
     * dispatchEvent queues its event for the runtime's thread; the runtime's exit (tearDown) then
     * reaches the loader's onExiting.
     */
    @Test
    public void runtimeEventsReachTheLoader() throws Exception {
        // main.lua is empty, because the loader here is built directly rather than through
        // require.
        app = LuaApp.launch(folder.getRoot(), "");
        new LuaLoader().dispatchEvent("hello");
        // Not idle right after the call, so dispatchEvent queued work instead of running it.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        // Idle again after one drain, so running that work queued nothing further.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
