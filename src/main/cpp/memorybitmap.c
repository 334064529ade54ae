/* memorybitmap-lib: the natives of plugin.camera.MemoryBitmap. A handle points at an RGBA bitmap
   that turns camera frames into textures through the runtime's external texture API. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "CoronaGraphics.h"

typedef struct {
    int width, height;
    unsigned char *pixels; /* RGBA, width * 4 bytes a row */
    int textures;          /* live textures that read this bitmap */
    int deleted;
} MemoryBitmap;

static void bitmapFree(MemoryBitmap *bitmap) {
    free(bitmap->pixels);
    free(bitmap);
}

/* The strides that MemoryBitmap passes are not kept: setDataYuv takes the planes' own. */
static void bitmapSetSize(MemoryBitmap *bitmap, int width, int height) {
    bitmap->width = width;
    bitmap->height = height;
    bitmap->pixels = realloc(bitmap->pixels, (size_t) width * height * 4 + 1);
}

static unsigned int textureWidth(void *userData) { return ((MemoryBitmap *) userData)->width; }

static unsigned int textureHeight(void *userData) { return ((MemoryBitmap *) userData)->height; }

static const void *textureBitmap(void *userData) { return ((MemoryBitmap *) userData)->pixels; }

static CoronaExternalBitmapFormat textureFormat(void *userData) { return kExternalBitmapFormat_RGBA; }

/* The bitmap outlives its wrapper while a texture reads it. */
static void textureFinalize(void *userData) {
    MemoryBitmap *bitmap = userData;
    if (--bitmap->textures == 0 && bitmap->deleted) {
        bitmapFree(bitmap);
    }
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_plugin_camera_MemoryBitmap_memorybitmap_1##name
#define BITMAP ((MemoryBitmap *) (intptr_t) handle)

NATIVE(jlong, new)(JNIEnv *env, jclass cls, jint width, jint height, jint row_stride, jint pixel_stride) {
    MemoryBitmap *bitmap = calloc(1, sizeof(MemoryBitmap));
    bitmapSetSize(bitmap, width, height);
    return (jlong) (intptr_t) bitmap;
}

NATIVE(jint, pushTexture)(JNIEnv *env, jclass cls, jlong handle, jobject luaState) {
    jclass stateClass = (*env)->GetObjectClass(env, luaState);
    lua_State *L = (lua_State *) (intptr_t) (*env)->GetLongField(env, luaState, (*env)->GetFieldID(env, stateClass, "luaThread", "J"));
    CoronaExternalTextureCallbacks callbacks = {0};
    callbacks.size = sizeof(CoronaExternalTextureCallbacks);
    callbacks.getWidth = textureWidth;
    callbacks.getHeight = textureHeight;
    callbacks.onRequestBitmap = textureBitmap;
    callbacks.getFormat = textureFormat;
    callbacks.onFinalize = textureFinalize;
    int pushed = CoronaExternalPushTexture(L, &callbacks, BITMAP);
    if (pushed) {
        BITMAP->textures++;
    }
    return pushed;
}

NATIVE(jint, getWidth)(JNIEnv *env, jclass cls, jlong handle) { return BITMAP->width; }

NATIVE(jint, getHeight)(JNIEnv *env, jclass cls, jlong handle) { return BITMAP->height; }

NATIVE(void, resize)(JNIEnv *env, jclass cls, jlong handle, jint width, jint height, jint row_stride, jint pixel_stride) {
    bitmapSetSize(BITMAP, width, height);
}

/* Copies raw RGBA bytes, as many as both hold. */
NATIVE(void, setData)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jsize size = BITMAP->width * BITMAP->height * 4;
    (*env)->GetByteArrayRegion(env, data, 0, length < size ? length : size, (jbyte *) BITMAP->pixels);
}

static unsigned char clamp(double value) {
    return value < 0 ? 0 : value > 255 ? 255 : (unsigned char) (value + 0.5);
}

/* A sample past the plane's end reads its last one instead; an empty plane reads none. */
static double sample(const unsigned char *plane, jsize length, jsize i, double none) {
    return length == 0 ? none : plane[i < length ? i : length - 1];
}

/* Converts YUV 4:2:0 planes by full-range BT.601, reading no sample past the planes' ends. */
NATIVE(void, setDataYuv)(JNIEnv *env, jclass cls, jlong handle, jbyteArray Ybuffer, jbyteArray Ubuffer, jbyteArray Vbuffer,
                         jint Y_row_stride, jint U_pixel_stride, jint U_row_stride) {
    MemoryBitmap *bitmap = BITMAP;
    jsize Ylength = (*env)->GetArrayLength(env, Ybuffer);
    jsize Ulength = (*env)->GetArrayLength(env, Ubuffer);
    jsize Vlength = (*env)->GetArrayLength(env, Vbuffer);
    unsigned char *Yp = (unsigned char *) (*env)->GetByteArrayElements(env, Ybuffer, NULL);
    unsigned char *Up = (unsigned char *) (*env)->GetByteArrayElements(env, Ubuffer, NULL);
    unsigned char *Vp = (unsigned char *) (*env)->GetByteArrayElements(env, Vbuffer, NULL);
    unsigned char *out = bitmap->pixels;

    for (int y = 0; y < bitmap->height; y++) {
        for (int x = 0; x < bitmap->width; x++, out += 4) {
            jsize Yi = y * Y_row_stride + x;
            jsize Ci = (y / 2) * U_row_stride + (x / 2) * U_pixel_stride;
            double Y = sample(Yp, Ylength, Yi, 0);
            double U = sample(Up, Ulength, Ci, 128) - 128;
            double V = sample(Vp, Vlength, Ci, 128) - 128;
            out[0] = clamp(Y + 1.402 * V);
            out[1] = clamp(Y - 0.344136 * U - 0.714136 * V);
            out[2] = clamp(Y + 1.772 * U);
            out[3] = 255;
        }
    }
    (*env)->ReleaseByteArrayElements(env, Ybuffer, (jbyte *) Yp, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, Ubuffer, (jbyte *) Up, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, Vbuffer, (jbyte *) Vp, JNI_ABORT);
}

NATIVE(void, delete)(JNIEnv *env, jclass cls, jlong handle) {
    BITMAP->deleted = 1;
    if (BITMAP->textures == 0) {
        bitmapFree(BITMAP);
    }
}
