/*
 * Follows app start from the splash screen: on a first start through the agreement dialog and
 * welcome slides to the connect screen, and on a later start straight there. The agreement is
 * stored in AppPreferences, and the second test depends on that value surviving from the first
 * start to the second within the same test.
 */
package com.zalsara.MultiPresenter.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalsara.MultiPresenter.Application.Contents.Settings.WelcomeDialogFragment;
import com.zalsara.MultiPresenter.Application.startup.AgreementDialog;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.start.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** J1: splash, the agreement on a first start (Agree goes on), the welcome slides, then the connect screen. */
    @Test
    public void firstStartGoesThroughAgreementAndWelcomeToConnectScreen() {
        // Still on the splash screen right after launch.
        MP_MainActivity activity = (MP_MainActivity) AppStart.launch();
        assertEquals("SplashFragment", AppStart.screen(activity));

        // Steps the app for up to 15000 ms until a dialog appears after the splash screen.
        AppStart.stepUntil(() -> AppStart.topDialog(activity) != null, 15000);
        assertTrue(AppStart.topDialog(activity) instanceof AgreementDialog);
        // Nothing has been accepted yet on a first start.
        assertFalse(AppPreferences.getInstance().isAgreeUsing(activity));

        // Agreeing stores the acceptance and goes on to the welcome slides.
        AppStart.agree(activity);
        assertTrue(AppPreferences.getInstance().isAgreeUsing(activity));
        assertTrue(AppStart.topDialog(activity) instanceof WelcomeDialogFragment);

        // Closing the welcome slides leaves no dialog and shows the main tabs.
        AppStart.closeWelcome(activity);
        assertNull(AppStart.topDialog(activity));
        assertTrue(activity.isMainTabShown());
        // All four connect tabs must be visible.
        for (int tab : new int[]{R.id.selectTabView, R.id.favoriteTabView, R.id.historyTabView, R.id.wifiTabView}) {
            assertEquals(View.VISIBLE, activity.findViewById(tab).getVisibility());
        }
    }

    /** Once accepted and closed, a later start shows neither the agreement nor the welcome slides. */
    @Test
    public void laterStartGoesStraightToConnectScreen() {
        AppStart.startToConnectScreen();
        // The first start above stores the agreement and closes the welcome slides, then the app
        // is left.
        AppStart.leave();

        // A second start, stepped past the splash screen.
        MP_MainActivity activity = (MP_MainActivity) AppStart.startPastSplash();
        // No agreement or welcome dialog comes up this time.
        assertNull(AppStart.topDialog(activity));
        assertTrue(activity.isMainTabShown());
    }
}
