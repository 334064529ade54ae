/*
 * Streams frames from one Android camera through camera2 into a MemoryBitmap as YUV 420 data.
 * start() launches a background handler thread, records the requested size, facing and
 * orientation, and checks the camera permission; the camera opens either at once or later from
 * onHandleRequestPermissionsResult. openCamera() picks the first camera facing the requested way,
 * builds an ImageReader and opens the device; mStateCallback then creates a capture session whose
 * repeating preview request feeds the reader. Each frame reaches on_image_available_listener on
 * the background thread, where it is copied out of its planes, turned by 90° and/or 180° as the
 * orientation flags decide, and written into bitmap. A one-permit semaphore orders an open against
 * closeCamera(), and stop() sets should_stop, closes everything, joins the thread and drops the
 * bitmap.
 */
package plugin.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Implements the permission-result handler so requestCameraPermission() can pass this instance to
 * requestPermissions() and be called back once the user answers.
 */
public class Camera implements CoronaActivity.OnRequestPermissionsResultHandler {
    private static final String TAG = "plugin.camera";

    /**
     * Set by start() and read by setUpCameraOutputs(), which may run only after an asynchronous
     * permission answer.
     */
    private int start_width, start_height;
    private boolean start_use_front_camera;
    private String start_orientation;

    /**
     * Chosen per open in setUpCameraOutputs() from the display and sensor orientation, and read
     * for every frame.
     */
    private boolean should_rotate_image = false;
    private boolean should_turn_image = false;
    /**
     * Once true, frames are dropped and a late openCamera() returns without opening.
     */
    private boolean should_stop = false;

    /**
     * Stays null on a fresh instance until a camera facing the requested way is found.
     */
    private String camera_id;
    private CaptureRequest preview_request;
    private CameraCaptureSession capture_session;
    private CameraDevice camera_device;
    /**
     * A single permit held from the start of an open until mStateCallback reports its outcome, and
     * for the whole of closeCamera().
     */
    private final Semaphore camera_open_close_lock = new Semaphore(1);
    private ImageReader image_reader;
    private CaptureRequest.Builder preview_request_builder;
    /**
     * Written on the background thread; LuaLoader's getSize() and newTexture() read it, and see
     * null until the first frame.
     */
    public MemoryBitmap bitmap;
    private HandlerThread background_thread;
    private Handler background_handler;

    /**
     * Runs on background_handler's thread for each frame the reader makes available.
     */
    private final ImageReader.OnImageAvailableListener on_image_available_listener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // After stop(), frames still queued on the thread are left unread.
            if (should_stop) {
                return;
            }

            Image image = null;

            try {
                // acquireLatestImage() returns the newest image and discards older ones; a failure
                // is logged and leaves image null, so the frame is skipped.
                image = reader.acquireLatestImage();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.w(TAG, e.getMessage());
                } else {
                    Log.w(TAG, e.toString());
                }
            }

            if (image != null) {
                // For YUV_420_888, plane 0 is Y at full resolution and planes 1 and 2 are U and V
                // at half width and half height.
                Image.Plane Y = image.getPlanes()[0];
                Image.Plane U = image.getPlanes()[1];
                Image.Plane V = image.getPlanes()[2];

                ByteBuffer Ybuffer = Y.getBuffer();
                ByteBuffer Ubuffer = U.getBuffer();
                ByteBuffer Vbuffer = V.getBuffer();

                // Copying into arrays lets the reorientation helpers index bytes directly;
                // remaining() counts the bytes up to the end of each buffer.
                byte[] Ybytes = new byte[Ybuffer.remaining()];
                byte[] Ubytes = new byte[Ubuffer.remaining()];
                byte[] Vbytes = new byte[Vbuffer.remaining()];

                Ybuffer.get(Ybytes);
                Ubuffer.get(Ubytes);
                Vbuffer.get(Vbytes);

                int width = image.getWidth();
                int height = image.getHeight();
                int Y_row_stride = Y.getRowStride();
                // The V plane is read with U's pixel and row strides below.
                int U_pixel_stride = U.getPixelStride();
                int U_row_stride = U.getRowStride();

                // The rotated planes come out packed, with a pixel stride of 1 and rows as long as
                // the old height, so the strides and sizes change with them: a 640x480 frame
                // becomes 480 wide and 640 tall, with Y_row_stride 480 and U_row_stride 240.
                if (should_rotate_image) {
                    Ybytes = rotateByteBuffer(Ybytes, 1, Y_row_stride, width, height);
                    // Chroma planes are half size on each axis, so a 640x480 frame passes 320x240
                    // here.
                    Ubytes = rotateByteBuffer(Ubytes, U_pixel_stride, U_row_stride, width / 2, height / 2);
                    Vbytes = rotateByteBuffer(Vbytes, U_pixel_stride, U_row_stride, width / 2, height / 2);

                    Y_row_stride = height;
                    U_pixel_stride = 1;
                    U_row_stride = height / 2;

                    int tmp = width;
                    width = height;
                    height = tmp;
                }

                // Runs after any rotation, on the already swapped sizes; a 180° turn keeps width
                // and height, and its output rows are exactly width bytes long.
                if (should_turn_image) {
                    Ybytes = turnByteBuffer(Ybytes, 1, Y_row_stride, width, height);
                    Ubytes = turnByteBuffer(Ubytes, U_pixel_stride, U_row_stride, width / 2, height / 2);
                    Vbytes = turnByteBuffer(Vbytes, U_pixel_stride, U_row_stride, width / 2, height / 2);

                    Y_row_stride = width;
                    U_pixel_stride = 1;
                    U_row_stride = width / 2;
                }

                // The native bitmap is created on the first frame and resized in place on later
                // ones, always to the frame's size after reorientation.
                if (bitmap == null) {
                    bitmap = new MemoryBitmap(width, height, Y_row_stride, U_row_stride);
                } else {
                    bitmap.resize(width, height, Y_row_stride, U_row_stride);
                }

                bitmap.setDataYuv(Ybytes, Ubytes, Vbytes, Y_row_stride, U_pixel_stride, U_row_stride);

                // Closing hands the image back to the reader, which holds at most two at a time.
                image.close();
            }
        }
    };

    /**
     * Rotates a plane 90° counter-clockwise into a packed array; dst_width and dst_height are the
     * source's width and height. Source pixel (x, y) lands at row dst_width-1-x, column y, in an
     * output whose rows are dst_height bytes long. With a 4x2 source, (3, 1) goes to index
     * (4-3-1)*2+1 = 1, row 0 column 1, so the source's right edge becomes the top row.
     */
    private byte[] rotateByteBuffer(byte[] src_bytes, int pixel_stride, int row_stride, int dst_width, int dst_height) {
        byte[] dst_bytes = new byte[dst_width * dst_height];

        for (int x = 0; x < dst_width; x++) {
            for (int y = 0; y < dst_height; y++) {
                // The source is read through its strides, so row padding and interleaved chroma
                // bytes are skipped.
                dst_bytes[((dst_width - x - 1) * dst_height) + y] = src_bytes[(x * pixel_stride) + (y * row_stride)];
            }
        }

        return dst_bytes;
    }

    /**
     * Turns a plane by 180° into a packed array whose rows are dst_width bytes long; source pixel
     * (x, y) lands at (dst_width-1-x, dst_height-1-y). With a 4x2 source, (0, 0) goes to index 3 +
     * 1*4 = 7, the last byte, and (3, 1) goes to index 0.
     */
    private byte[] turnByteBuffer(byte[] src_bytes, int pixel_stride, int row_stride, int dst_width, int dst_height) {
        byte[] dst_bytes = new byte[dst_width * dst_height];

        for (int x = 0; x < dst_width; x++) {
            for (int y = 0; y < dst_height; y++) {
                dst_bytes[(dst_width - x - 1) + ((dst_height - y - 1) * dst_width)] = src_bytes[(x * pixel_stride) + (y * row_stride)];
            }
        }

        return dst_bytes;
    }

    /**
     * The thread must exist before the permission check, because openCamera() may run at once and
     * hands background_handler to the reader and to the device open.
     */
    public void start(int width, int height, boolean useFrontCamera, String orientation) {
        startBackgroundThread();

        this.start_width = width;
        this.start_height = height;
        this.start_use_front_camera = useFrontCamera;
        this.start_orientation = orientation;

        // Cleared so that openCamera() and the frame listener work again after an earlier stop().
        this.should_stop = false;

        requestCameraPermission();
    }

    public void stop() {
        // Set first, so a permission answer or a frame that arrives during shutdown does nothing.
        this.should_stop = true;

        // closeCamera() waits for any open still in progress, so the thread that delivers its
        // callbacks is stopped only afterwards.
        closeCamera();
        stopBackgroundThread();

        // LuaLoader's size and texture calls return nothing until a new frame creates a bitmap
        // again.
        bitmap = null;
    }

    /**
     * Without a camera feature the method does nothing: no open, no request and no alert.
     */
    private void requestCameraPermission() {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        PackageManager pm = activity.getPackageManager();
        int hasAnyConnectableCamera = PackageManager.PERMISSION_DENIED;
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            hasAnyConnectableCamera = PackageManager.PERMISSION_GRANTED;
        }
        if (hasAnyConnectableCamera == PackageManager.PERMISSION_GRANTED) {
            String permissionName = Manifest.permission.CAMERA;
            PermissionsServices service = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            PermissionState state = service.getPermissionStateFor(permissionName);
            // MISSING only shows an alert, and DENIED with never-ask-again does nothing; every
            // other state opens the camera immediately.
            switch (state) {
                case MISSING:
                    service.showPermissionMissingFromManifestAlert(permissionName, "Add camera permission to the AndroidManifest.xml!");
                    break;

                case DENIED:
                    if (!service.shouldNeverAskAgain(permissionName)) {
                        PermissionsSettings settings = new PermissionsSettings(permissionName);
                        service.requestPermissions(settings, this);
                        // Note: onHandleRequestPermissionsResult() will get called once user makes a choice.
                    }
                    break;

                default:
                    openCamera();
                    break;
            }
        }
    }

    @Override
    public void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The handler is unregistered first so this request counts as serviced.
        PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
        if (settings != null) {
            settings.markAsServiced();
        }

        String permissionName = Manifest.permission.CAMERA;
        PermissionsServices service = new PermissionsServices(activity);
        // The permission state is read again rather than taken from grantResults; any state other
        // than GRANTED leaves the camera closed.
        PermissionState state = service.getPermissionStateFor(permissionName);
        if (state == PermissionState.GRANTED) {
            openCamera();
        }
    }

    /**
     * Returns the YUV_420_888 output sizes of the first camera whose facing matches, or null when
     * none matches or access fails. Any camera not facing front counts as not-front, so false can
     * match a back or an external camera.
     */
    public Size[] getSupportedSizes(boolean useFrontCamera) {
        CameraManager manager = (CameraManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CAMERA_SERVICE);

        try {
            for (String _camera_id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(_camera_id);

                Integer camera_facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                if (camera_facing == null || map == null) {
                    continue;
                }

                if ((camera_facing == CameraCharacteristics.LENS_FACING_FRONT) == useFrontCamera) {
                    return map.getOutputSizes(ImageFormat.YUV_420_888);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

        }

        return null;
    }

    /**
     * Finds the first camera facing the requested way, builds the reader for it and sets the
     * orientation flags; when nothing matches, camera_id and image_reader keep their earlier
     * values.
     */
    private void setUpCameraOutputs() {
        CameraManager manager = (CameraManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CAMERA_SERVICE);

        try {
            for (String _camera_id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(_camera_id);

                Integer camera_facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                if (camera_facing == null || map == null) {
                    continue;
                }

                // The loop stops at the first match, the camera whose sizes getSupportedSizes()
                // returns.
                if ((camera_facing == CameraCharacteristics.LENS_FACING_FRONT) == this.start_use_front_camera) {
                    // The reader has the size given to start() and buffers at most two images.
                    image_reader = ImageReader.newInstance(this.start_width, this.start_height, ImageFormat.YUV_420_888, 2);
                    image_reader.setOnImageAvailableListener(on_image_available_listener, background_handler);

                    int display_rotation = 0;

                    // Maps the orientation name to display degrees; any other name, such as
                    // "portrait", keeps 0.
                    switch (this.start_orientation) {
                        case "landscapeRight":
                            display_rotation = 270;
                            break;

                        case "landscapeLeft":
                            display_rotation = 90;
                            break;

                        case "portraitUpsideDown":
                            display_rotation = 180;
                            break;
                    }

                    should_rotate_image = false;
                    should_turn_image = false;

                    int sensor_orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                    Log.d("Orientation", "sys: " + this.start_orientation + " = " + display_rotation + ", sensor = " + sensor_orientation);

                    // With portrait and a 90° sensor both flags are set, a 90° counter-clockwise
                    // rotation followed by a 180° turn; landscapeLeft with a 90° sensor only
                    // turns, and landscapeRight with a 90° sensor does neither.
                    switch (display_rotation) {
                        case 0:
                        case 180:
                            if (sensor_orientation == 90) {
                                should_turn_image = true;
                            }

                            if (sensor_orientation == 90 || sensor_orientation == 270) {
                                should_rotate_image = true;
                            }

                            break;

                        case 90:
                            if (sensor_orientation == 90 || sensor_orientation == 270) {
                                should_turn_image = true;
                            }
                            // fall through

                        case 270:
                            if (sensor_orientation == 0 || sensor_orientation == 180) {
                                should_rotate_image = true;
                            }

                            break;

                        default:
                            Log.e(TAG, "Display rotation is invalid: " + display_rotation);
                            break;
                    }

                    camera_id = _camera_id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {

        }
    }

    private void openCamera() {
        if (should_stop) {
            return;
        }

        // The camera is chosen and the reader built before the permit is taken.
        setUpCameraOutputs();

        CameraManager manager = (CameraManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CAMERA_SERVICE);

        try {
            // mStateCallback returns the permit, or the catches below when the open fails at once.
            // The wait only times out if an earlier open or close never finished.
            if (!camera_open_close_lock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // State callbacks arrive on the background thread, which is where
            // createCameraPreviewSession() later runs.
            manager.openCamera(camera_id, mStateCallback, background_handler);
        } catch (CameraAccessException e) {
            camera_open_close_lock.release();
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // No camera faces the requested way, so camera_id is null.
            camera_open_close_lock.release();
            throw e;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    private void closeCamera() {
        try {
            // Blocks while an open is in progress, because its permit is returned only after
            // onOpened() has requested the session or the open has failed.
            camera_open_close_lock.acquire();

            // The session and the device that write into the reader's surface are closed before
            // the reader itself.
            if (capture_session != null) {
                capture_session.close();
                capture_session = null;
            }

            if (camera_device != null) {
                camera_device.close();
                camera_device = null;
            }

            if (image_reader != null) {
                image_reader.close();
                image_reader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            camera_open_close_lock.release();
        }
    }

    /**
     * The open's outcome returns the permit taken in openCamera() once, so closeCamera() is not left
     * waiting on a failed open. onOpened() returns it only after the session is requested, so a
     * closeCamera() waiting on it closes that device.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            camera_device = cameraDevice;
            createCameraPreviewSession();
            camera_open_close_lock.release();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // After onOpened(), the permit is already back.
            if (camera_device != cameraDevice) {
                camera_open_close_lock.release();
            }
            // Clearing camera_device makes a later onConfigured() drop its session.
            cameraDevice.close();
            camera_device = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // After onOpened(), the permit is already back.
            if (camera_device != cameraDevice) {
                camera_open_close_lock.release();
            }
            cameraDevice.close();
            camera_device = null;
        }
    };

    /**
     * Runs from onOpened() on the background thread; with a null handler, the session callbacks
     * use that thread's looper.
     */
    private void createCameraPreviewSession() {
        try {
            preview_request_builder = camera_device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            preview_request_builder.addTarget(image_reader.getSurface());

            camera_device.createCaptureSession(Collections.singletonList(image_reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device was lost or closed while the session was being configured, so the
                    // session is not used.
                    if (camera_device == null) {
                        return;
                    }

                    capture_session = session;

                    try {
                        // Continuous autofocus is set, and the repeating request keeps sending
                        // frames to the reader until the session is closed.
                        preview_request_builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        preview_request = preview_request_builder.build();

                        capture_session.setRepeatingRequest(preview_request, mCaptureCallback, background_handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call makes a new thread, whose looper runs the reader listener and the device and
     * session callbacks.
     */
    private void startBackgroundThread() {
        background_thread = new HandlerThread("plugin.camera background");
        background_thread.start();
        background_handler = new Handler(background_thread.getLooper());
    }

    private void stopBackgroundThread() {
        // A Camera that never started, or has stopped, has no thread.
        if (background_thread == null) {
            return;
        }

        // quitSafely() lets messages that are already due finish before the looper stops, and
        // join() waits for the thread to end; the fields are cleared only after the join succeeds.
        background_thread.quitSafely();

        try {
            background_thread.join();
            background_thread = null;
            background_handler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result) {

        }
    };
}
