package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the runtime's activity: it creates the runtime, runs the app folder's main.lua
 * (folder from the system property "app", default "example"), tells the runtime's listeners of
 * its lifecycle, and hands permission answers to the handlers registered for them.
 */
public class CoronaActivity extends Activity {
    public interface OnRequestPermissionsResultHandler {
        void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    private CoronaRuntime runtime;
    private boolean suspended;
    private int lastRequestCode;
    private final Map<Integer, OnRequestPermissionsResultHandler> handlers = new HashMap<>();
    private final Map<Integer, PermissionsSettings> settings = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.setCoronaActivity(this);
        runtime = new CoronaRuntime(System.getProperty("app", "example"));
        tell(listener -> listener.onLoaded(runtime));
        runtime.runMain();
        tell(listener -> listener.onStarted(runtime));
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        tell(listener -> listener.onSuspended(runtime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            tell(listener -> listener.onResumed(runtime));
        }
    }

    @Override
    protected void onDestroy() {
        tell(listener -> listener.onExiting(runtime));
        CoronaEnvironment.listeners.clear();
        runtime.getLuaState().close();
        super.onDestroy();
    }

    private void tell(Consumer<CoronaRuntimeListener> event) {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            event.accept(listener);
        }
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return new CoronaRuntimeTaskDispatcher(runtime);
    }

    /**
     * Returns the request code under which the handler gets the answer.
     */
    public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings permissionsSettings) {
        lastRequestCode++;
        handlers.put(lastRequestCode, handler);
        settings.put(lastRequestCode, permissionsSettings);
        return lastRequestCode;
    }

    /**
     * Returns the settings that the handler was registered with, or null when it was not.
     */
    public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        for (Map.Entry<Integer, OnRequestPermissionsResultHandler> entry : handlers.entrySet()) {
            if (entry.getValue() == handler) {
                handlers.remove(entry.getKey());
                return settings.remove(entry.getKey());
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnRequestPermissionsResultHandler handler = handlers.get(requestCode);
        if (handler != null) {
            handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
