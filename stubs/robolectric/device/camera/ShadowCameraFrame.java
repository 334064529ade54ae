package device.camera;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

/**
 * Stand-in for a camera frame: an image reader's image whose YUV_420_888 planes are filled at the
 * reader's size from the scene. Y's row stride is the width; U and V are planar, at half width and
 * half height.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCameraFrame extends ShadowImageReader.ShadowSurfaceImage {
    /**
     * What the camera sees: the pixel at x, y as Y << 16 | U << 8 | V.
     */
    public interface Scene {
        int yuv(int x, int y, int width, int height);
    }

    /**
     * A left-to-right grey ramp.
     */
    public static final Scene RAMP = (x, y, width, height) -> x * 255 / Math.max(width - 1, 1) << 16 | 128 << 8 | 128;

    public static Scene scene = RAMP;

    @RealObject
    private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws ReflectiveOperationException {
        int width = getWidth();
        int height = getHeight();
        byte[][] planes = {new byte[width * height], new byte[(width / 2) * (height / 2)], new byte[(width / 2) * (height / 2)]};
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int yuv = scene.yuv(x, y, width, height);
                planes[0][y * width + x] = (byte) (yuv >> 16);
                if (x % 2 == 0 && y % 2 == 0 && x / 2 < width / 2 && y / 2 < height / 2) {
                    planes[1][(y / 2) * (width / 2) + x / 2] = (byte) (yuv >> 8);
                    planes[2][(y / 2) * (width / 2) + x / 2] = (byte) yuv;
                }
            }
        }
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        constructor.setAccessible(true);
        Object result = Array.newInstance(planeClass, planes.length);
        for (int i = 0; i < planes.length; i++) {
            Array.set(result, i, constructor.newInstance(image, i == 0 ? width : width / 2, 1, ByteBuffer.wrap(planes[i])));
        }
        return result;
    }
}
