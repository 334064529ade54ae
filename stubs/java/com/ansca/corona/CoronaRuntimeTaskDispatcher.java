package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the runtime's task dispatcher: tasks run on the runtime's thread, the main looper.
 */
public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        // Corona itself runs these on its OpenGL thread.
        handler.post(() -> task.executeUsing(runtime));
    }
}
