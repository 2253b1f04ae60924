// Stand-in for OpenCV's Android JavaCameraView, with only the members that the app calls. It opens
// the camera on enableView and releases it on disableView. Preview frames come from the camera
// stand-in: the image file that the system property camera.image names, scaled to fit the
// maximum frame size, is delivered as rgba() and gray() Mats while the view is enabled.
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase {
    private static final String TAG = "JavaCameraView";
    private static final long FRAME_INTERVAL_MS = 100;

    protected Camera mCamera;
    private Thread mFrameThread;
    private volatile boolean mStopThread;

    public JavaCameraView(Context context, int cameraId) {
        super(context, cameraId);
    }

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        try {
            mCamera = Camera.open(mCameraIndex >= 0 && mCameraIndex < Camera.getNumberOfCameras() ? mCameraIndex : 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera is not available: " + e.getMessage());
            return false;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        if (mListener != null)
            mListener.onCameraViewStarted(size.width, size.height);
        String image = System.getProperty("camera.image");
        if (image == null || !OpenCVLoader.initDebug())
            return true;
        mStopThread = false;
        mFrameThread = new Thread(() -> {
            Mat bgr = Imgcodecs.imread(image, Imgcodecs.IMREAD_COLOR);
            if (bgr.empty())
                return;
            double scale = width > 0 && height > 0 ? Math.min(1.0, Math.min((double) width / bgr.cols(), (double) height / bgr.rows())) : 1.0;
            Imgproc.resize(bgr, bgr, new Size(Math.round(bgr.cols() * scale), Math.round(bgr.rows() * scale)));
            while (!mStopThread) {
                Mat rgba = new Mat();
                Mat gray = new Mat();
                Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
                Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
                deliverFrame(new CvCameraViewFrame() {
                    public Mat rgba() {
                        return rgba;
                    }

                    public Mat gray() {
                        return gray;
                    }
                });
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "CameraFrames");
        mFrameThread.start();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        mStopThread = true;
        if (mFrameThread != null) {
            try {
                mFrameThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mFrameThread = null;
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }
}
