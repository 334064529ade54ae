package com.naef.jnlua;

/**
 * Stand-in for JNLua's LuaRuntimeException: a Lua error, seen from Java.
 */
public class LuaRuntimeException extends RuntimeException {
    public LuaRuntimeException(String message) {
        super(message);
    }
}
