/*
 * Test helper that puts the app on its connect screen with two projectors running, and gives tests
 * user-level actions on it. The constructor starts both projectors and then the app, dismissing
 * first-run dialogs when they appear; stop() undoes this in order. Helpers find rows by IEU_Device
 * address, press views through AppStart.click, and step the main looper after each action so
 * posted work runs. waitFor polls in real time, because the projectors answer from their own
 * threads. The connect helpers end by reopening the connect screen through the drawer, so callers
 * continue from there.
 */
package com.zalsara.MultiPresenter.Application.tabs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.zalsara.MultiPresenter.Application.menu.MenuId;
import com.zalsara.MultiPresenter.Application.menu.MenuItem;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.start.AppStart;
import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_ITS;
import com.zenrolor.projector.ProjectorStandIn;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The connect screen as a user reaches it, with two projector stand-ins: Hall A (127.0.0.52), Hall B (127.0.0.53, PIN 1234). */
public final class ConnectScreen {
    /**
     * Public so tests can stop and restart a projector mid-test; roomA has no PIN and roomB has
     * one.
     */
    public final ProjectorStandIn roomA, roomB;
    /**
     * Set once in the constructor and not updated when a test recreates the activity; such a test
     * uses the Activity returned by the recreate.
     */
    public Activity activity;

    public ConnectScreen(File folder) throws Exception {
        // The two projectors differ in name, hex id, picture size, PIN (null for none) and
        // address; each writes to its own file in the test folder.
        roomA = new ProjectorStandIn("Hall A", "00163e0000a2", 1280, 800, null, "127.0.0.52", "DEVICE_STS_AVAILABLE",
                0, new File(folder, "a.jpg"));
        roomB = new ProjectorStandIn("Hall B", "00163e0000a3", 1920, 1080, "1234", "127.0.0.53",
                "DEVICE_STS_AVAILABLE", 0, new File(folder, "b.jpg"));
        // Started outside the try: if this call fails, nothing is running yet that needs stopping.
        roomA.start();
        try {
            roomB.start();
            // A first start shows the agreement and the welcome slides; a later start in this process does not (the
            // app keeps its preferences object).
            activity = AppStart.startPastSplash();
            if ("AgreementDialog".equals(screen())) AppStart.agree(activity);
            if ("WelcomeDialogFragment".equals(screen())) AppStart.closeWelcome(activity);
        } catch (Exception | AssertionError e) {
            roomA.stop();
            roomB.stop();
            throw e;
        }
    }

    public void stop() {
        try {
            // Disconnected first, so the app stops its refresh timer; then the user leaves the app, so its screens let
            // go of the broadcasts they listen to.
            // A refresh already under way when the timer stops still posts once, so the main looper runs again.
            ProjectorManager.getInstance().disconnectAll();
            AppStart.step(500);
            Thread.sleep(100);
            AppStart.step(100);
            AppStart.leave();
        } catch (InterruptedException e) {
            // Rethrown unchecked because stop() declares no exceptions; the finally block still
            // runs.
            throw new IllegalStateException(e);
        } finally {
            // Runs even when stepping fails, so the next test starts with no device registered and
            // both addresses free.
            IEU_ITS.sharedITS().removeAllDevices();
            roomA.stop();
            roomB.stop();
        }
    }

    /** Steps the main looper, letting the stand-ins' threads run, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Keeps the last result, so the assert reports the condition as it last held. It is
        // evaluated before each step, so a condition that is already true returns without any
        // stepping; otherwise each round runs 100 ms of looper time and 50 ms of real time.
        boolean holds = false;
        // At most 30 s of real time: the stand-ins answer in real time (a search takes 1.5 s).
        for (long end = System.currentTimeMillis() + 30000;
             System.currentTimeMillis() < end && !(holds = condition.getAsBoolean()); ) {
            AppStart.step(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(what, holds);
    }

    /**
     * Looks the id up in the current activity only; dialog views go through the static overload.
     */
    public void click(int id) {
        AppStart.click(activity.findViewById(id));
    }

    public static void click(View view) {
        AppStart.click(view);
    }

    /** The fragment of that type anywhere in the activity's fragment tree. */
    public <T extends Fragment> T fragment(Class<T> type) {
        // Depth-first over the activity's fragments and their child fragments; returns null when
        // no added fragment of that type exists.
        return find(activity.getFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // isInstance also matches subclasses, and fragments that are not yet added, or already
            // removed, are passed over.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    public void back() {
        back(activity);
    }

    /** The back key, as a user presses it. */
    public static void back(Activity activity) {
        // Only the key-down event is sent; the looper step then lets the resulting navigation
        // happen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppStart.step(500);
    }

    public void menu(MenuId id) {
        menu(activity, id);
    }

    /** Taps the drawer row of that item. */
    public static void menu(Activity activity, MenuId id) {
        ListView menu = activity.findViewById(R.id.menu_list);
        int i = menuRow(menu, id);
        // Clicks with a fresh row view for that position; the longer step gives the chosen screen
        // time to open.
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        AppStart.step(1000);
    }

    /** The text of the drawer row of that item. */
    public String menuTitle(MenuId id) {
        ListView menu = activity.findViewById(R.id.menu_list);
        return ((MenuItem) menu.getItemAtPosition(menuRow(menu, id))).title;
    }

    /**
     * Returns the first row whose item is a MenuItem with that id, skipping items of other types,
     * and fails the test when there is none.
     */
    private static int menuRow(ListView menu, MenuId id) {
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getItemAtPosition(i);
            if (item instanceof MenuItem && ((MenuItem) item).menuId == id) return i;
        }
        throw new AssertionError(id + " not in the drawer");
    }

    /** Taps a projector in the Select tab and waits for the select-media screen, then opens the connect screen again. */
    public void connect(String address) {
        // The wait for the row matters, because the list fills only as the search answers.
        click(R.id.selectTabView);
        ListView list = activity.findViewById(R.id.device_list);
        waitFor(address + " listed", () -> row(list, address) >= 0);
        tapRow(list, address);
        waitFor("select-media screen", () -> ProjectorManager.getInstance().hasConnectedProjectors()
                && "SelectMediaFragment".equals(screen()));
        // Reopens the connect screen so the caller can use the connected panel.
        menu(MenuId.DisplayDevice);
    }

    /** Connects both projectors in edit mode (Hall B with its PIN), then opens the connect screen again. */
    public void connectBoth() {
        ListView list = selectTab();
        click(R.id.editButton);
        tapRow(list, "127.0.0.52");
        tapRow(list, "127.0.0.53");
        // Hall B asks for its PIN as soon as it is selected, before Connect is pressed.
        type(dialog().findViewById(R.id.numpapd), "1234");
        click(R.id.connectButton);
        // Requires both the count of two and the select-media screen, so the later menu tap is not
        // made during the transition.
        waitFor("both connected", () -> ProjectorManager.getInstance().getConnectedCount() == 2
                && "SelectMediaFragment".equals(screen()));
        menu(MenuId.DisplayDevice);
    }

    /** The Select tab, once it lists both projectors. */
    public ListView selectTab() {
        click(R.id.selectTabView);
        ListView list = activity.findViewById(R.id.device_list);
        waitFor("both projectors listed", () -> row(list, "127.0.0.52") >= 0 && row(list, "127.0.0.53") >= 0);
        return list;
    }

    public String screen() {
        return AppStart.screen(activity);
    }

    public Dialog dialog() {
        DialogFragment top = AppStart.topDialog(activity);
        // Null when no dialog fragment is showing, rather than throwing.
        return top == null ? null : top.getDialog();
    }

    /** The row of the list showing the device at that address, as its list position, or -1. */
    public static int row(ListView list, String address) {
        // Linear scan returning the first matching position; items that are not IEU_Device never
        // match, and -1 means the address is absent.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof IEU_Device && address.equals(((IEU_Device) item).ipV4AddrStr())) return i;
        }
        return -1;
    }

    /** Taps the row showing the device at that address. */
    public static void tapRow(ListView list, String address) {
        int position = row(list, address);
        // Fails with a readable message instead of clicking position -1.
        assertTrue(address + " listed", position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStart.step(500);
    }

    /** Types digits on the number pad in that view. */
    public static void type(View pad, String digits) {
        // Indexed by digit, so '7' minus '0' gives index 7. Only digits and '.' are expected: any
        // other character indexes outside this array and throws.
        int[] ids = {R.id.mp_number_0, R.id.mp_number_1, R.id.mp_number_2, R.id.mp_number_3, R.id.mp_number_4,
                R.id.mp_number_5, R.id.mp_number_6, R.id.mp_number_7, R.id.mp_number_8, R.id.mp_number_9};
        for (char c : digits.toCharArray()) {
            pad.findViewById(c == '.' ? R.id.mp_number_float : ids[c - '0']).performClick();
        }
        // A single step after all digits, so a dialog that reacts to a complete entry, such as a
        // four-digit PIN, has handled it before this returns.
        AppStart.step(500);
    }

    public boolean connected(ProjectorStandIn... projectors) {
        // Compares only the number of connected projectors with the number passed in; which
        // projectors they are is not checked.
        return ProjectorManager.getInstance().getConnectedCount() == projectors.length;
    }
}
