/* Stand-in for the runtime's external textures: no renderer here, so a texture is a userdata that
   shows what the renderer would read, through its fields width and height and tex:pixel(x, y). */
#include <string.h>
#include "lauxlib.h"
#include "CoronaGraphics.h"

#define TEXTURE_META "CoronaExternalTexture"

typedef struct {
    CoronaExternalTextureCallbacks callbacks;
    void *userData;
} Texture;

static int bytesPerPixel(Texture *t) {
    CoronaExternalBitmapFormat format = t->callbacks.getFormat ? t->callbacks.getFormat(t->userData) : kExternalBitmapFormat_Undefined;
    return format == kExternalBitmapFormat_Mask ? 1 : format == kExternalBitmapFormat_RGB ? 3 : 4;
}

/* tex:pixel(x, y) returns r, g, b, a at x, y from the top left, read as the renderer reads them. */
static int texturePixel(lua_State *L) {
    Texture *t = luaL_checkudata(L, 1, TEXTURE_META);
    int x = luaL_checkint(L, 2), y = luaL_checkint(L, 3);
    int width = t->callbacks.getWidth(t->userData), height = t->callbacks.getHeight(t->userData);
    luaL_argcheck(L, x >= 0 && x < width, 2, "out of the texture");
    luaL_argcheck(L, y >= 0 && y < height, 3, "out of the texture");
    int bpp = bytesPerPixel(t);
    unsigned char px[4] = {0, 0, 0, 255};
    const unsigned char *bitmap = t->callbacks.onRequestBitmap(t->userData);
    memcpy(px, bitmap + ((size_t) y * width + x) * bpp, bpp);
    if (t->callbacks.onReleaseBitmap) {
        t->callbacks.onReleaseBitmap(t->userData);
    }
    if (bpp == 1) {
        px[1] = px[2] = px[3] = px[0];
    }
    for (int i = 0; i < 4; i++) {
        lua_pushinteger(L, px[i]);
    }
    return 4;
}

static int textureIndex(lua_State *L) {
    Texture *t = luaL_checkudata(L, 1, TEXTURE_META);
    const char *field = luaL_checkstring(L, 2);
    if (strcmp(field, "width") == 0) {
        lua_pushinteger(L, t->callbacks.getWidth(t->userData));
    } else if (strcmp(field, "height") == 0) {
        lua_pushinteger(L, t->callbacks.getHeight(t->userData));
    } else if (strcmp(field, "pixel") == 0) {
        lua_pushcfunction(L, texturePixel);
    } else if (!t->callbacks.onGetField || t->callbacks.onGetField(L, field, t->userData) == 0) {
        lua_pushnil(L);
    }
    return 1;
}

static int textureGc(lua_State *L) {
    Texture *t = luaL_checkudata(L, 1, TEXTURE_META);
    if (t->callbacks.onFinalize) {
        t->callbacks.onFinalize(t->userData);
    }
    return 0;
}

int CoronaExternalPushTexture(lua_State *L, const CoronaExternalTextureCallbacks *callbacks, void *userData) {
    if (!callbacks || callbacks->size != sizeof(CoronaExternalTextureCallbacks) || !callbacks->getWidth
        || !callbacks->getHeight || !callbacks->onRequestBitmap) {
        return 0;
    }
    Texture *t = lua_newuserdata(L, sizeof(Texture));
    t->callbacks = *callbacks;
    t->userData = userData;
    if (luaL_newmetatable(L, TEXTURE_META)) {
        lua_pushcfunction(L, textureIndex);
        lua_setfield(L, -2, "__index");
        lua_pushcfunction(L, textureGc);
        lua_setfield(L, -2, "__gc");
    }
    lua_setmetatable(L, -2);
    return 1;
}
