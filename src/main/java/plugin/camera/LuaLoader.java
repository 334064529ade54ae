package plugin.camera;

import android.util.Size;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for the camera plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Name of the events sent by dispatchEvent().
     */
    private static final String EVENT_NAME = "camera";

    private Camera camera;

    static {
        // Loads the native code behind MemoryBitmap's native methods before any of them is called.
        System.loadLibrary("memorybitmap-lib");
    }

    /**
     * Creates a new Lua interface to this plugin.
     */
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */

    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new StartWrapper(),
                new StopWrapper(),
                new NewTextureWrapper(),
                new GetSizeWrapper(),
                new GetSupportedSizesWrapper()
        };
        // require() passes the module name as argument 1, and the functions are registered under
        // it.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    /**
     * Called when the Corona runtime is exiting.
     *
     * @param runtime Reference to the Corona runtime context this plugin is being used in.
     */

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = -1;
    }

    /**
     * Called after the Corona runtime has been created and just before executing the "main.lua" file.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
     */

    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has executed the "main.lua" file.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been started.
     */

    @Override
    public void onStarted(CoronaRuntime runtime) {

    }

    /**
     * Called just after the Corona runtime has been suspended.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been suspended.
     */

    @Override
    public void onSuspended(CoronaRuntime runtime) {

    }

    /**
     * Called just after the Corona runtime has been resumed after a suspend.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been resumed.
     */

    @Override
    public void onResumed(CoronaRuntime runtime) {

    }

    private int fListener = -1;

    /**
     * Queues the event for the Lua runtime thread. Exceptions thrown while dispatching are
     * swallowed.
     */
    public void dispatchEvent(final String message) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                CoronaLua.newEvent(L, EVENT_NAME);
                L.pushString(message);
                L.setField(-2, "message");

                try {
                    CoronaLua.dispatchEvent(L, fListener, 0);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Called from Lua as start({width, height, useFrontCamera, orientation}). Fields of the wrong
     * type keep their defaults, and a non-table argument starts nothing. Returns no values.
     */
    @SuppressWarnings({"unused"})
    public int start(LuaState L) {
        int width = 0;
        int height = 0;
        boolean useFrontCamera = false;
        String orientation = "portrait";

        if (L.type(1) == LuaType.TABLE) {
            L.getField(1, "width");
            if (L.type(-1) == LuaType.NUMBER) {
                width = L.toInteger(-1);
            }
            // Each getField is popped at once so the options table stays at index 1.
            L.pop(1);
            L.getField(1, "height");
            if (L.type(-1) == LuaType.NUMBER) {
                height = L.toInteger(-1);
            }
            L.pop(1);
            L.getField(1, "useFrontCamera");
            if (L.type(-1) == LuaType.BOOLEAN) {
                useFrontCamera = L.toBoolean(-1);
            }
            L.pop(1);
            L.getField(1, "orientation");
            if (L.type(-1) == LuaType.STRING) {
                orientation = L.toString(-1);
            }
            L.pop(1);

            // Negative sizes start nothing, while zero passes this check. Each call stops the
            // previous Camera and creates a new one.
            if (width >= 0 && height >= 0) {
                if (camera != null) {
                    camera.stop();
                }
                camera = new Camera();
                camera.start(width, height, useFrontCamera, orientation);
            }
        }

        return 0;
    }

    /**
     * The Camera object is kept, so getSupportedSizes reuses it.
     */
    public int stop(LuaState L) {
        if (camera != null) {
            camera.stop();
        }

        return 0;
    }

    /**
     * Returns whatever pushTexture() pushes, which is nothing until a frame has arrived.
     */
    public int newTexture(LuaState L) {
        int res = 0;

        if (camera != null && camera.bitmap != null) {
            res = camera.bitmap.pushTexture(L);
        }

        return res;
    }

    /**
     * Reports the latest frame's size after rotation, which can differ from the requested width
     * and height.
     */
    public int getSize(LuaState L) {
        int res = 0;

        if (camera != null && camera.bitmap != null) {
            L.pushInteger(camera.bitmap.getWidth());
            L.pushInteger(camera.bitmap.getHeight());

            res = 2;
        }

        return res;
    }

    /**
     * Called from Lua as getSupportedSizes(useFrontCamera). It creates a Camera without starting
     * it. Returns nothing if the argument is not a boolean or no camera matches.
     */
    public int getSupportedSizes(LuaState L) {
        if (camera == null) {
            camera = new Camera();
        }

        if (L.type(1) == LuaType.BOOLEAN) {
            boolean useFrontCamera = L.toBoolean(1);

            Size[] sizes = camera.getSupportedSizes(useFrontCamera);

            if (sizes != null) {
                L.newTable();

                int i = 0;

                for (Size s : sizes) {
                    // Only sizes wider than they are tall are kept, so squares are skipped too.
                    if (s.getWidth() <= s.getHeight()) {
                        continue; // skip portrait size
                    }

                    L.newTable(2, 0);

                    L.pushInteger(s.getWidth());
                    L.rawSet(-2, 1);

                    L.pushInteger(s.getHeight());
                    L.rawSet(-2, 2);

                    // i counts only the kept sizes, so the result has no gaps. Example: 1920x1080,
                    // 1080x1080 and 640x480 give {{1920,1080},{640,480}}.
                    i++;

                    L.rawSet(-2, i);
                }

                return 1;
            }
        }

        return 0;
    }


    /**
     * Each wrapper exposes the method of the same name to Lua, under the name that getName()
     * returns.
     */
    private class StartWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "start";
        }

        @Override
        public int invoke(LuaState L) {
            return start(L);
        }
    }

    private class StopWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "stop";
        }

        @Override
        public int invoke(LuaState L) {
            return stop(L);
        }
    }

    private class GetSizeWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getSize";
        }

        @Override
        public int invoke(LuaState L) {
            return getSize(L);
        }
    }

    private class GetSupportedSizesWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getSupportedSizes";
        }

        @Override
        public int invoke(LuaState L) {
            return getSupportedSizes(L);
        }
    }

    private class NewTextureWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "newTexture";
        }

        @Override
        public int invoke(LuaState L) {
            return newTexture(L);
        }
    }
}
