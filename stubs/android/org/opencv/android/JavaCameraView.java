// Stand-in for OpenCV's Android JavaCameraView, with only the members that the app calls. On
// enableView it opens the camera, sets itself as the camera's preview callback and starts the
// preview; each NV21 preview frame of the camera's preview size is handed on as rgba() and gray()
// Mats. disableView clears the callback, stops the preview and releases the camera.
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
    private static final String TAG = "JavaCameraView";

    protected Camera mCamera;
    private int mFrameWidth;
    private int mFrameHeight;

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
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        if (mListener != null)
            mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21);
        Mat gray = yuv.submat(0, mFrameHeight, 0, mFrameWidth);
        deliverFrame(new CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                return gray;
            }
        });
    }

    @Override
    protected void disconnectCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
