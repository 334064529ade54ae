/* Stand-in for the runtime's CoronaLua natives: events and listener references. */
#include <jni.h>
#include "lua.h"
#include "lauxlib.h"

lua_State *jnlua_state(JNIEnv *env, jobject luaState);
void jnlua_throw(JNIEnv *env, lua_State *L);

/* Pushes a table whose name is the event's name. */
JNIEXPORT void JNICALL Java_com_ansca_corona_CoronaLua_newEvent(JNIEnv *env, jclass cls, jobject luaState, jstring name) {
    lua_State *L = jnlua_state(env, luaState);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    lua_newtable(L);
    lua_pushstring(L, chars);
    lua_setfield(L, -2, "name");
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

/* Calls the listener under ref with the event on top: a function gets the event, a table its
   method named after the event. A ref that holds neither dispatches nothing. */
JNIEXPORT jint JNICALL Java_com_ansca_corona_CoronaLua_dispatchEvent(JNIEnv *env, jclass cls, jobject luaState, jint ref, jint nresults) {
    lua_State *L = jnlua_state(env, luaState);
    int nargs = 1;
    lua_rawgeti(L, LUA_REGISTRYINDEX, ref);
    if (lua_istable(L, -1)) {
        lua_getfield(L, -2, "name");
        lua_gettable(L, -2);
        lua_insert(L, -3);
        lua_insert(L, -2);
        nargs = 2;
    } else if (lua_isfunction(L, -1)) {
        lua_insert(L, -2);
    } else {
        lua_pop(L, 2);
        return 0;
    }
    if (lua_pcall(L, nargs, nresults, 0)) {
        jnlua_throw(env, L);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_ansca_corona_CoronaLua_deleteRef(JNIEnv *env, jclass cls, jobject luaState, jint ref) {
    luaL_unref(jnlua_state(env, luaState), LUA_REGISTRYINDEX, ref);
}
