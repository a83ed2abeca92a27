/*
 * Hosts a single-container stack of BaseFragment screens and their dialogs, acting as the
 * FragmentHost that fragments and dialogs drive through string commands sent to onEvent and query.
 * Each pushed fragment replaces the container content and is added to the back stack under its own
 * tag, which getTopFragment later uses to find the current screen. That top fragment gets first
 * chance at touches and key presses, and its preferred orientation is applied whenever the back
 * stack changes. Shown dialogs register in a list so they can be dismissed together, and one
 * key/value map is shared by all attached fragments and dialogs. Subclasses call setContainerId
 * and setOverlayId before fragments can be pushed or the progress overlay shown.
 */
package com.zalsara.MultiPresenter.AppCommon.base;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Application.AX_Mirroring.MirroringManager;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Camera.CameraUtils;
import com.zalsara.MultiPresenter.Application.tabs.fragments.MessageDialogFragment;
import com.zalsara.MultiPresenter.Commands;
import com.zalsara.MultiPresenter.Common.FragmentHost;
import com.zalsara.MultiPresenter.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements FragmentHost {

    /**
     * Holds only the dialog opened by the latest showLoadingDialog; null means none is showing,
     * which isLoadingDialogShowing relies on.
     */
    private MessageDialogFragment loadingDialog;
    /**
     * Zero means no container has been set, and replaceContent then ignores every push.
     */
    private int containerId = 0;
    private int overlayId = 0;

    /**
     * Holds the orientation recorded by updateOrientationFromRotation while the screen is locked,
     * or -1 when unlocked; onStart reapplies it so the lock survives a stop and restart.
     */
    private int pendingOrientation = -1;
    /**
     * Holds the dialogs currently shown. Each dialog's show listener adds it and its onDismiss
     * removes it, so dismissAllDialogs can reach them.
     */
    private List<BaseDialogFragment> dialogs = new ArrayList<>();
    /**
     * Values that fragments and dialogs store and read through the PUT, REMOVE and
     * GET_ACTIVITY_ARGUMENTS commands; a missing key and a stored null both read back as null.
     */
    private HashMap<String, Object> extras = new HashMap<>();

    private void requestRuntimePermissions(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Does nothing for a null or empty array or when every permission is already held; otherwise
     * the answer comes back through the activity's permission callback with the same requestCode.
     */
    public void checkAndRequestPermissions(String[] permission, int requestCode) {

        if (permission != null && permission.length > 0) {
            if (!AppUtils.hasPermissions(this, permission)) {
                //request permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestRuntimePermissions(permission, requestCode);
                } else {
                    ActivityCompat.requestPermissions(this, permission, requestCode);
                }
            }
        }
    }

    /**
     * Walks from the end so that removing the current entry does not shift the entries still to be
     * visited. With dismissNoDismissable false only cancelable dialogs close, so a non-cancelable
     * loading dialog stays up.
     */
    public void dismissAllDialogs(boolean dismissNoDismissable) {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            BaseDialogFragment df = dialogs.get(i);
            if (df.isCancelable() || dismissNoDismissable) {
                dismissDialog(df);
            }
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            dismissDialog(loadingDialog);
            loadingDialog = null;
        }
    }

    /**
     * While the dialog is attached, its onDismiss calls removeDialog to drop it from the list.
     * When it has no activity, that onDismiss skips removeDialog, so the dialog is removed here
     * instead.
     */
    public void dismissDialog(BaseDialogFragment dialog) {
        dialog.dismiss();
        if (dialog.getActivity() == null) {
            dialogs.remove(dialog);
        }
    }

    /**
     * The cast assumes that any fragment under this tag is a BaseDialogFragment; an unknown tag is
     * ignored.
     */
    public void dismissDialogByTag(String tag) {
        BaseDialogFragment dialog = (BaseDialogFragment) getFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dismissDialog(dialog);
        }
    }

    /**
     * The top fragment may consume the touch by returning true, and then normal view dispatch
     * never runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return (getTopFragment() != null && getTopFragment().handleTouch(ev)) || super.dispatchTouchEvent(ev);
    }

    /**
     * Dispatches a command from a fragment or dialog by id. Arguments are read by position and
     * cast, so a sender that passes the wrong count or types fails here with an exception. Ids
     * with no branch below have no effect unless a subclass overrides this method.
     */
    @Override
    public void onEvent(String id, Object... p) {
        if (id.equals(Commands.SET_TITLE)) {
            setTitle((String) p[0]);
        } else if (id.equals(Commands.SHOW_PROGRESS)){
            showOverlay();
        } else if (id.equals(Commands.HIDE_PROGRESS)) {
            hideOverlay();
        } else if (id.equals(Commands.PUSH_FRAGMENT)) {
            replaceContent((BaseFragment) p[0]);
        } else if (id.equals(Commands.POP_FRAGMENT)) {
            popFragment();
        } else if (id.equals(Commands.SHOW_DIALOG)) {
            showDialog((BaseDialogFragment) p[0]);
        } else if (id.equals(Commands.DISMISS_DIALOG)) {
            dismissDialogByTag((String) p[0]);
        } else if (id.equals(Commands.SHOW_CONNECTION_DIALOG)){
            showLoadingDialog((String) p[0], (Boolean) p[1]);
        } else if (id.equals(Commands.DISMISS_CONNECTION_DIALOG)) {
            dismissLoadingDialog();
        } else if (id.equals(Commands.PUT_ACTIVITY_ARGUMENTS)) {
            putExtra((String) p[0], p[1]);
        } else if (id.equals(Commands.REMOVE_ACTIVITY_ARGUMENTS)) {
            removeExtra((String) p[0]);
        } else if (id.equals(Commands.LOCK_SCREEN_ORIENTATION)) {
            updateOrientationFromRotation();
        } else if (id.equals(Commands.UNLOCK_SCREEN_ORIENTATION)) {
            restoreOrientation();
        }
    }

    /**
     * Only GET_ACTIVITY_ARGUMENTS is answered; any other id returns null.
     */
    @Override
    public Object query(String id, Object... p) {
        if (id.equals(Commands.GET_ACTIVITY_ARGUMENTS)) {
            return getExtra((String) p[0]);
        }
        return null;
    }


    public Object getExtra(String key) {
        return extras.get(key);
    }

    public void addDialog(BaseDialogFragment dialog) {
        Logger.logFormat("onShowDialog:%s", dialog.getDialogTag());
        dialogs.add(dialog);
    }

    /**
     * Runs on every back stack change; a null top fragment leaves the current orientation request
     * unchanged.
     */
    public void applyFragmentOrientation(BaseFragment fragment) {
        if (fragment != null) {
            setRequestedOrientation(fragment.getPreferredOrientation());
        }
    }

    /**
     * Scans back stack entries from newest to oldest and looks each one up by its entry name,
     * which replaceContent sets equal to the fragment tag. It returns the first fragment whose
     * class is BaseFragment or extends it. Entries whose fragment is gone or of another type are
     * skipped, and an empty stack gives null.
     */
    public BaseFragment getTopFragment() {
        for (int i = getFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
            String tag = getFragmentManager().getBackStackEntryAt(i).getName();
            Fragment frag = getFragmentManager().findFragmentByTag(tag);
            if (frag != null) {
                for (Class cls = frag.getClass(); cls != null; cls = cls.getSuperclass()) {
                    if (cls.equals(BaseFragment.class)) {
                        return (BaseFragment) frag;
                    }
                }
            }
        }
        return null;
    }

    public void hideOverlay() {
        if (findViewById(overlayId) != null) {
            findViewById(overlayId).setVisibility(View.GONE);
        }
    }

    public void enterFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public boolean checkCapturePermissions() {

        // Either camera is enough; with neither, the result is false whatever the permission
        // state.
        boolean hasCamera = CameraUtils.hasFrontCamera(this) || CameraUtils.hasBackCamera(this);

        // the camera permission is only checked when a rationale should be shown
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED && hasCamera;
        }

        return hasCamera;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 matches the one requestScreenCapture uses. Only an accepted capture
        // starts mirroring, and a grant that arrives while mirroring is already running is
        // ignored.
        if (101 == requestCode) {
            if (RESULT_OK == resultCode) {
                if (!isMirroring()) {
                    MirroringManager.getInstance().start(this, data, resultCode);
                }
            }
        }
    }

    public boolean isMirroring() {
        return MirroringManager.getInstance().isMirroring();
    }

    public boolean isLoadingDialogShowing() {
        return loadingDialog != null;
    }

    /**
     * When the top fragment does not handle it, the back key is always consumed here. It pops one
     * screen when at least two are stacked and otherwise does nothing, so the first screen is
     * never removed by back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (getTopFragment() != null && getTopFragment().handleKeyDown(keyCode, event)) {
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                if (getFragmentManager().getBackStackEntryCount() >= 2) {
                    popFragment();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void keepScreenOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Locks to the current rotation first, then records the matching orientation in
     * pendingOrientation. For example, a display at ROTATION_90 yields
     * SCREEN_ORIENTATION_LANDSCAPE. Any other rotation value leaves pendingOrientation unchanged.
     */
    public void updateOrientationFromRotation() {


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        Display display = getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                pendingOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case Surface.ROTATION_90:
                pendingOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            case Surface.ROTATION_180:
                pendingOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case Surface.ROTATION_270:
                pendingOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


        // After a restart the saved lock is requested explicitly, then recomputed from the
        // display's rotation at that moment.
        if (pendingOrientation != -1) {
            setRequestedOrientation(pendingOrientation);
            updateOrientationFromRotation();
        }
    }

    public void showDialog(BaseDialogFragment dialog) {
        dialog.show(getFragmentManager(), dialog.getDialogTag());
    }

    /**
     * While visible, the overlay consumes every touch, so the views beneath it get no input. If no
     * view has overlayId, for example before setOverlayId, nothing happens.
     */
    public void showOverlay() {
        if (findViewById(overlayId) != null) {
            findViewById(overlayId).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //block touch events
                    return true;
                }
            });
            findViewById(overlayId).setVisibility(View.VISIBLE);
        }
    }

    public void exitFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The user's answer arrives in onActivityResult under the same request code.
     */
    public void requestScreenCapture() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, 101);
    }

    public void stopMirroring() {
        MirroringManager.getInstance().stop();
    }

    public void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Falls back to SCREEN_ORIENTATION_USER when no BaseFragment is on the stack, and resets the
     * pending value so onStart stops re-locking.
     */
    public void restoreOrientation() {
        setRequestedOrientation(getTopFragment() != null ? getTopFragment().getPreferredOrientation() : ActivityInfo.SCREEN_ORIENTATION_USER);
        pendingOrientation = -1;
    }

    public void removeDialog(BaseDialogFragment dialog) {
        Logger.logFormat("onDismissDialog:%s", dialog.getDialogTag());
        dialogs.remove(dialog);
    }

    /**
     * Sends each dialog's result to whichever fragment is on top at dismissal, which need not be
     * the one that opened the dialog.
     */
    public void notifyDialogResult(BaseDialogFragment baseDialogFragment, int resultCode) {
        if (getTopFragment() != null) {
            getTopFragment().onDialogResult(baseDialogFragment, resultCode);
        }
    }

    /**
     * Flag 0 pops only the entries above the named one and leaves it on top; nothing happens if no
     * fragment currently has that tag.
     */
    public void popFragmentByTag(String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag(tag) != null) {
            fragmentManager.popBackStack(tag,0);
        }
    }

    /**
     * Always keeps at least one entry, so the first pushed screen is never popped this way.
     */
    public void popFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        }
    }

    /**
     * Queues one pop for each entry counted at the start, which empties the stack once the pops
     * run.
     */
    public void popAllFragments() {
        FragmentManager fm = getFragmentManager();
        int entryCount = fm.getBackStackEntryCount();
        for (int i = 0; i < entryCount; i ++) {
            fm.popBackStack();
        }
    }

    public void stopTopFragment() {

        if (getTopFragment() != null) {
            getTopFragment().onContentStop();
        }
    }

    public void resumeTopFragment() {
        if (getTopFragment() != null) {
            getTopFragment().onContentResume();
        }
    }

    /**
     * The fragment's tag also serves as its back stack entry name, which getTopFragment and
     * popFragmentByTag rely on. With no container set, the call does nothing.
     */
    public void replaceContent(BaseFragment baseFragment) {

        if (containerId == 0) return;

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(containerId, baseFragment, baseFragment.getFragmentTag());
        transaction.addToBackStack(baseFragment.getFragmentTag());
        transaction.commit();
    }
    public void putExtra(String key, Object o) {
        extras.put(key, o);
    }
    public void removeExtra(String key){
        extras.remove(key);
    }

    protected void setContainerId(int id) {
        this.containerId = id;
    }

    protected void setOverlayId(int id) {
        this.overlayId = id;
    }

    /**
     * Closes any earlier loading dialog first, so only one is tracked.
     */
    public void showLoadingDialog(String message, boolean cancelable) {

        dismissLoadingDialog();
        loadingDialog = MessageDialogFragment.newInstance(message, cancelable);
        showDialog(loadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After each push or pop, the new top fragment's getPreferredOrientation takes effect.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                applyFragmentOrientation(getTopFragment());
            }
        });
    }
}
