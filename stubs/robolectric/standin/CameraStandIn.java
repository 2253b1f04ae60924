// Stand-in for the device's camera: a Robolectric shadow of android.hardware.Camera, listed in
// robolectric.properties. While the preview runs, a thread hands the preview callback that is set,
// every 100 ms, the image file that the system property camera.image names as an NV21 frame of the
// preview size; a cleared callback gets none. takePicture hands the shutter and jpeg callbacks, on
// the main looper after it returns as a real camera does, the bytes of that file. Its parameters
// start with a flash mode (off), as a camera with a flash has.
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @RealObject
    private Camera camera;
    /**
     * The thread that delivers the preview frames; null while the preview is stopped.
     */
    private Thread frames;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.getFlashMode() == null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            super.setParameters(parameters);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(System.getProperty("camera.image")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null)
                shutter.onShutter();
            if (jpeg != null)
                jpeg.onPictureTaken(data, camera);
        });
    }

    @Implementation
    @Override
    protected synchronized void startPreview() {
        super.startPreview();
        String image = System.getProperty("camera.image");
        if (frames != null || image == null || !OpenCVLoader.initDebug())
            return;
        byte[] frame = previewFrame(image, getParameters().getPreviewSize());
        frames = new Thread(() -> {
            while (true) {
                synchronized (this) {
                    if (frames != Thread.currentThread())
                        return;
                    invokePreviewCallback(frame);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "CameraPreview");
        frames.start();
    }

    @Implementation
    @Override
    protected synchronized void stopPreview() {
        super.stopPreview();
        frames = null;
    }

    /**
     * Waits for a frame being delivered, so that no frame arrives once the callback is cleared.
     */
    @Implementation
    @Override
    protected synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
    }

    @Implementation
    @Override
    protected synchronized void release() {
        stopPreview();
        super.release();
    }

    /**
     * The picture scaled to the preview size, in NV21: the Y plane, then V and U interleaved.
     */
    private static byte[] previewFrame(String image, Camera.Size size) {
        Mat bgr = Imgcodecs.imread(image, Imgcodecs.IMREAD_COLOR);
        Imgproc.resize(bgr, bgr, new Size(size.width, size.height));
        Mat i420 = new Mat();
        Imgproc.cvtColor(bgr, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] yuv = new byte[(int) i420.total()];
        i420.get(0, 0, yuv);
        byte[] nv21 = yuv.clone();
        int ySize = size.width * size.height;
        int quarter = ySize / 4;
        for (int i = 0; i < quarter; i++) {
            nv21[ySize + 2 * i] = yuv[ySize + quarter + i];
            nv21[ySize + 2 * i + 1] = yuv[ySize + i];
        }
        return nv21;
    }
}
