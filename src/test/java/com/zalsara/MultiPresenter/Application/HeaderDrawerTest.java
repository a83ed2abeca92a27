/*
 * Opens the header's side drawer on the connect screen and checks its section titles, that a
 * disabled row ignores taps, that an enabled row opens its screen and closes the drawer, and that
 * the header's back button appears on that screen and leads back. The drawer rows are read as
 * MenuItem objects from the menu ListView's adapter.
 */
package com.zalsara.MultiPresenter.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalsara.MultiPresenter.Application.menu.MenuId;
import com.zalsara.MultiPresenter.Application.menu.MenuItem;
import com.zalsara.MultiPresenter.Application.tabs.ConnectScreen;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.start.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeaderDrawerTest {
    /** J2: the header's menu button opens the drawer; its rows open their screens; a disabled row ignores taps; back. */
    @Test
    public void menuButtonDrawerRowsAndBackButton() {
        // The cast gives access to isMainTabShown, which tells whether the main connect tabs are
        // on screen.
        MP_MainActivity activity = (MP_MainActivity) AppStart.startToConnectScreen();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView menu = activity.findViewById(R.id.menu_list);
        View back = activity.findViewById(R.id.mp_back_button);
        // The back button is hidden on the main screen and only shows on screens opened from the
        // drawer.
        assertEquals(View.GONE, back.getVisibility());

        AppStart.click(activity.findViewById(R.id.mp_menu_button));
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Section headers are the rows whose type is SECTION; their titles are collected in list
        // order.
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            MenuItem item = (MenuItem) menu.getItemAtPosition(i);
            if (item.rowType == MenuItem.RowType.SECTION) {
                sections.add(item.title);
            }
        }
        assertEquals(Arrays.asList("Connection", "My media", "Information"), sections);

        // No camera on this host: the Camera row is disabled and a tap changes nothing.
        ConnectScreen.menu(activity, MenuId.Camera);
        // The drawer stays open and the main tabs stay shown, so nothing happened on the tap.
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(activity.isMainTabShown());

        ConnectScreen.menu(activity, MenuId.Web);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // The Web row opens the media select screen and closes the drawer.
        assertEquals("MediaSelectFragment", AppStart.screen(activity));
        assertEquals(View.VISIBLE, back.getVisibility());

        AppStart.click(back);
        // Back returns to the SelectMediaFragment and hides the back button again.
        assertEquals("SelectMediaFragment", AppStart.screen(activity));
        assertEquals(View.GONE, back.getVisibility());

        AppStart.click(activity.findViewById(R.id.mp_menu_button));
        // The DisplayDevice row brings back the main connect tabs.
        ConnectScreen.menu(activity, MenuId.DisplayDevice);
        assertTrue(activity.isMainTabShown());
    }
}
