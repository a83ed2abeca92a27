package com.zalsara.MultiPresenter.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;

import com.zalsara.MultiPresenter.Application.AX_Mirroring.AX_MirroringService;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.MediaSupport;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zenrolor.projector.ProjectorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

/** J23 screen mirroring and J5 the app's lifecycle, from the app's start with a projector stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MirroringLifecycleTest {
    private static final String ADDRESS = "127.0.0.20";
    /**
     * The behaviour-change id that the delegate installed in start treats apart from all others.
     */
    private static final long PROJECTION_NEEDS_CALLBACK = 269849258L;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ProjectorStandIn projector;
    private ServiceController<AX_MirroringService> service;

    @Before
    public void start() throws Exception {
        projector = new ProjectorStandIn("Room A", "00163e000020", 1280, 800, null, ADDRESS, "DEVICE_STS_AVAILABLE", 0,
                new File(folder.getRoot(), "frame.jpg"));
        projector.start();
        // On a device the rule that a projection needs a callback before capture holds from target SDK 34 on, and the
        // app targets an earlier one; Robolectric would apply it to every app.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long id) {
                // Every other id stays enabled. For this id the answer follows the app's own
                // target SDK: a target of 33 gives false, so the service may create its virtual
                // display without registering a callback first.
                return id != PROJECTION_NEEDS_CALLBACK
                        || RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
            }
        });
    }

    @After
    public void stop() {
        MediaSupport.stop(projector);
        // The delegate is process-wide, so it is cleared to keep it from reaching later test
        // classes.
        Compatibility.clearBehaviorChangeDelegate();
    }

    /** The system's consent dialog answering OK: the result carries a media projection grant. */
    private static Intent consent() {
        // asBinder returns this token, and attachInterface makes a local lookup on it return the
        // proxy, so code that reads the grant back from the extra gets this projection.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "asBinder": return token;
                        // The flags are returned unchanged, so the display keeps the flags the app
                        // asked for.
                        case "applyVirtualDisplayFlags": return args[0];
                        case "isValid": case "canProjectVideo": return true;
                        default:
                            Class<?> r = m.getReturnType();
                            // Every other call gets a neutral answer: false for boolean, 0 for
                            // int, and null for any other return type.
                            return r == boolean.class ? false : r == int.class ? 0 : null;
                    }
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The result intent carries the grant under this extra key.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The mirroring tile, the consent granted, and the service the system starts for it. */
    private void startMirroring(Activity activity) {
        AppStart.click(activity.findViewById(R.id.contents_mirroring_dedicated));
        ShadowActivity.IntentForResult request;
        // Other activities started for a result are skipped until one has request code 101. A null
        // ends the loop and fails the assert below.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && request.requestCode != 101);
        assertNotNull("screen capture consent asked", request);
        // Answering RESULT_OK with the grant is what makes the app start its mirroring service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        // Robolectric only records services started by the app, so the test creates the service
        // itself from the recorded intent and delivers one start command with flags 0 and start id
        // 1.
        service = Robolectric.buildService(AX_MirroringService.class, started).create().startCommand(0, 1);
        AppStart.step(500);
    }

    /** A screen frame, drawn into the virtual display's surface as the system would. */
    private void showOnScreen(int color) {
        // Reads the service's private field, the same one the rotation check compares before and
        // after.
        VirtualDisplay display = ReflectionHelpers.getField(service.get(), "virtualDisplay");
        Surface surface = display.getSurface();
        // Locking, drawing and posting pushes one whole frame through the surface. The step then
        // lets the app encode it and send it.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(color);
        surface.unlockCanvasAndPost(canvas);
        AppStart.step(200);
    }

    private static Notification shown() {
        // Id 1 is the id the test expects the service to have used for its foreground
        // notification.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The notification's view as the status bar shows it. */
    private static View notificationView() {
        Application app = RuntimeEnvironment.getApplication();
        // The view is inflated fresh each time, so it shows the latest update, and clicks on it
        // fire the notification's pending intents.
        return shown().bigContentView.apply(app, new FrameLayout(app));
    }

    private static int icon(int button) {
        // Gives the resource id the drawable was loaded from, so it can be compared with R.mipmap
        // ids.
        return shadowOf(((ImageView) notificationView().findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private static void tapNotification(int button) {
        notificationView().findViewById(button).performClick();
        AppStart.step(500);
    }

    private static boolean tileOn(Activity activity) {
        View tile = activity.findViewById(R.id.contents_mirroring_dedicated);
        return ((Switch) tile.findViewById(R.id.button_switch)).isChecked();
    }

    private boolean projectorShows(int color) {
        try {
            // With no frame received yet, or a frame file that does not decode, the answer is
            // false. Otherwise the centre pixel is compared through MediaSupport.near.
            BufferedImage f = projector.framesReceived() > 0 ? ImageIO.read(projector.frameFile()) : null;
            if (f == null) return false;
            return MediaSupport.near(f.getRGB(f.getWidth() / 2, f.getHeight() / 2), color);
        } catch (Exception e) {
            return false;
        }
    }

    /** J23: tile, consent, foreground service with its notification, screen frames to the projector, controls, stop. */
    @Test
    public void mirroringSendsTheScreenAndTheNotificationControlsIt() {
        Activity activity = MediaSupport.startConnected(ADDRESS);
        startMirroring(activity);

        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(tileOn(activity));
        // the phone turns: mirroring goes on, through the one display the projection may make
        VirtualDisplay display = ReflectionHelpers.getField(service.get(), "virtualDisplay");
        // Rotating the device and calling onConfigurationChanged directly must keep the same
        // VirtualDisplay rather than create a second one.
        RuntimeEnvironment.setQualifiers("+land");
        service.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertSame(display, ReflectionHelpers.getField(service.get(), "virtualDisplay"));
        showOnScreen(0xFF00C000);
        // 0xFF00C000 is an opaque green. It is looked for again after the stop to confirm it is
        // gone.
        assertTrue("projector shows the screen", MediaSupport.waitFor(() -> projectorShows(0xFF00C000)));

        // the buttons act on the projector and show the states ProjectorManager reports
        assertEquals(R.mipmap.btn_noti_maximize_off, icon(R.id.btn_onoff));
        tapNotification(R.id.btn_onoff);
        // The on/off icon follows the state reported back from the projector, so it is polled
        // rather than checked at once. The lock icon is checked right after its tap.
        assertTrue(MediaSupport.waitFor(() -> icon(R.id.btn_onoff) == R.mipmap.btn_noti_minimize_off));
        assertEquals(R.mipmap.btn_noti_lock_off, icon(R.id.btn_lock));
        tapNotification(R.id.btn_lock);
        assertEquals(R.mipmap.btn_noti_unlock_off, icon(R.id.btn_lock));
        assertEquals(R.mipmap.btn_noti_freeze_off, icon(R.id.btn_pmute));
        tapNotification(R.id.btn_pmute);
        assertTrue(MediaSupport.waitFor(projector::pictureMuted));
        // The app button must open MP_MainActivity.
        tapNotification(R.id.btn_app);
        assertEquals(MP_MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The stop button only records a stop request, so the test destroys the service itself
        // before checking the notification and tile are gone.
        tapNotification(R.id.btn_stop);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();
        AppStart.step(500);
        assertNull(shown());
        assertFalse(tileOn(activity));
        assertTrue("the standby image again", MediaSupport.waitFor(() -> !projectorShows(0xFF00C000)));
    }

    /**
     * J5: a call mutes the picture (multi-connection); in the background, screen off disconnects and stops mirroring;
     * back in front, the top screen is refreshed to the connect screen.
     */
    @Test
    public void callMutesScreenOffDisconnectsAndStopsMirroringAndForegroundRefreshes() {
        Activity activity = MediaSupport.startConnected(ADDRESS);
        startMirroring(activity);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call must mute the projector's picture while the connection stays up.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertTrue(MediaSupport.waitFor(projector::pictureMuted));
        assertTrue(ProjectorManager.getInstance().hasConnectedProjectors());

        ActivityController<?> controller = ReflectionHelpers.getStaticField(AppStart.class, "controller");
        // Sending the activity to the background keeps the service and its notification. The
        // screen-off broadcast then has to stop the service by itself and drop the connection.
        controller.pause().stop();
        assertNotNull(shown());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppStart.step(500);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        AppStart.step(500);
        assertFalse(ProjectorManager.getInstance().hasConnectedProjectors());
        assertNull(shown());

        // Back in front, the top screen must be the connect screen, since no projector is
        // connected any more.
        controller.start().resume();
        AppStart.step(500);
        assertEquals("MainTabFragment", AppStart.screen(activity));
    }
}
