/*
 * Builds, refreshes and removes an ongoing notification whose custom view has five buttons, each
 * firing a broadcast with its own action. Three of those button icons follow projector states read
 * from ProjectorManager. initialize must run first, because it stores the Context, gets the
 * LocalBroadcastManager and registers this object as MirroringManager's listener, which then turns
 * mirroring start and stop callbacks into local broadcasts. updateNotification builds the
 * notification when none exists, sets the three icons and posts it under id 1. cancelNotification
 * removes id 1 and forgets the notification and the remembered states, so the next update starts
 * from scratch.
 */
package com.zalsara.MultiPresenter.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.Application.AX_Mirroring.MirroringListener;
import com.zalsara.MultiPresenter.Application.AX_Mirroring.MirroringManager;

public class MirroringNotification implements MirroringListener
{
    /**
     * Created on the first getInstance call and stays null until then.
     */
    private static MirroringNotification instance = null;
    /**
     * Set only by initialize; building, posting and cancelling all use it, so initialize has to
     * come before them.
     */
    private Context context;

    /**
     * Obtained in initialize and used only by sendBroadcast, so broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The notification currently held. It is null before createNotification or updateNotification
     * runs and again after cancelNotification; updateNotification rebuilds it whenever it finds
     * null.
     */
    private Notification notification;

    /**
     * Last ON or OFF screen-mode state seen by updateNotification. A later DISABLE reads it to
     * choose which disabled icon to show, and cancelNotification resets it to NONE.
     */
    private ProjectorManager.UiState screenModeState = ProjectorManager.UiState.MP_UI_STATE_NONE;
    /**
     * Same role as screenModeState, for the picture-mute button.
     */
    private ProjectorManager.UiState fullScreenState = ProjectorManager.UiState.MP_UI_STATE_NONE;
    /**
     * Same role as screenModeState, for the lock button; unlike the other two it is kept whether
     * or not isMultiConnection is true.
     */
    private ProjectorManager.UiState lockScreenState = ProjectorManager.UiState.MP_UI_STATE_NONE;

    /**
     * Private, so the only instance is the one getInstance hands out.
     */
    private MirroringNotification()
    {
    }

    /**
     * Makes a new Intent carrying only the given action and copies in the extras of the optional
     * second intent, but not its action. A null second intent sends the bare action.
     */
    private void sendBroadcast(String action, Intent intent)
    {
        Intent broadcast = new Intent(action);
        if(intent != null) {
            broadcast.putExtras(intent);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Creates the instance lazily on the first call; later calls return that same object.
     */
    public static MirroringNotification getInstance()
    {
        if (instance == null)
        {
            instance = new MirroringNotification();
        }

        return instance;
    }

    /**
     * Builds the notification on the "MirroringNotificationChannel" channel and stores it,
     * replacing any earlier one, but does not post it; updateNotification does the posting under
     * id 1.
     */
    public void createNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MirroringNotificationChannel");
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.mipmap.side_mirroring);
        builder.setColor(context.getResources().getColor(R.color.notification_color));

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Android reads this array as alternating wait and vibrate times in milliseconds, starting
        // with a wait: 100 ms wait, 0 ms vibrate, repeated three times.
        builder.setVibrate(new long[]{100, 0, 100, 0, 100, 0});
        builder.setCategory("transport");

        Notification notification = builder.build();

        // One RemoteViews object serves as both the heads-up and the big view, so any later icon
        // change made through either field shows in both.
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.layout_notification);

        Intent intent = new Intent("ACTION_OPEN_APP");
        // All five PendingIntents use request code 1000 with FLAG_UPDATE_CURRENT. They remain
        // separate because Android tells PendingIntents apart by the Intent's action, and each of
        // the five actions differs.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_app, pendingIntent);

        intent = new Intent("ACTION_TOGGLE_SCREEN_MODE");
        pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_onoff, pendingIntent);

        intent = new Intent("ACTION_FULL_SCREEN");
        pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_pmute, pendingIntent);

        intent = new Intent("ACTION_TOGGLE_LOCK_SCREEN");
        pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_lock, pendingIntent);

        intent = new Intent("ACTION_TOGGLE_MIRRORING");
        pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_stop, pendingIntent);

        // The custom view is set only as the heads-up and big content, never as contentView;
        // updateNotification changes icons through headsUpContentView.
        notification.headsUpContentView = notificationView;
        notification.bigContentView = notificationView;

        // FLAG_NO_CLEAR keeps the notification from being swept away by a clear-all; here only
        // cancelNotification removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        this.notification = notification;
    }

    public Notification getNotification()
    {
        return notification;
    }


    /**
     * Cancels id 1, the id updateNotification posts under. It also resets all three remembered
     * states to NONE, so a DISABLE state after this shows the default disabled icon until an ON is
     * seen again.
     */
    public void cancelNotification()
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        notification = null;

        screenModeState = ProjectorManager.UiState.MP_UI_STATE_NONE;
        fullScreenState = ProjectorManager.UiState.MP_UI_STATE_NONE;
        lockScreenState = ProjectorManager.UiState.MP_UI_STATE_NONE;
    }

    public boolean isMirroring()
    {
        return MirroringManager.getInstance().isMirroring();
    }

    /**
     * Called through MirroringManager's listener, which initialize registers; the broadcast
     * carries no extras.
     */
    @Override
    public void didMirroringStarted()
    {
        sendBroadcast("START_MIRRORING", null);
    }

    /**
     * Sent the same way as START_MIRRORING, with no extras.
     */
    @Override
    public void didMirroringStopped()
    {
        sendBroadcast("STOP_MIRRORING", null);
    }

    /**
     * Calling it again replaces the Context and the broadcast manager and registers this object as
     * listener again.
     */
    public void initialize(Context context)
    {
        this.context = context;

        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        MirroringManager.getInstance().setListener(this);
    }

    /**
     * Builds the notification if needed, sets the three state icons from ProjectorManager's
     * current values and then posts it.
     */
    public void updateNotification()
    {
        // Same build as createNotification, so an update after cancelNotification or before any
        // create still has a view to work on.
        if (notification == null)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MirroringNotificationChannel");
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setSmallIcon(R.mipmap.side_mirroring);
            builder.setColor(context.getResources().getColor(R.color.notification_color));

            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setVibrate(new long[]{100, 0, 100, 0, 100, 0});
            builder.setCategory("transport");

            Notification notification = builder.build();

            RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.layout_notification);

            Intent intent = new Intent("ACTION_OPEN_APP");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_app, pendingIntent);

            intent = new Intent("ACTION_TOGGLE_SCREEN_MODE");
            pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_onoff, pendingIntent);

            intent = new Intent("ACTION_FULL_SCREEN");
            pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_pmute, pendingIntent);

            intent = new Intent("ACTION_TOGGLE_LOCK_SCREEN");
            pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_lock, pendingIntent);

            intent = new Intent("ACTION_TOGGLE_MIRRORING");
            pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_stop, pendingIntent);

            notification.headsUpContentView = notificationView;
            notification.bigContentView = notificationView;

            notification.flags |= Notification.FLAG_NO_CLEAR;

            this.notification = notification;
        }

        // Read once and used for both the screen-mode and picture-mute buttons.
        boolean multiConnection = ProjectorManager.getInstance().isMultiConnection();

        ProjectorManager.UiState projectorUiState = ProjectorManager.getInstance().getPresenterUiState();
        // Screen mode and picture mute icons show only while isMultiConnection is true; otherwise
        // their image is cleared.
        if (projectorUiState == ProjectorManager.UiState.MP_UI_STATE_ON && multiConnection)
        {
            // ON and OFF are stored so a later DISABLE keeps the matching shape: ON then DISABLE
            // shows the minimize disabled icon, OFF then DISABLE the maximize one.
            notification.headsUpContentView.setImageViewResource(R.id.btn_onoff, R.mipmap.btn_noti_minimize_off);
            screenModeState = projectorUiState;
        }
        else if (projectorUiState == ProjectorManager.UiState.MP_UI_STATE_OFF && multiConnection)
        {
            notification.headsUpContentView.setImageViewResource(R.id.btn_onoff, R.mipmap.btn_noti_maximize_off);
            screenModeState = projectorUiState;
        }
        else if (projectorUiState == ProjectorManager.UiState.MP_UI_STATE_DISABLE && multiConnection)
        {
            // DISABLE leaves screenModeState unchanged, so repeated disabled updates keep showing
            // the same icon.
            if (screenModeState == ProjectorManager.UiState.MP_UI_STATE_ON)
            {
                notification.headsUpContentView.setImageViewResource(R.id.btn_onoff, R.mipmap.btn_noti_minimize_dis);
            }
            else
            {
                notification.headsUpContentView.setImageViewResource(R.id.btn_onoff, R.mipmap.btn_noti_maximize_dis);
            }
        }
        else
        {
            // Reached for NONE, and for every state when isMultiConnection is false; a null bitmap
            // removes the image.
            notification.headsUpContentView.setImageViewBitmap(R.id.btn_onoff, null);
        }

        // Same pattern as screen mode: ON gives the resume icon, OFF the freeze icon, and DISABLE
        // picks from the remembered fullScreenState.
        ProjectorManager.UiState pictureUiState = ProjectorManager.getInstance().getPictureMuteState();
        if (pictureUiState == ProjectorManager.UiState.MP_UI_STATE_ON && multiConnection)
        {
            notification.headsUpContentView.setImageViewResource(R.id.btn_pmute, R.mipmap.btn_noti_resume_off);
            fullScreenState = pictureUiState;
        }
        else if (pictureUiState == ProjectorManager.UiState.MP_UI_STATE_OFF && multiConnection)
        {
            notification.headsUpContentView.setImageViewResource(R.id.btn_pmute, R.mipmap.btn_noti_freeze_off);
            fullScreenState = pictureUiState;
        }
        else if (pictureUiState == ProjectorManager.UiState.MP_UI_STATE_DISABLE && multiConnection)
        {
            if (fullScreenState == ProjectorManager.UiState.MP_UI_STATE_ON)
            {
                notification.headsUpContentView.setImageViewResource(R.id.btn_pmute, R.mipmap.btn_noti_resume_dis);
            }
            else
            {
                notification.headsUpContentView.setImageViewResource(R.id.btn_pmute, R.mipmap.btn_noti_freeze_dis);
            }
        }
        else
        {
            // Picture-mute image is cleared for NONE or when isMultiConnection is false.
            notification.headsUpContentView.setImageViewBitmap(R.id.btn_pmute, null);
        }

        ProjectorManager.UiState interruptUiState = ProjectorManager.getInstance().getInterruptState();
        // Unlike the two buttons above, the lock icon does not depend on isMultiConnection.
        if (interruptUiState == ProjectorManager.UiState.MP_UI_STATE_ON)
        {
            // ON shows the lock icon and OFF the unlock icon; both are stored for a later DISABLE.
            notification.headsUpContentView.setImageViewResource(R.id.btn_lock, R.mipmap.btn_noti_lock_off);
            lockScreenState = interruptUiState;
        }
        else if (interruptUiState == ProjectorManager.UiState.MP_UI_STATE_OFF)
        {
            notification.headsUpContentView.setImageViewResource(R.id.btn_lock, R.mipmap.btn_noti_unlock_off);
            lockScreenState = interruptUiState;
        }
        else if (interruptUiState == ProjectorManager.UiState.MP_UI_STATE_DISABLE)
        {
            // As for the buttons above, only a remembered ON picks the first disabled icon; OFF or
            // NONE after a cancel picks the default one.
            if (lockScreenState == ProjectorManager.UiState.MP_UI_STATE_ON)
            {
                notification.headsUpContentView.setImageViewResource(R.id.btn_lock, R.mipmap.btn_noti_lock_dis);
            }
            else
            {
                notification.headsUpContentView.setImageViewResource(R.id.btn_lock, R.mipmap.btn_noti_unlock_dis);
            }
        }
        else
        {
            // Cleared for NONE whatever isMultiConnection is.
            notification.headsUpContentView.setImageViewBitmap(R.id.btn_lock, null);
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under the same id replaces the notification already shown, so repeated updates
        // only refresh it.
        notificationManager.notify(1, notification);
    }

    /**
     * Hands the stop request to MirroringManager; this class sends STOP_MIRRORING only when
     * didMirroringStopped is called.
     */
    public void stopMirroring()
    {
        MirroringManager.getInstance().stop();
    }
}
