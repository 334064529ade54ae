package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the runtime's environment: the running activity and the runtime's listeners.
 */
public class CoronaEnvironment {
    private static CoronaActivity activity;
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    static void setCoronaActivity(CoronaActivity coronaActivity) {
        activity = coronaActivity;
    }

    public static Context getApplicationContext() {
        // Throws NullPointerException until CoronaActivity's onCreate has set the activity.
        return activity.getApplicationContext();
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }
}
