// Stand-in for the device's camera: a Robolectric shadow of android.hardware.Camera, listed in
// robolectric.properties. takePicture hands the shutter and jpeg callbacks, on the main looper after
// it returns as a real camera does, the bytes of the image file that the system property
// camera.image names. Its parameters start with a flash mode (off), as a camera with a flash has.
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @RealObject
    private Camera camera;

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
}
