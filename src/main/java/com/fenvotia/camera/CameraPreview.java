/*
 * Shows a live camera preview on a surface and turns taps into focus and metering areas. The
 * constructor or setCamera reads the camera's supported preview sizes, focus modes and picture
 * sizes; onMeasure picks a 4:3 picture size and the preview size nearest to it; surfaceChanged
 * writes those sizes into the shared params object, applies it and restarts the preview. A tap
 * builds a square around the touch point, maps it into the camera's -1000..1000 area space and
 * starts an autofocus cycle whose outcome onAutoFocus logs. onMeasure has to run before
 * surfaceChanged, because surfaceChanged reads mPreviewSize and l_imageSize.
 */
package com.fenvotia.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {
    private static final String TAG = "CameraPreview";
    /**
     * Picture size chosen by onMeasure and applied in surfaceChanged.
     */
    Camera.Size l_imageSize;
    Size l_size;
    /**
     * Preview size chosen by onMeasure to match the picture size's aspect ratio and height.
     */
    Camera.Size mPreviewSize;
    private Camera mCamera;
    /**
     * Edits to this parameters object reach the camera only when it is passed to setParameters,
     * which surfaceChanged does.
     */
    Camera.Parameters params;
    private SurfaceHolder mHolder;
    List<Camera.Size> localSizes;
    List<String> focusModes;
    List<Camera.Size> imageSizes;

    /**
     * Returning false leaves the event unconsumed, so the view is not sent the later events of the
     * same gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Camera.Area> focusList = new ArrayList<>();
        Log.i(TAG, "OnTouchEvent");
        if (this.mCamera != null) Log.i(TAG, "Resolution x,y:(" + getResolution().width + "," + getResolution().height + ")");
        Log.i(TAG, "view w,h:(" + getWidth() + "," + getHeight() + ")");
        Log.i(TAG, "onTouchEvent: x,y:(" + event.getRawX() + "," + event.getRawY() + ")");
        Log.i(TAG, "onTouchEvent Relative: x,y:(" + event.getX() + "," + event.getY() + ")");
        Log.i(TAG, "onTouchEvent class: (" + event.getAction() + ")");
        Log.i(TAG, "onTouchEven:" + this.params.getMaxNumFocusAreas());
        Log.i(TAG, "onTouchEven mete:" + this.params.getMaxNumMeteringAreas());
        if (this.mCamera != null) {
            // Stops any focus cycle in progress so the new area starts fresh.
            this.mCamera.cancelAutoFocus();
            Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1.0f);
            calculateTapArea(event.getX(), event.getY(), 1.5f);
            // Works on a new parameters copy from the camera rather than the params field.
            Camera.Parameters parameters = this.mCamera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // 1000 is the highest weight Camera.Area accepts, in the range 1..1000.
            focusList.add(new Camera.Area(focusRect, 1000));
            parameters.setFocusAreas(focusList);
            // Asked of the camera being tapped.
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(focusList);
            }
            this.mCamera.setParameters(parameters);
            // Preview must be running for autoFocus to work.
            this.mCamera.startPreview();
            this.mCamera.autoFocus(this);
        }
        return false;
    }

    /**
     * Called when the cycle started by onTouchEvent ends; it reads the focus mode and first focus
     * area back from the camera for the log.
     */
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, String.format("Auto focus success=%s. Focus mode: '%s'. Focused on: %s", success, camera.getParameters().getFocusMode(), camera.getParameters().getFocusAreas().get(0).rect.toString()));
    }

    /**
     * Tap coordinates are in view pixels but are clamped against the preview resolution. For a 300
     * px area, a tap at x = 100 gives left = 100 - 150 = -50, which is clamped to 0. On a
     * 1280-wide preview, left can be at most 980. The square is then mapped from the preview
     * resolution to the camera's -1000..1000 area space.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 300.0f;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int left = clamp(((int) x) - (areaSize / 2), 0, getResolution().width - areaSize);
        int top = clamp(((int) y) - (areaSize / 2), 0, getResolution().height - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        Matrix matrix = new Matrix();
        // Example on a 1280x720 preview: a square from x 300 to 600 maps to (300/1280)*2000-1000 =
        // -531.25 and -62.5, which round to -531 and -62.
        matrix.setRectToRect(new RectF(0, 0, getResolution().width, getResolution().height), new RectF(-1000, -1000, 1000, 1000), Matrix.ScaleToFit.FILL);
        matrix.mapRect(rectF);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Checks max before min, so when max is below min, as when the preview is narrower than the
     * area, the result is max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Reads parameters from the camera on each call, so mCamera must be non-null.
     */
    public Camera.Size getResolution() {
        return this.mCamera.getParameters().getPreviewSize();
    }

    /**
     * The camera must be non-null, since its parameters are read at once.
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.mCamera = camera;
        this.params = camera.getParameters();
        Log.i(TAG, "Corrio el constructor de CameraPreview");
        this.mHolder = getHolder();
        this.mHolder.addCallback(this);
        // Needed on older Android versions for a camera preview surface; newer versions set the
        // type on their own.
        this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // These lists are read here and again by setCamera for a new camera.
        this.localSizes = this.mCamera.getParameters().getSupportedPreviewSizes();
        this.focusModes = this.mCamera.getParameters().getSupportedFocusModes();
        this.imageSizes = this.mCamera.getParameters().getSupportedPictureSizes();
    }

    /**
     * Binds the preview to the new surface and starts it; autoFocus with a null callback runs one
     * focus cycle whose result is not reported.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "En surfaceCreated...");
        if (this.mCamera != null) {
            try {
                if (this.focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) this.params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                this.mCamera.setPreviewDisplay(holder);
                this.mCamera.startPreview();
                this.mCamera.autoFocus(null);
                Log.i(TAG, "En surfaceCreated: mCamera.setPreviewDisplay, mCamera.startPreview() Run");
            } catch (IOException exception) {
                Log.e(TAG, "Error setting camera preview: " + exception.getMessage());
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.i(TAG, "surfaceChanged...Format:" + format + "(w:h)(" + w + "," + h + ")");
        // With no surface there is nothing to show the preview on, so nothing is changed.
        if (this.mHolder.getSurface() != null) {
            try {
                // The preview is stopped first because its size cannot be changed while it runs.
                this.mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "Exception:CameraPreview:surfaceChanged:" + e.getMessage());
            }
            if (this.mCamera != null) {
                this.params.setPreviewSize(this.mPreviewSize.width, this.mPreviewSize.height);
                if (this.focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) this.params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                this.params.setPictureSize(this.l_imageSize.width, this.l_imageSize.height);
                // 100 is the top of the JPEG quality range 1..100.
                this.params.setJpegQuality(100);
                this.mCamera.setParameters(this.params);
            }
            try {
                this.mCamera.setPreviewDisplay(this.mHolder);
                this.mCamera.startPreview();
            } catch (Exception e2) {
                Log.d(TAG, "Error starting camera preview: " + e2.getMessage());
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed...");
    }

    /**
     * Passing the current camera does nothing; any other value releases the old camera, and null
     * leaves the view with none.
     */
    public void setCamera(Camera camera) {
        if (this.mCamera != camera) {
            stopPreviewAndFreeCamera();
            this.mCamera = camera;
            if (this.mCamera != null) {
                this.params = this.mCamera.getParameters();
                this.localSizes = this.params.getSupportedPreviewSizes();
                this.focusModes = this.params.getSupportedFocusModes();
                this.imageSizes = this.params.getSupportedPictureSizes();
                // Triggers onMeasure, which picks new sizes from the lists just read.
                requestLayout();
                try {
                    this.mCamera.setPreviewDisplay(this.mHolder);
                } catch (IOException e) {
                    Log.e(TAG, "Exception:CameraPreview:setCamera:" + e.getMessage());
                }
                this.mCamera.startPreview();
            }
        }
    }

    private void stopPreviewAndFreeCamera() {
        if (this.mCamera != null) {
            this.mCamera.stopPreview();
            // Frees the camera for other users; the field is cleared so the released object is not
            // used again.
            this.mCamera.release();
            this.mCamera = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.v(TAG, "Measured width:" + View.MeasureSpec.toString(widthMeasureSpec));
        Log.v(TAG, "Measured height:" + View.MeasureSpec.toString(heightMeasureSpec));
        // The view's own size comes only from the measure specs and minimum size, not from the
        // chosen camera sizes.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (this.imageSizes != null) {
            // Target ratio 4/3 = 1.333, so picture sizes with ratios from about 1.233 to 1.433
            // qualify.
            this.l_imageSize = getOptimalPictureSize(this.imageSizes, 4, 3);
        }
        if (this.localSizes != null) {
            // Example: with picture 4000x3000, target height is 3000; 1920x1080 is out on ratio
            // (1.78), 1440x1080 differs by 1920 and 640x480 by 2520, so 1440x1080 wins.
            this.mPreviewSize = getOptimalPreviewSize(this.localSizes, this.l_imageSize.width, this.l_imageSize.height);
        }
        Log.v(TAG, "Resolver width:" + width);
        Log.v(TAG, "Resolver height:" + height);
        Log.v(TAG, "Optimal Preview width:" + this.mPreviewSize.width);
        Log.v(TAG, "Optimal Preview height:" + this.mPreviewSize.height);
        Log.v(TAG, "Optimal pic width:" + this.l_imageSize.width);
        Log.v(TAG, "Optimal pic height:" + this.l_imageSize.height);
    }

    /**
     * Keeps sizes within 0.1 of the target ratio and picks the one whose height is nearest h; the
     * strict comparison keeps the earlier size on a tie.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        double targetRatio = (double) w / h;
        Log.i(TAG, "getOptimalPreviewSize... test for:(" + w + "," + h + ")");
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= 0.1d && Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // When no size matches the ratio, the nearest height is taken regardless of shape.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Picks the widest size within 0.1 of the requested ratio; an equal width later in the list
     * does not replace the earlier one.
     */
    public static Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, int modelWidth, int modelHeight) {
        double targetRatio = (double) modelWidth / modelHeight;
        List<Camera.Size> mySizes = new ArrayList<>();
        if (sizes == null) {
            return null;
        }
        for (Camera.Size sz : sizes) {
            double ratio = (double) sz.width / sz.height;
            if (Math.abs(ratio - targetRatio) <= 0.1d) {
                mySizes.add(sz);
            }
        }
        // Needs at least one size within the ratio tolerance; otherwise get(0) throws
        // IndexOutOfBoundsException.
        Camera.Size optimalSize = mySizes.get(0);
        for (int i = 0; i < mySizes.size(); i++) {
            if (mySizes.get(i).width > optimalSize.width) {
                optimalSize = mySizes.get(i);
            }
        }
        Log.i(TAG, "getOptimalPictureSize... (" + optimalSize.width + "," + optimalSize.height + ")");
        return optimalSize;
    }
}
