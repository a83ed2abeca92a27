/*
 * Robolectric tests that drive the camera screen through the app's real activity and fragments.
 * Cameras are added to the shadow CameraManager, and MediaSupport connects a projector before each
 * test. Each test sets up storage, cameras, policy or permissions before starting the app, then
 * waits for background work with MediaSupport.waitFor or AppStart.step. Preview surfaces are
 * handed to the TextureView by hand. The fragment's cameraDevice and requestBuilder fields are
 * read by reflection, so renaming either breaks these tests.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;

import com.zalsara.MultiPresenter.AppCommon.base.BaseActivity;
import com.zalsara.MultiPresenter.Application.menu.MenuId;
import com.zalsara.MultiPresenter.Application.tabs.ConnectScreen;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zalsara.MultiPresenter.stubs.CameraPolicyStandIn;
import com.zalsara.MultiPresenter.stubs.LegacyMediaStore;
import com.zalsara.MultiPresenter.stubs.SessionOnCallingLooper;
import com.zenrolor.projector.ProjectorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;
import java.io.File;

/** The camera screen (J27) with Robolectric's camera standing in for the device's, a projector stand-in connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SessionOnCallingLooper.class, CameraPolicyStandIn.class})
public class CameraTest {
    // Gives each test a fresh directory, removed afterwards, which is used as the projector's
    // root.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ProjectorStandIn projector;

    @Before
    public void start() throws Exception {
        // Runs before each test; the projector it returns is shut down in stop.
        projector = MediaSupport.startProjector(folder.getRoot());
    }

    @After
    public void stop() {
        MediaSupport.stop(projector);
    }

    /** A camera with a 640x480 preview stream. */
    private static CameraCharacteristics camera(int facing, boolean flash) {
        // Starts from empty characteristics, so only the keys set below exist.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        int format = 0x22; // the preview (implementation-defined) format
        // Lists one 640x480 output size, with a minimum frame duration of 33333333 ns (30 frames a
        // second) and a stall duration of zero for that size.
        StreamConfigurationMap map = new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(format, 640, 480, false)},
                new StreamConfigurationDuration[]{new StreamConfigurationDuration(format, 640, 480, 33333333L)},
                new StreamConfigurationDuration[]{new StreamConfigurationDuration(format, 640, 480, 0L)},
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, true);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        return chars;
    }

    @Test
    public void cameraPreviewSwitchesLensMirrorsLightsAndFreezes() throws Exception {
        MediaSupport.storage();
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Camera "0" faces back and has a flash; camera "1" faces front and has none. Switching
        // between them changes which buttons are enabled.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false));
        Activity activity = MediaSupport.startConnected();
        AppStart.click(activity.findViewById(R.id.contents_camera));
        assertEquals("CameraPhotoFragment", AppStart.screen(activity));

        // the host's compositor would make the preview's surface; here the test hands one over
        TextureView preview = activity.findViewById(R.id.camera_display);
        // false: the texture does not use single-buffer mode.
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // Calling the listener directly makes the fragment start opening the camera with this
        // texture.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        // the user leaves the app as the camera opens, and comes back: it opens again
        Object fragment = ((BaseActivity) activity).getTopFragment();
        // Polls up to 500 times, 10 ms apart, until the fragment's cameraDevice field is set, so
        // the pause and resume below come just as the device opens.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(fragment, "cameraDevice") == null; i++) Thread.sleep(10);
        AppStart.pauseAndResume();
        View flash = activity.findViewById(R.id.flash_button);
        // An enabled flash button shows that the back camera has opened again.
        assertTrue("camera open", MediaSupport.waitFor(flash::isEnabled));
        assertTrue(activity.findViewById(R.id.switch_camera_button).isEnabled());
        // Mirroring stays disabled for the back camera.
        assertFalse(activity.findViewById(R.id.horizontal_mirror_button).isEnabled());

        AppStart.click(flash);
        // The builder is read from the fragment to check the flash mode that the next request will
        // carry.
        CaptureRequest.Builder request = ReflectionHelpers.getField(fragment, "requestBuilder");
        // Torch mode keeps the light on continuously rather than firing once.
        assertEquals(CameraCharacteristics.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));

        AppStart.click(activity.findViewById(R.id.switch_camera_button));
        // The mirror button becomes enabled once the front camera is open.
        assertTrue(MediaSupport.waitFor(() -> activity.findViewById(R.id.horizontal_mirror_button).isEnabled()));
        // The chosen lens is saved in the preferences.
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, AppPreferences.getInstance().getCameraPosition(activity));
        AppStart.click(activity.findViewById(R.id.horizontal_mirror_button));
        // A negative horizontal scale flips the preview left to right.
        assertTrue(preview.getScaleX() < 0);

        AppStart.click(activity.findViewById(R.id.media_capture_button));
        // After capture the still image is shown over the preview.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captured_image_view).getVisibility());
    }

    @Test
    public void aCameraThePolicyDisablesIsRefusedAndTheScreenIsLeft() throws Exception {
        MediaSupport.storage();
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), "Admin");
        shadowOf(policy).setActiveAdmin(admin);
        // The device policy turns the camera off before the app starts.
        policy.setCameraDisabled(admin, true);
        Activity activity = MediaSupport.startConnected();
        AppStart.click(activity.findViewById(R.id.contents_camera));
        TextureView preview = activity.findViewById(R.id.camera_display);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        // The refusal shows up as the latest alert dialog, carrying this message.
        assertEquals(activity.getString(R.string.mp_can_not_use_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // OK leaves the screen; should leaving wait for ever on the camera, the watchdog breaks the wait
        Thread test = Thread.currentThread();
        // After 10000 ms the timer interrupts the test thread, so a blocked wait ends with an
        // interruption instead of hanging. Timer(true) runs on a daemon thread and doesn't keep
        // the JVM alive.
        Timer watchdog = new Timer(true);
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                test.interrupt();
            }
        }, 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.step(500);
        // Cancelled once leaving returns, so it can't interrupt anything later.
        watchdog.cancel();
        assertEquals("SelectMediaFragment", AppStart.screen(activity));
    }

    /** Started from another app's share of a photo, then the camera from the drawer: granting its permission opens it. */
    @Test
    public void cameraOpensOnceItsPermissionIsGrantedAfterAStartWithASharedPhoto() throws Exception {
        // An 8x8 image is written into media storage to serve as the shared photo.
        File photo = MediaSupport.writeImage(new File(MediaSupport.storage(), "shared.png"), 8, 8, 0);
        // The camera permission is denied from the start, so choosing the camera has to request
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LegacyMediaStore.install();
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        Activity activity = AppStart.launch();
        // the launch intent of a start from the share; the app reads it only once the welcome slides close
        activity.setIntent(new Intent(Intent.ACTION_SEND).setType("image/png").setData(Uri.fromFile(photo)));
        // Steps the app until a dialog is on top, giving up after 15000. The test then agrees and
        // closes the welcome slides, after which the shared intent is read.
        AppStart.stepUntil(() -> AppStart.topDialog(activity) != null, 15000);
        AppStart.agree(activity);
        AppStart.closeWelcome(activity);
        // The shared photo's screen opens first.
        assertEquals("PhotoFragment", AppStart.screen(activity));

        // Choosing Camera from the menu while the permission is denied requests it instead of
        // opening the screen.
        ConnectScreen.menu(activity, MenuId.Camera);
        // The request code is checked here and passed back unchanged in the result below.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // No system dialog answers the request, so the grant is delivered to the activity by hand
        // after the permission is granted.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.step(500);
        // Granting leads straight to the camera screen.
        assertEquals("CameraPhotoFragment", AppStart.screen(activity));
    }
}
