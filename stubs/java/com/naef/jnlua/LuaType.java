package com.naef.jnlua;

/**
 * Stand-in for JNLua's LuaType: Lua's value types, in Lua's own order.
 */
public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
