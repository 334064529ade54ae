/* Stand-in for the runtime's CoronaGraphics.h: the external texture API, as the runtime documents it. */
#ifndef _CoronaGraphics_H__
#define _CoronaGraphics_H__

#include "lua.h"

typedef enum {
    kExternalBitmapFormat_Undefined = 0,
    kExternalBitmapFormat_Mask,
    kExternalBitmapFormat_RGB,
    kExternalBitmapFormat_RGBA
} CoronaExternalBitmapFormat;

typedef struct CoronaExternalTextureCallbacks {
    unsigned long size;
    unsigned int (*getWidth)(void *userData);
    unsigned int (*getHeight)(void *userData);
    const void *(*onRequestBitmap)(void *userData);
    void (*onReleaseBitmap)(void *userData);
    CoronaExternalBitmapFormat (*getFormat)(void *userData);
    void (*onFinalize)(void *userData);
    int (*onGetField)(lua_State *L, const char *field, void *userData);
} CoronaExternalTextureCallbacks;

/* Pushes a texture over the callbacks and returns 1, or returns 0 and pushes nothing. */
int CoronaExternalPushTexture(lua_State *L, const CoronaExternalTextureCallbacks *callbacks, void *userData);

#endif
