package unnamed;

import android.hardware.Camera;

/**
 * Camera checks.
 */
public class CameraUtils {

    /** True when the device has at least one camera. */
    public static boolean isCameraAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }
}
