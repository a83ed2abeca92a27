/*
 * Sets up process-wide state. onCreate starts the SDK and manager singletons and registers
 * activity tracking, broadcast actions, a notification channel and a call-state listener. The
 * tracker pauses or resumes the top fragment of a BaseActivity when the app moves to the
 * background or foreground. The broadcast receiver maps action strings to ProjectorManager,
 * MirroringNotification or ImageCaptureManager calls and then refreshes the mirroring
 * notification, which stays only while mirroring with a connected projector.
 */
package com.zalsara.MultiPresenter.Application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrolor.ieulite.IEULiteSDK;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.AppCommon.base.BaseActivity;
import com.zalsara.MultiPresenter.Application.capture.ImageCaptureManager;
import com.zalsara.MultiPresenter.Common.ActivityTracker;
import com.zalsara.MultiPresenter.manager.MediaSelectionStore;
import com.zalsara.MultiPresenter.manager.MirroringNotification;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.manager.SearchManager;
import com.zalsara.MultiPresenter.manager.VersionChecker;

public class MP_Application extends Application {

    private TelephonyManager telephonyManager;

    /**
     * Receives app-level background, foreground and dead events; each override calls super first
     * and then refreshes the notification or cancels it.
     */
    ActivityTracker activityCallbacks = new ActivityTracker() {
        @Override
        public void onAppBackground() {
            super.onAppBackground();
            refreshMirroringState();

            // Only a BaseActivity has top-fragment stop and resume; other activities are left
            // alone.
            if (getCurrentActivity() != null && getCurrentActivity() instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) getCurrentActivity();
                baseActivity.stopTopFragment();
            }
        }

        @Override
        public void onAppForeground() {
            super.onAppForeground();
            refreshMirroringState();

            // App directories are created again on every return to the foreground, not only at
            // launch.
            AppUtils.createAppDirectories(getApplicationContext());

            if (getCurrentActivity() != null && getCurrentActivity() instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) getCurrentActivity();
                baseActivity.resumeTopFragment();
            }
        }

        @Override
        public void onAppDead() {
            super.onAppDead();
            MirroringNotification.getInstance().cancelNotification();
        }
    };

    /**
     * The same receiver is registered twice: with the system, not exported on API 33 and later
     * where the flag is required, and with LocalBroadcastManager so in-app broadcasts of these
     * actions reach it too. ACTION_SCREEN_OFF can only come from the system.
     */
    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_OPEN_APP");
        filter.addAction("ACTION_TOGGLE_SCREEN_MODE");
        filter.addAction("ACTION_FULL_SCREEN");
        filter.addAction("ACTION_TOGGLE_LOCK_SCREEN");
        filter.addAction("ACTION_TOGGLE_MIRRORING");
        filter.addAction("MP_IEUManagerDidDeviceChangedCaps");
        filter.addAction("MP_IEUManagerNeedUpdateControlUI");
        filter.addAction("START_MIRRORING");
        filter.addAction("STOP_MIRRORING");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
        LocalBroadcastManager.getInstance(MP_Application.this).registerReceiver(actionReceiver, filter);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(activityCallbacks);
        IEULiteSDK.sharedSDK().startup(this);

        ProjectorManager.getInstance().init(this);
        SearchManager.getInstance().init(this);

        MirroringNotification.getInstance().initialize(this);
        ImageCaptureManager.getInstance().init(this);
        MediaSelectionStore.getInstance().reload(this);
        VersionChecker.getInstance().setContext(this);

        registerActions();

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Starts call-state callbacks to phoneListener for the rest of the process.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Branches that return early skip the final notification refresh. The capability, control-UI
     * and START_MIRRORING branches do nothing but fall through to it, and unknown actions return
     * without refreshing.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_OPEN_APP")) {
                Intent openIntent = new Intent(context, MP_MainActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context such as
                // this receiver.
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(openIntent);
                return;
            } else if (intent.getAction().equals("ACTION_TOGGLE_SCREEN_MODE")) {
                ProjectorManager.getInstance().toggleMinimize();
            } else if (intent.getAction().equals("ACTION_FULL_SCREEN")) {
                ProjectorManager.getInstance().toggleMutePicture();
            } else if (intent.getAction().equals("ACTION_TOGGLE_LOCK_SCREEN")) {
                ProjectorManager.getInstance().toggleInterruptPresentation();
            } else if (intent.getAction().equals("ACTION_TOGGLE_MIRRORING")) {
                // Despite the name, this action only stops mirroring and never starts it.
                if (!MirroringNotification.getInstance().isMirroring()) {
                    return;
                }
                MirroringNotification.getInstance().stopMirroring();
                return;
            } else if (intent.getAction().equals("MP_IEUManagerDidDeviceChangedCaps") ||
                    intent.getAction().equals("MP_IEUManagerNeedUpdateControlUI")) {
                // only the notification needs refreshing
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off disconnects every projector first, then stops mirroring if it is
                // active.
                ProjectorManager.getInstance().disconnectAll();
                if (!MirroringNotification.getInstance().isMirroring()) {
                    return;
                }
                MirroringNotification.getInstance().stopMirroring();
                return;
            } else if (intent.getAction().equals("START_MIRRORING")) {
                // only the notification needs refreshing
            } else if (intent.getAction().equals("STOP_MIRRORING")) {
                // After mirroring stops, the standby image is applied and refreshed before the
                // notification is updated.
                ImageCaptureManager.getInstance().applyStandbyBitmap();
                ImageCaptureManager.getInstance().refreshStandby();
            } else {
                return;
            }

            refreshMirroringState();
        }
    };

    private void createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = getString(R.string.app_name);
        // Calling this on every launch keeps the existing channel with this id, updating only its
        // name.
        NotificationChannel mChannel = new NotificationChannel("MirroringNotificationChannel", name, NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    // handler for phone call
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Acts only on ringing. With several projectors the picture mute is toggled, and with
            // one all projectors are disconnected. Other call states are ignored, so nothing is
            // restored when the call ends.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (ProjectorManager.getInstance().isMultiConnection()) {
                    ProjectorManager.getInstance().toggleMutePicture();
                } else {
                    ProjectorManager.getInstance().disconnectAll();
                }
            }
        }
    };

    /**
     * Shows or updates the notification only while mirroring with at least one connected
     * projector; otherwise it is cancelled.
     */
    private void refreshMirroringState() {
        if (MirroringNotification.getInstance().isMirroring() &&
                ProjectorManager.getInstance().hasConnectedProjectors()) {
            MirroringNotification.getInstance().updateNotification();
        } else {
            MirroringNotification.getInstance().cancelNotification();
        }
    }
}
