/*
 * Shows the front-facing camera's preview in a square TextureView and passes each preview frame to
 * a registered callback, along with the view's screen position and the preview size. create()
 * builds the view, which opens the first front camera in its constructor. It then adds the view to
 * a FrameLayout, sized to a quarter of the window's shorter side, and gives the parent a drag
 * listener that keeps a window-managed view inside the screen edges. Once the texture is
 * available, the view sets the display orientation, a preview size and a scale transform, then
 * streams frames through one reused buffer. Destroying the texture stops and releases the camera.
 */
package jp.co.dalrizo.openrec;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import unnamed.FaceCameraExceptionHandler;

/**
 * The view is its own surface listener and preview callback, so the camera's lifecycle follows the
 * texture's.
 */
public class FaceCamera extends TextureView implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {
    /**
     * Moves the touched view by the finger's travel between events and keeps it 2dp inside each
     * screen edge. Example: density 3 gives a 6px margin, and on a 1080px-wide screen marginRight
     * is 1074, so a 200px-wide view dragged to x=900 is clamped to 874.
     */
    static final class DragTouchListener implements View.OnTouchListener {
        private int lastRawX = 0, lastRawY = 0;
        private int marginLeft, marginRight;
        private int marginTop, marginBottom;

        public DragTouchListener (Context context, boolean navigationBar) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics include the system bars, so the bounds span the whole display; plain
            // metrics cover only the app's usable area.
            if (navigationBar) {
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }
            marginTop = (int) (metrics.density * 2);
            marginLeft = marginTop;
            // The bottom and right bounds are the far edges minus the same margin used for top and
            // left.
            marginBottom = metrics.heightPixels - marginLeft;
            marginRight = metrics.widthPixels - marginLeft;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            if (action == MotionEvent.ACTION_MOVE) {
                int width = view.getWidth();
                int height = view.getHeight();
                // The touched view must have been added through a WindowManager, because its
                // params are cast to WindowManager.LayoutParams and passed to updateViewLayout.
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
                int x = lp.x + (rawX - lastRawX);
                if (x < marginLeft) {
                    x = marginLeft;
                } else if (x + width >= marginRight) {
                    x = marginRight - width;
                }
                int y = lp.y + (rawY - lastRawY);
                if (y < marginTop) {
                    y = marginTop;
                } else if (y + height >= marginBottom) {
                    y = marginBottom - height;
                }
                lp.x = x;
                lp.y = y;
                WindowManager windowManager = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.updateViewLayout(view, lp);
                lastRawX = rawX;
                lastRawY = rawY;
            } else {
                // Every event, including DOWN, records the raw position, so the first MOVE
                // measures from the touch point rather than from an earlier drag.
                lastRawX = rawX;
                lastRawY = rawY;
            }
            // Consuming every event, DOWN included, keeps the following MOVE events arriving at
            // this listener.
            return true;
        }
    }

    private Camera camera = null;
    private Camera.CameraInfo cameraInfo = null;
    private Camera.Size previewSize = null;
    /**
     * Holds one NV21 frame and is handed back to the camera after each callback; frames are
     * delivered only while it is queued.
     */
    private byte[] previewBuffer;
    private int displayRotation = 0;
    /**
     * Display orientation in degrees, set in onSurfaceTextureAvailable and 0 until then.
     */
    private int orientation;
    private FaceCameraCallback callback = null;

    public static Camera getCamera(FaceCamera faceCamera) {
        return faceCamera.camera;
    }

    // Always clears the camera reference; the passed camera is ignored.
    public static Camera clearCamera(FaceCamera faceCamera, Camera camera) {
        faceCamera.camera = null;
        return null;
    }

    private FaceCamera(Context context) {
        super(context);
        // Replaces the process-wide default handler for uncaught exceptions, for every thread,
        // each time a view is constructed.
        Thread.setDefaultUncaughtExceptionHandler(new FaceCameraExceptionHandler(this));
        // The camera is opened before any surface exists and stays held until the texture is
        // destroyed; it stays null when no camera faces front.
        openCamera();
        setSurfaceTextureListener(this);
    }

    private void openCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo temp = new Camera.CameraInfo();
        // The loop breaks at the first front camera, so temp is not overwritten after it has been
        // kept as cameraInfo.
        for (int index = 0; index < cameraCount; index++) {
            Camera.getCameraInfo(index, temp);
            if (temp.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(index);
                cameraInfo = temp;
                break;
            }
        }
    }

    public static FaceCamera create(FrameLayout parent, Activity activity) {
        Context context = parent.getContext();
        FaceCamera cameraView = new FaceCamera(context);
        // The view is a square with a side of one quarter of the decor view's shorter side:
        // 1080x1920 gives 270px. Before the decor view is laid out its size is 0.
        int screensize = (int)getQuarterScreenSize(activity);
        FrameLayout.LayoutParams fclp = new FrameLayout.LayoutParams(screensize, screensize);
        parent.addView(cameraView, fclp);
        boolean navigationBar = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            flags &= View.SYSTEM_UI_FLAG_IMMERSIVE;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (flags == View.SYSTEM_UI_FLAG_IMMERSIVE
                || flags == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                || flags == (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) {
                navigationBar = true;
            }
        }
        // The listener is attached to the parent, so the parent, not the camera view, is what gets
        // dragged.
        parent.setOnTouchListener(new DragTouchListener(context, navigationBar));
        return cameraView;
    }

    public final int getOrientation() {
        return orientation;
    }

    public void setOnFaceCameraCallback(FaceCameraCallback callback) {
        this.callback = callback;
    }

    public static float getQuarterScreenSize (Activity activity) {
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth();
        int height = view.getHeight();
        return width < height ? width / 4F : height / 4F;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Returning true lets the view release the SurfaceTexture itself; nothing is rendered into
        // it afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without a front-facing camera there is nothing to preview.
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();

        int degrees;
        final int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                                .getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        // The front camera needs a mirrored angle. Example: sensor orientation 270 at ROTATION_0
        // gives (270+0)%360=270, then (360-270)%360=90.
        degrees = (cameraInfo.orientation + degrees) % 360;
        degrees = (360 - degrees) % 360;

        camera.setDisplayOrientation(degrees);

        this.orientation = degrees;
        this.displayRotation = degrees;

        // Smallest preview size (width >= 320) with the same aspect ratio as the first supported size
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Camera.Size prevSize = sizes.get(0);
        Camera.Size pref = sizes.get(0);
        for (Camera.Size size : sizes) {
            // Cross-multiplying compares ratios without floating point: 640x360 matches 1920x1080
            // because 640*1080 = 360*1920 = 691200. pref starts at the first size and keeps it
            // when no narrower match qualifies.
            if (size.width * prevSize.height == size.height * prevSize.width && size.width >= 320 && size.width < pref.width) {
                pref = size;
            }
        }

        int videoRotation = this.displayRotation;
        int previewHeight = pref.height;
        int previewWidth = pref.width;
        int surfaceHeight = getHeight();
        int surfaceWidth = getWidth();

        // Width and height trade places unless the orientation is 90 or 270.
        if (videoRotation != 90 && videoRotation != 270) {
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }

        float aspectVideo = (float) previewHeight / (float) previewWidth;
        float aspectSurface = (float) surfaceWidth / (float) surfaceHeight;

        float scaleX = 1f;
        float scaleY = 1f;
        // One axis is stretched about the view's centre by the ratio of the preview's sides.
        // Example: 640x480 at 90 degrees on a square view gives aspectVideo 0.75, which is below
        // 1, so scaleY = 640/480 ≈ 1.33 and scaleX stays 1.
        if (aspectVideo > aspectSurface) {
            scaleX = aspectVideo;

        } else {
            scaleY = (float) previewWidth / (float) previewHeight;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, surfaceWidth / 2, surfaceHeight / 2);
        setTransform(matrix);



        params.setPreviewSize(pref.width, pref.height);
        params.setPreviewFormat(ImageFormat.NV21);

        // NV21 has 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes.
        int bufPreviewSize = pref.width * pref.height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
        previewBuffer = new byte[bufPreviewSize];

        camera.setParameters(params);

        try {
            camera.setPreviewTexture(getSurfaceTexture());
        } catch (IOException e) {
        }
        // previewSize is set before the callback is registered, so it exists by the time any frame
        // is delivered.
        previewSize = pref;

        // The buffer is queued before the buffered callback is set and the preview started, so the
        // first frame has somewhere to land.
        camera.addCallbackBuffer(previewBuffer);
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The screen position is read on every frame, so a dragged view reports where it is now.
        int[] xy = new int[2];
        getLocationOnScreen(xy);
        if (callback != null) {
            callback.onFaceCameraCallback(data, xy[0], xy[1], previewSize.width, previewSize.height);
        }
        // The same buffer goes back to the camera once the callback returns and the next frame
        // overwrites it, so the callback must finish with data, or copy it, before it returns.
        this.camera.addCallbackBuffer(previewBuffer);
    }
}
