/*
 * Bridges JUnit and the Lua runtime. launch writes the test's main.lua into a folder, points the
 * activity at it through the system property "app", and builds the activity through Robolectric's
 * full setup, which runs main.lua. eval runs Lua expressions as a runtime task and drains the main
 * looper, so the answer is ready when it returns.
 */
package plugin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Runs a test's main.lua in the runtime stand-in, and reads values back from Lua.
 */
final class LuaApp {
    private LuaApp() {
    }

    static ActivityController<CoronaActivity> launch(File folder, String mainLua) throws IOException {
        Files.writeString(new File(folder, "main.lua").toPath(), mainLua);
        // CoronaActivity.onCreate reads this property for the app folder, so it must be set before
        // the build below.
        System.setProperty("app", folder.getPath());
        return Robolectric.buildActivity(CoronaActivity.class).setup();
    }

    /**
     * Evaluates the Lua expressions on the runtime's thread, after what is already queued there.
     */
    static String eval(CoronaActivity activity, String expressions) {
        // An array, so that the task's lambda can hand back its result. The result stays null if
        // the task never ran.
        String[] result = new String[1];
        activity.getRuntimeTaskDispatcher().send(runtime -> result[0] = eval(runtime.getLuaState(), expressions));
        // idle runs the main looper's queued tasks in order, so the eval comes after earlier work
        // and has finished on return.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Returns the values of the Lua expressions, each through tostring, joined by commas.
     */
    static String eval(LuaState L, String expressions) {
        // select('#', ...) counts trailing nils, so "1, nil" gives "1,nil", while no values give
        // "". The parentheses around select keep one value per expression.
        L.load("return (function(...) local t = {} for i = 1, select('#', ...) do "
                + "t[i] = tostring((select(i, ...))) end return table.concat(t, ',') end)(" + expressions + ")", "=eval");
        L.call(0, 1);
        String result = L.toString(-1);
        // The pop leaves the stack as it was, which matters when this is the runtime's own state.
        L.pop(1);
        return result;
    }
}
