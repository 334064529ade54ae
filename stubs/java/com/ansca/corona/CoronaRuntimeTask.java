package com.ansca.corona;

/**
 * Stand-in for the runtime's task, run on the runtime's thread.
 */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
