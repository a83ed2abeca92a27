// Stand-in for the host's camera service (android.hardware.camera2.CameraManager) on top of Robolectric's, as a
// Robolectric shadow: while the device policy disables the camera (DevicePolicyManager.setCameraDisabled), opening a
// camera throws CameraAccessException CAMERA_DISABLED, as on a device. A test registers it with
// @Config(shadows = CameraPolicyStandIn.class). Not part of the app.
package com.zalsara.MultiPresenter.stubs;

import android.app.admin.DevicePolicyManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.concurrent.Executor;

/** As on a device, a camera that the device policy disables does not open: CameraManager.openCamera throws. */
@Implements(CameraManager.class)
public class CameraPolicyStandIn extends ShadowCameraManager {
    /**
     * This check applies only under SDK 35 and up; on lower SDKs the policy is not checked here,
     * while on a device openCamera throws CAMERA_DISABLED for a camera the policy disables.
     */
    @Implementation(minSdk = 35)
    @Override
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback, Executor executor,
                                                     int uid, int oomScoreOffset, int rotationOverride) {
        if (RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class).getCameraDisabled(null)) {
            // the real method declares CameraAccessException, which this override may not
            CameraPolicyStandIn.<RuntimeException>raise(new CameraAccessException(CameraAccessException.CAMERA_DISABLED));
        }
        return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }
}
