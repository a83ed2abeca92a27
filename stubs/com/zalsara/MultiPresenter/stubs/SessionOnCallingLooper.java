// Stand-in for the host's camera2 device (android.hardware.camera2.impl.CameraDeviceImpl) on top of Robolectric's, as a
// Robolectric shadow: a capture session made with no handler reports to the calling thread's looper, as on a device.
// A test registers it with @Config(shadows = SessionOnCallingLooper.class). Not part of the app.
package com.zalsara.MultiPresenter.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/** As on a device, a capture session made with no handler reports to the calling thread's looper (Robolectric's needs one). */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class SessionOnCallingLooper extends ShadowCameraDeviceImpl {
    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        // With no looper on the calling thread the framework's CameraDeviceImpl throws
        // IllegalArgumentException, whereas this stub passes a null looper to the Handler
        // constructor.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
