// The app's start under Robolectric, shared by StartApp (the README's start command) and the tests that begin at the
// start: it launches the launcher activity that the manifest names (Robolectric creates MP_Application, as the manifest
// names it), steps the main looper, clicks as a user would, names the screen that shows and writes a PNG of it.
// Unless the JVM already has an HTTP proxy, the update check that a .wdl build makes at launch goes to the update
// server stand-in on loopback (stubs/.../stubs/UpdateServer.java), which offers the app's own version.
// Robolectric keeps the app's static state from one test to the next in a JVM, so launch() first drops what
// AppPreferences caches (the preference file of an earlier test's application, the in-memory values) and the count of
// running searches of SearchManager: each launch
// starts as a fresh process with the preferences of this test's application.
// Not part of the app.
package com.zalsara.MultiPresenter.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zalsara.MultiPresenter.AppCommon.base.BaseActivity;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.SearchManager;
import com.zalsara.MultiPresenter.stubs.UpdateServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

public final class AppStart {
    private static UpdateServer updateServer;
    private static Activity current;
    private static ActivityController<? extends Activity> controller;
    private static Bitmap frame;

    private AppStart() { }

    /** Starts the activity that answers the launcher intent of the manifest, as the home screen would. */
    public static Activity launch() {
        ReflectionHelpers.setField(AppPreferences.getInstance(), "preferences", null);
        ReflectionHelpers.setField(AppPreferences.getInstance(), "memoryValues", new HashMap<String, Object>());
        // a search an earlier test left running had its finish dropped with that test's looper
        ReflectionHelpers.setField(SearchManager.getInstance(), "searchingCount", 0);
        if (System.getProperty("http.proxyHost") == null) {
            try {
                String version = RuntimeEnvironment.getApplication().getPackageManager()
                        .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
                updateServer = new UpdateServer(version.replace(".wdl", ""), 0);
                updateServer.useAsHttpProxy();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(type, intent).setup();
            current = controller.get();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller of the activity launched last, for the lifecycle steps a test plays on it. */
    public static ActivityController<? extends Activity> controller() {
        return controller;
    }

    /** The user leaves the app: the activity launched last is paused, stopped and destroyed. */
    public static void leave() {
        controller.pause().stop().destroy();
        current = null;
        step(500);
    }

    /** The user turns away from the app and back to it: the activity launched last pauses, the app runs 500 ms, it resumes. */
    public static void pauseAndResume() {
        controller.pause();
        step(500);
        controller.resume();
    }

    /**
     * Runs the main looper for the given time, 100 ms at a time, drawing the activity's window after each step as the
     * display would (Robolectric draws nothing by itself, and scrolls and the drawer move only while drawn).
     */
    public static void step(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawFrame();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drawFrame() {
        View root = current == null ? null : current.getWindow().getDecorView();
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(frame));
    }

    /** Steps the main looper until the condition holds, for at most maxMillis; returns whether it holds. */
    public static boolean stepUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100) {
            step(100);
        }
        return condition.getAsBoolean();
    }

    /** Launches the app and steps it through the splash, until a dialog or a screen other than the splash shows. */
    public static Activity startPastSplash() {
        Activity activity = launch();
        stepUntil(() -> topDialog(activity) != null || !"SplashFragment".equals(screen(activity)), 15000);
        return activity;
    }

    /** The dialog fragment showing on top, or null. */
    public static DialogFragment topDialog(Activity activity) {
        DialogFragment top = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                top = (DialogFragment) f;
            }
        }
        return top;
    }

    /** The simple class name of what shows: the top dialog, else the top screen of the fragment stack. */
    public static String screen(Activity activity) {
        DialogFragment dialog = topDialog(activity);
        if (dialog != null) {
            return dialog.getClass().getSimpleName();
        }
        BaseFragment top = ((BaseActivity) activity).getTopFragment();
        return top == null ? "(none)" : top.getClass().getSimpleName();
    }

    /** Taps a view and lets the app react. */
    public static void click(View view) {
        if (!view.performClick()) {
            throw new IllegalStateException("nothing answered the click on " + view);
        }
        step(500);
    }

    /** Taps Agree in the agreement dialog that shows. */
    public static void agree(Activity activity) {
        click(topDialog(activity).getDialog().findViewById(R.id.acceptButton));
    }

    /** Pages the welcome slides to the last one and taps their close button. */
    public static void closeWelcome(Activity activity) {
        Dialog dialog = topDialog(activity).getDialog();
        ViewPager pager = dialog.findViewById(R.id.ViewPager_Middle);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        step(500);
        click(dialog.findViewById(R.id.Button_XXC));
    }

    /** A first start as a user makes it: the splash, Agree in the agreement, the welcome slides closed. */
    public static Activity startToConnectScreen() {
        Activity activity = startPastSplash();
        agree(activity);
        closeWelcome(activity);
        return activity;
    }

    /** Writes a PNG of the activity's window with the dialogs that show over it. */
    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                ((DialogFragment) f).getDialog().getWindow().getDecorView().draw(canvas);
            }
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
