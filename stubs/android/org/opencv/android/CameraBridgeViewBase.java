// Stand-in for OpenCV's Android CameraBridgeViewBase, with only the members that the app calls:
// a SurfaceView that hands camera frames to a CvCameraViewListener2 while it is enabled.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public static final int CAMERA_ID_ANY = -1;
    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    protected CvCameraViewListener2 mListener;
    protected int mCameraIndex = CAMERA_ID_ANY;
    protected int mMaxWidth = -1;
    protected int mMaxHeight = -1;
    protected boolean mEnabled;

    public CameraBridgeViewBase(Context context, int cameraId) {
        super(context);
        mCameraIndex = cameraId;
        getHolder().addCallback(this);
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public synchronized void enableView() {
        if (mEnabled)
            return;
        mEnabled = true;
        // The camera connects at once, even with no surface yet or with the view hidden, whereas
        // OpenCV's class waits for both.
        connectCamera(mMaxWidth, mMaxHeight);
    }

    public synchronized void disableView() {
        if (!mEnabled)
            return;
        mEnabled = false;
        disconnectCamera();
        if (mListener != null)
            mListener.onCameraViewStopped();
    }

    /**
     * Passes a frame to the listener, as the camera thread does.
     */
    protected void deliverFrame(CvCameraViewFrame frame) {
        if (mListener != null)
            mListener.onCameraFrame(frame);
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
