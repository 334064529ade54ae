package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the runtime: a Lua state with Lua's standard libraries, where require of a module
 * named plugin.* creates the Java class [module].LuaLoader and calls it with the module name, and a
 * global Runtime that keeps event listeners. print writes to System.out.
 */
public class CoronaRuntime {
    /**
     * Takes the plugin searcher, the app folder and a function that prints a line.
     * Runtime:dispatchEvent(event) calls the listeners of event.name and tells whether any is left.
     */
    private static final String SETUP = String.join("\n",
            "local searcher, folder, write = ...",
            "function print(...)",
            "  local t = {}",
            "  for i = 1, select('#', ...) do t[i] = tostring((select(i, ...))) end",
            "  write(table.concat(t, '\\t'))",
            "end",
            "table.insert(package.loaders, searcher)",
            "package.path = folder .. '/?.lua;' .. package.path",
            "local listeners = {}",
            "Runtime = {}",
            "function Runtime:addEventListener(name, listener)",
            "  listeners[name] = listeners[name] or {}",
            "  table.insert(listeners[name], listener)",
            "end",
            "function Runtime:removeEventListener(name, listener)",
            "  for i, l in ipairs(listeners[name] or {}) do",
            "    if l == listener then table.remove(listeners[name], i) return true end",
            "  end",
            "  return false",
            "end",
            "function Runtime:dispatchEvent(event)",
            "  for _, l in ipairs({unpack(listeners[event.name] or {})}) do",
            "    if type(l) == 'function' then l(event) else l[event.name](l, event) end",
            "  end",
            "  return #(listeners[event.name] or {}) > 0",
            "end");

    private final LuaState luaState = new LuaState();
    private final String folder;

    CoronaRuntime(String folder) {
        this.folder = folder;
        luaState.openLibs();
        luaState.load(SETUP, "=runtime");
        luaState.pushJavaFunction(CoronaRuntime::findPlugin);
        luaState.pushString(folder);
        luaState.pushJavaFunction(L -> {
            System.out.println(L.toString(1));
            return 0;
        });
        luaState.call(3, 0);
    }

    public LuaState getLuaState() {
        return luaState;
    }

    /**
     * Runs the app folder's main.lua.
     */
    void runMain() {
        Path main = Path.of(folder, "main.lua");
        try {
            luaState.load(Files.readString(main), "@" + main);
        } catch (IOException e) {
            throw new IllegalStateException("No app at " + main, e);
        }
        luaState.call(0, 0);
    }

    /**
     * require's searcher: gives a plugin's LuaLoader, or says why there is none.
     */
    private static int findPlugin(LuaState L) {
        String name = L.toString(1);
        if (!name.startsWith("plugin.")) {
            return 0;
        }
        try {
            L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            L.pushString("\n\tno plugin class '" + name + ".LuaLoader'");
        }
        return 1;
    }
}
