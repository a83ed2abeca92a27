/*
 * Base class for screens hosted by BaseActivity. Most methods only send a command id and its
 * arguments to the host through FragmentHost.onEvent or query, and do nothing while the fragment
 * is detached. The rest are hooks the host calls on the top fragment, covering touch and key
 * handling, preferred orientation, dialog results and content stop and resume; their defaults
 * handle nothing. The fragment also owns at most one guide overlay, which is replaced on each show
 * and removed on pause.
 */
package com.zalsara.MultiPresenter.AppCommon.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;

import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideOverlay;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideTarget;
import com.zalsara.MultiPresenter.Commands;
import com.zalsara.MultiPresenter.Common.FragmentHost;

import java.util.List;

public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; every forwarding method checks it before sending.
     */
    private FragmentHost listener;
    /**
     * A host that does not implement FragmentHost fails at attach time with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FragmentHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    public FragmentHost getListener() {
        return listener;
    }
    /**
     * Holds the guide this fragment is currently showing, or null.
     */
    GuideOverlay guide;

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Reads from the activity-wide map, so values put there by other fragments or dialogs are
     * visible here.
     */
    public Object getExtra(String key) {
        if (getListener() != null) {
            return getListener().query(Commands.GET_ACTIVITY_ARGUMENTS, key);
        }
        return null;
    }

    public void putExtra(String key, Object value) {
        if (getListener() != null) {
             getListener().onEvent(Commands.PUT_ACTIVITY_ARGUMENTS, key, value);
        }
    }

    public void removeExtra(String key) {
        if (getListener() != null) {
            getListener().onEvent(Commands.REMOVE_ACTIVITY_ARGUMENTS, key);
        }
    }

    public abstract String getFragmentTag();

    public void setTitle(String title) {
        if (getListener() != null) {
            getListener().onEvent(Commands.SET_TITLE, title);
        }
    }

    /**
     * BaseActivity.onEvent has no branch for SET_TITLE_ELLIPSIZE, so this takes effect only in a
     * host subclass that handles it.
     */
    public void setTitleEllipsized(String text, TextUtils.TruncateAt ellipsize) {
        if (getListener() != null) {
            getListener().onEvent(Commands.SET_TITLE_ELLIPSIZE, text, ellipsize);
        }
    }

    public void showLoadingDialog(String message, boolean cancelable) {
        if (getListener() != null) {
            getListener().onEvent(Commands.SHOW_CONNECTION_DIALOG, message, cancelable);
        }
    }

    public void showDialog(BaseDialogFragment dialog) {
        if (getListener() != null) {
            getListener().onEvent(Commands.SHOW_DIALOG, dialog);
        }
    }

    public void popFragment() {
        if (getListener() != null) {
            getListener().onEvent(Commands.POP_FRAGMENT);
        }
    }

    /**
     * Menu button and header commands are likewise not handled by BaseActivity.onEvent itself.
     */
    public void showMenuButton() {
        if (getListener() != null) {
            getListener().onEvent(Commands.SHOW_MENU_BUTTON);
        }
    }

    public void hideMenuButton() {
        if (getListener() != null) {
            getListener().onEvent(Commands.HIDE_MENU_BUTTON);
        }
    }

    /**
     * The host calls this for every dismissed dialog while this fragment is on top. resultCode is
     * 0 unless the dialog set it, or -1 after a cancel.
     */
    public void onDialogResult(BaseDialogFragment baseDialogFragment, int resultCode) {

    }

    /**
     * The host replaces the container content and pushes the fragment onto the back stack under
     * its tag.
     */
    public void navigateTo(BaseFragment fragment) {
        if (getListener() != null) {
            getListener().onEvent(Commands.PUSH_FRAGMENT, fragment);
        }
    }

    /**
     * Returning true stops the activity's normal touch dispatch for that event.
     */
    public boolean handleTouch(MotionEvent event) {
        return false;
    }

    public void showOverlay() {
        if (getListener() != null) {
            getListener().onEvent(Commands.SHOW_PROGRESS);
        }
    }

    public boolean handleBackPress() {
        return false;
    }

    /**
     * The host applies this whenever the fragment becomes the top of the back stack, and again
     * when the orientation lock is released.
     */
    public int getPreferredOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    public boolean isFullscreen() {
        return false;
    }
    public void hideHeader() {
        if (getListener() != null) {
            getListener().onEvent(Commands.HIDE_HEADER);
        }
    }

    public void showHeader() {
        if (getListener() != null) {
            getListener().onEvent(Commands.SHOW_HEADER);
        }
    }

    public void hideOverlay() {
        if (getListener() != null) {
            getListener().onEvent(Commands.HIDE_PROGRESS);
        }
    }

    public void onContentStop() {

    }

    public boolean hidesHeader(Configuration newConfig) {
        return false;
    }

    public void onContentResume() {

    }

    public boolean isOverlayAllowed() {
        return false;
    }

    /**
     * Returning true consumes the key; otherwise the host handles back by popping a screen.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean consumeMenuClick() {
        return false;
    }

    public boolean hidesMenuButton() {
        return false;
    }

    /**
     * Locks the screen to its current rotation until unlockScreenOrientation is called.
     */
    public void lockScreenOrientation() {
        if (getListener() != null) {
            getListener().onEvent(Commands.LOCK_SCREEN_ORIENTATION);
        }
    }

    /**
     * Dismisses any previous guide first, so only one is held.
     */
    public void showGuide(List<GuideTarget> targets, GuideOverlay.GuideType guideType) {
        hideGuide();
        guide = new GuideOverlay(getActivity());
        guide.setTargetList(targets);
        guide.setGuideType(guideType);
        guide.show();
    }

    /**
     * The host restores the preferred orientation of the top fragment, or SCREEN_ORIENTATION_USER
     * if none.
     */
    public void unlockScreenOrientation() {
        if (getListener() != null) {
            getListener().onEvent(Commands.UNLOCK_SCREEN_ORIENTATION);
        }
    }

    /**
     * Rebuilds the guide only if one of the same type is still showing; otherwise the call is
     * ignored.
     */
    public void refreshGuide(List<GuideTarget> targets, GuideOverlay.GuideType guideType) {
        if (guide != null && guide.isShowing() && guide.getGuideType() == guideType) {
            showGuide(targets, guideType);
        }
    }

    public void hideGuide() {
        if (guide == null) {
            return;
        }
        guide.dismiss();
        guide = null;
    }

    /**
     * The guide is dismissed on every pause, so it must be shown again after resuming.
     */
    @Override
    public void onPause() {
        hideGuide();
        super.onPause();
    }

    /**
     * Does nothing when the array is null or empty or every permission is already held. On M and
     * later the fragment's own requestPermissions is used, so the answer returns to this fragment;
     * earlier versions route the request through the activity.
     */
    public void checkPermissions(String[] permissions, int requestCode) {
        if (permissions != null && permissions.length > 0) {
            if (!AppUtils.hasPermissions(getActivity(), permissions)) {
                //request permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, requestCode);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
                }
            }
        }
    }

    /**
     * Closes only the dialog opened through showLoadingDialog.
     */
    public void dismissLoading() {
        if (getListener() != null) {
            getListener().onEvent(Commands.DISMISS_CONNECTION_DIALOG);
        }
    }

    /**
     * The host ignores tags that match no fragment.
     */
    public void dismissDialogByTag(String dialogTag) {
        if (getListener() != null) {
            getListener().onEvent(Commands.DISMISS_DIALOG, dialogTag);
        }
    }

}
