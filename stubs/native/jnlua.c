/* Stand-in for the Lua binding's natives (JNLua's LuaState) over Debian's Lua 5.1. The lua_State
   pointer lives in LuaState's long field luaThread; CoronaLua.c reads it through jnlua_state. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include "lua.h"
#include "lauxlib.h"
#include "lualib.h"

#define STATE_KEY "jnlua.LuaState"
#define FUNCTION_META "jnlua.JavaFunction"

static JavaVM *vm;
static jfieldID luaThread;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    JNIEnv *env;
    vm = javaVm;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    luaThread = (*env)->GetFieldID(env, (*env)->FindClass(env, "com/naef/jnlua/LuaState"), "luaThread", "J");
    return JNI_VERSION_1_6;
}

lua_State *jnlua_state(JNIEnv *env, jobject luaState) {
    return (lua_State *) (intptr_t) (*env)->GetLongField(env, luaState, luaThread);
}

/* Throws a LuaRuntimeException with the message on top of the stack, which it pops. */
void jnlua_throw(JNIEnv *env, lua_State *L) {
    jclass cls = (*env)->FindClass(env, "com/naef/jnlua/LuaRuntimeException");
    const char *message = lua_tostring(L, -1);
    (*env)->ThrowNew(env, cls, message ? message : "Lua error");
    lua_pop(L, 1);
}

/* Calls the JavaFunction in upvalue 1 with the LuaState that owns this lua_State; an exception
   becomes a Lua error. */
static int callJava(lua_State *L) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    jobject function = *(jobject *) lua_touserdata(L, lua_upvalueindex(1));
    lua_getfield(L, LUA_REGISTRYINDEX, STATE_KEY);
    jobject luaState = lua_touserdata(L, -1);
    lua_pop(L, 1);

    jlong outer = (*env)->GetLongField(env, luaState, luaThread);
    (*env)->SetLongField(env, luaState, luaThread, (jlong) (intptr_t) L);
    jclass cls = (*env)->GetObjectClass(env, function);
    jmethodID invoke = (*env)->GetMethodID(env, cls, "invoke", "(Lcom/naef/jnlua/LuaState;)I");
    (*env)->DeleteLocalRef(env, cls);
    jint results = (*env)->CallIntMethod(env, function, invoke, luaState);
    (*env)->SetLongField(env, luaState, luaThread, outer);

    jthrowable exception = (*env)->ExceptionOccurred(env);
    if (exception) {
        (*env)->ExceptionClear(env);
        jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
        jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
        jstring text = (*env)->CallObjectMethod(env, exception, toString);
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        lua_pushstring(L, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, objectClass);
        (*env)->DeleteLocalRef(env, exception);
        return lua_error(L);
    }
    return results;
}

static int releaseJava(lua_State *L) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    (*env)->DeleteGlobalRef(env, *(jobject *) lua_touserdata(L, 1));
    return 0;
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_naef_jnlua_LuaState_##name

/* Runs with the string as a C string; a null string gives NULL. */
#define WITH_STRING(s, body) { const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; body; \
    if (c) (*env)->ReleaseStringUTFChars(env, s, c); }

NATIVE(void, newState)(JNIEnv *env, jobject self) {
    lua_State *L = luaL_newstate();
    (*env)->SetLongField(env, self, luaThread, (jlong) (intptr_t) L);
    lua_pushlightuserdata(L, (*env)->NewGlobalRef(env, self));
    lua_setfield(L, LUA_REGISTRYINDEX, STATE_KEY);
}

NATIVE(void, close)(JNIEnv *env, jobject self) {
    lua_State *L = jnlua_state(env, self);
    lua_getfield(L, LUA_REGISTRYINDEX, STATE_KEY);
    jobject global = lua_touserdata(L, -1);
    lua_close(L);
    (*env)->DeleteGlobalRef(env, global);
    (*env)->SetLongField(env, self, luaThread, 0);
}

NATIVE(void, openLibs)(JNIEnv *env, jobject self) { luaL_openlibs(jnlua_state(env, self)); }

NATIVE(jint, luaType)(JNIEnv *env, jobject self, jint index) { return lua_type(jnlua_state(env, self), index); }

NATIVE(void, getField)(JNIEnv *env, jobject self, jint index, jstring key) {
    WITH_STRING(key, lua_getfield(jnlua_state(env, self), index, c))
}

NATIVE(void, setField)(JNIEnv *env, jobject self, jint index, jstring key) {
    WITH_STRING(key, lua_setfield(jnlua_state(env, self), index, c))
}

NATIVE(jstring, toString)(JNIEnv *env, jobject self, jint index) {
    const char *s = lua_tostring(jnlua_state(env, self), index);
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

NATIVE(jint, toInteger)(JNIEnv *env, jobject self, jint index) { return lua_tointeger(jnlua_state(env, self), index); }

NATIVE(jboolean, toBoolean)(JNIEnv *env, jobject self, jint index) { return lua_toboolean(jnlua_state(env, self), index); }

NATIVE(void, pop)(JNIEnv *env, jobject self, jint count) { lua_pop(jnlua_state(env, self), count); }

NATIVE(void, pushString)(JNIEnv *env, jobject self, jstring s) { WITH_STRING(s, lua_pushstring(jnlua_state(env, self), c)) }

NATIVE(void, pushInteger)(JNIEnv *env, jobject self, jint n) { lua_pushinteger(jnlua_state(env, self), n); }

NATIVE(void, pushJavaFunction)(JNIEnv *env, jobject self, jobject function) {
    lua_State *L = jnlua_state(env, self);
    *(jobject *) lua_newuserdata(L, sizeof(jobject)) = (*env)->NewGlobalRef(env, function);
    if (luaL_newmetatable(L, FUNCTION_META)) {
        lua_pushcfunction(L, releaseJava);
        lua_setfield(L, -2, "__gc");
    }
    lua_setmetatable(L, -2);
    lua_pushcclosure(L, callJava, 1);
}

NATIVE(void, newTable)(JNIEnv *env, jobject self, jint narr, jint nrec) { lua_createtable(jnlua_state(env, self), narr, nrec); }

NATIVE(void, rawSet)(JNIEnv *env, jobject self, jint index, jint key) { lua_rawseti(jnlua_state(env, self), index, key); }

/* Leaves the module's table on the stack, kept in package.loaded[name] and as a global. */
NATIVE(void, registerModule)(JNIEnv *env, jobject self, jstring name) {
    static const luaL_Reg none[] = {{NULL, NULL}};
    WITH_STRING(name, luaL_register(jnlua_state(env, self), c, none))
}

NATIVE(void, load)(JNIEnv *env, jobject self, jstring chunk, jstring chunkName) {
    lua_State *L = jnlua_state(env, self);
    const char *source = (*env)->GetStringUTFChars(env, chunk, NULL);
    int status;
    WITH_STRING(chunkName, status = luaL_loadbuffer(L, source, strlen(source), c))
    (*env)->ReleaseStringUTFChars(env, chunk, source);
    if (status) {
        jnlua_throw(env, L);
    }
}

NATIVE(void, call)(JNIEnv *env, jobject self, jint nargs, jint nresults) {
    lua_State *L = jnlua_state(env, self);
    if (lua_pcall(L, nargs, nresults, 0)) {
        jnlua_throw(env, L);
    }
}
