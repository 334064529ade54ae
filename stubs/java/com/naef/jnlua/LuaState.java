package com.naef.jnlua;

/**
 * Stand-in for JNLua's LuaState over Debian's Lua 5.1, with its natives in libcorona.so. A Java
 * function's exception becomes a Lua error, and a Lua error a LuaRuntimeException.
 */
public class LuaState {
    static {
        System.loadLibrary("corona");
    }

    /**
     * The lua_State pointer, read by native code.
     */
    private long luaThread;

    public LuaState() {
        newState();
    }

    /**
     * Returns the type of the value at the index, or null where there is no value.
     */
    public LuaType type(int index) {
        int type = luaType(index);
        return type < 0 ? null : LuaType.values()[type];
    }

    public void newTable() {
        newTable(0, 0);
    }

    /**
     * Fills the module's table, kept in package.loaded[moduleName] and as a global, with the
     * functions, and leaves it on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        registerModule(moduleName);
        for (NamedJavaFunction function : functions) {
            pushJavaFunction(function);
            setField(-2, function.getName());
        }
    }

    private native void newState();

    private native int luaType(int index);

    private native void registerModule(String moduleName);

    public native void close();

    public native void openLibs();

    public native void getField(int index, String key);

    public native void setField(int index, String key);

    public native String toString(int index);

    public native int toInteger(int index);

    public native boolean toBoolean(int index);

    public native void pop(int count);

    public native void pushString(String s);

    public native void pushInteger(int n);

    public native void pushJavaFunction(JavaFunction function);

    public native void newTable(int arrayCount, int recordCount);

    /**
     * Sets t[key] to the value on top, which it pops; t is at the index.
     */
    public native void rawSet(int index, int key);

    /**
     * Pushes the chunk as a function.
     */
    public native void load(String chunk, String chunkName);

    public native void call(int argCount, int returnCount);
}
