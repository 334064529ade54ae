package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the runtime's Lua helpers, with their natives in libcorona.so.
 */
public class CoronaLua {
    /**
     * Pushes a table whose name is the given name.
     */
    public static native void newEvent(LuaState L, String name);

    /**
     * Calls the listener kept under the registry ref with the event on top: a function gets the
     * event, a table its method named after the event. A ref that holds no listener dispatches
     * nothing.
     */
    public static native int dispatchEvent(LuaState L, int ref, int nresults);

    public static native void deleteRef(LuaState L, int ref);
}
