package com.naef.jnlua;

/**
 * Stand-in for JNLua's JavaFunction: a function that Lua calls; it returns the number of values
 * that it left on the stack.
 */
public interface JavaFunction {
    int invoke(LuaState L);
}
