// The start command (README): runs the app under Robolectric from the launcher activity in the manifest, steps the
// main looper through the splash, writes a PNG of the screen and prints which screen shows.
//   mvn -q test -Dtest=StartApp                        a first start: the agreement shows
//   mvn -q test -Dtest=StartApp -Dstart.agree=true     also taps Agree and closes the welcome slides: the connect screen
// -Dstart.png=FILE names the PNG (default target/start.png). Not part of the app.
package com.zalsara.MultiPresenter.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = AppStart.startPastSplash();
        System.out.println("Screen: " + AppStart.screen(activity));
        if (Boolean.getBoolean("start.agree")) {
            AppStart.agree(activity);
            System.out.println("Screen: " + AppStart.screen(activity));
            AppStart.closeWelcome(activity);
            System.out.println("Screen: " + AppStart.screen(activity));
        }
        AppStart.step(1000);
        File png = new File(System.getProperty("start.png", "target/start.png"));
        AppStart.writePng(activity, png);
        System.out.println("Shows: " + AppStart.screen(activity) + "  (picture: " + png + ")");
    }
}
