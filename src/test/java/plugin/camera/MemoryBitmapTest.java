/*
 * Feeds MemoryBitmap a hand-built YUV frame with padded and interleaved planes, then reads pixels
 * back through the Lua texture it pushes. A bare LuaState holds the texture, with no activity or
 * runtime involved. The native library loads once, before any test.
 */
package plugin.camera;

import static org.junit.Assert.assertEquals;

import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryBitmapTest {
    static {
        System.loadLibrary("memorybitmap-lib");
    }

    /**
     * A 4x2 frame: Y rows padded to 5 bytes, one chroma row with pixel stride 2. The left half is
     * grey, the right half red.
     */
    @Test
    public void convertsYuvPlanesWithTheirStridesIntoTheTexture() {
        LuaState L = new LuaState();
        L.openLibs();
        MemoryBitmap bitmap = new MemoryBitmap(4, 2, 5, 2);
        // Nine bytes: row 0 is four pixels plus a padding byte, and row 1 starts at index 5 with
        // no padding, so pixel (3, 1) reads index 5 + 3 = 8.
        byte[] Y = {100, 100, 76, 76, 0, 100, 100, 76, 76};
        // With pixel stride 2, index 1 falls between the two chroma samples and is never read.
        // Pixel (3, 1) uses the sample at index 2.
        byte[] U = {(byte) 128, 0, 85};
        byte[] V = {(byte) 128, 0, (byte) 255};
        bitmap.setDataYuv(Y, U, V, 5, 2, 3);

        L.load("tex = ...", "=test");
        // pushTexture reports one pushed value, the texture, which the chunk stores as global tex.
        assertEquals(1, bitmap.pushTexture(L));
        L.call(1, 0);
        assertEquals("4,2", LuaApp.eval(L, "tex.width, tex.height"));
        assertEquals("100,100,100,255", LuaApp.eval(L, "tex:pixel(0, 1)"));
        assertEquals("254,0,0,255", LuaApp.eval(L, "tex:pixel(3, 1)"));

        // The texture pushed earlier reports the new size, so it reads the bitmap's current
        // dimensions.
        bitmap.resize(2, 1, 2, 1);
        assertEquals("2,1", LuaApp.eval(L, "tex.width, tex.height"));
        L.close();
    }
}
