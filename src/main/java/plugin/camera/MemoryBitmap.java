/*
 * Wraps a bitmap held in native memory in a Java object: the constructor allocates it and keeps
 * its handle, and every method passes that handle to a native function. When the handle is 0, the
 * getters and pushTexture() return 0 and the setters do nothing. Camera fills it through resize()
 * and setDataYuv(), while LuaLoader reads its size and pushes it to Lua as a texture. The native
 * object is freed only when the garbage collector finalizes the wrapper.
 */
package plugin.camera;

import com.naef.jnlua.LuaState;

public class MemoryBitmap {
    /**
     * Native handle; 0 means there is no native object.
     */
    private long bitmap = 0;

    public MemoryBitmap(int width, int height, int row_stride, int pixel_stride) {
        this.bitmap = MemoryBitmap.memorybitmap_new(width, height, row_stride, pixel_stride);
    }

    /**
     * Returns how many values were pushed onto the Lua stack, which LuaLoader uses as newTexture's
     * result count.
     */
    public int pushTexture(LuaState L) {
        int res = 0;

        if (bitmap != 0) {
            res = MemoryBitmap.memorybitmap_pushTexture(bitmap, L);
        }

        return res;
    }

    public int getWidth() {
        if (bitmap != 0) {
            return MemoryBitmap.memorybitmap_getWidth(bitmap);
        }

        return 0;
    }

    public int getHeight() {
        if (bitmap != 0) {
            return MemoryBitmap.memorybitmap_getHeight(bitmap);
        }

        return 0;
    }

    public void resize(int width, int height, int row_stride, int pixel_stride) {
        if (bitmap != 0) {
            MemoryBitmap.memorybitmap_resize(bitmap, width, height, row_stride, pixel_stride);
        }
    }

    public void setData(byte[] data) {
        if (bitmap != 0) {
            MemoryBitmap.memorybitmap_setData(bitmap, data);
        }
    }

    public void setDataYuv(byte[] Ybuffer, byte[] Ubuffer, byte[] Vbuffer, int Y_row_stride, int U_pixel_stride, int U_row_stride) {
        if (bitmap != 0) {
            MemoryBitmap.memorybitmap_setDataYuv(bitmap, Ybuffer, Ubuffer, Vbuffer, Y_row_stride, U_pixel_stride, U_row_stride);
        }
    }

    /**
     * Frees the native object, then zeroes the handle so a repeated call cannot free it twice.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (bitmap != 0) {
            MemoryBitmap.memorybitmap_delete(bitmap);
            bitmap = 0;
        }
    }

    private static native long memorybitmap_new(int width, int height, int row_stride, int pixel_stride);

    private static native int memorybitmap_pushTexture(long handle, LuaState L);

    private static native int memorybitmap_getWidth(long handle);

    private static native int memorybitmap_getHeight(long handle);

    private static native void memorybitmap_resize(long handle, int width, int height, int row_stride, int pixel_stride);

    private static native void memorybitmap_setData(long handle, byte[] data);

    private static native void memorybitmap_setDataYuv(long handle, byte[] Ybuffer, byte[] Ubuffer, byte[] Vbuffer, int Y_row_stride, int U_pixel_stride, int U_row_stride);

    private static native void memorybitmap_delete(long handle);
}
