/*
 * A lazily created singleton that starts and stops AX_MirroringService for an activity and tracks
 * whether mirroring is running. The mirroring flag is changed only by notifyStarted and
 * notifyStopped, which the service calls. start and stop only send intents, so the flag lags until
 * the service reacts. A single listener, replaced by each setListener call, hears both changes.
 */
package com.zalsara.MultiPresenter.Application.AX_Mirroring;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class MirroringManager {

    /**
     * Static and package-visible; true from the service's start report until its destroy report.
     */
    static boolean mirroring = false;

    private static MirroringManager instance = null;

    private MirroringListener listener = null;

    private Activity activity = null;
    private Intent intent = null;

    /**
     * Package-visible so the service can check it in onTaskRemoved.
     */
    NotificationCompat.Builder notificationBuilder = null;

    private MirroringManager() {
    }

    public static MirroringManager getInstance() {

        // Created on the first call and reused afterwards.
        if (instance == null)
            instance = new MirroringManager();
        return instance;
    }

    public boolean isMirroring() {
        return mirroring;
    }

    /**
     * Mirroring start
     */
    void notifyStarted() {
        mirroring = true;
        if (listener != null) {
            listener.didMirroringStarted();
        }
    }

    /**
     * Mirroring stop
     */
    void notifyStopped() {
        mirroring = false;
        if (listener != null) {
            listener.didMirroringStopped();
        }
    }

    /**
     * Mirroring 상태 리스너 설정.
     */
    public void setListener(MirroringListener listener) {
        this.listener = listener;
    }

    /**
     * Mirroring Service 시작
     *
     * @param activity   Mirroring 시행하는 activity
     * @return Mirroring return flag.
     */
    public boolean start(Activity activity, Intent intent, int resultCode) {
        // Refuses a second start while the service reports that it is running.
        if (true == mirroring)
            return false;
        this.activity = activity;
        this.intent = intent;
        if (intent != null) {
            this.intent.setAction("activity");
            // Retargets the caller's permission-result intent at the service, keeping its data
            // extras, and adds the result code that onStartCommand checks.
            this.intent.setClass(this.activity.getApplication(), AX_MirroringService.class);
            this.intent.putExtra("AX_MIRRORING_RESULT_CODE", resultCode);
            // From Android O on, a background start must be a foreground-service start, and the
            // service must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.activity.startForegroundService(this.intent);
            } else {
                this.activity.startService(this.intent);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Mirroring service stop.
     */
    public void stop() {
        // Uses the stored intent to name the service. The intent is cleared afterwards, so a
        // second call does nothing until start runs again.
        if (intent != null && activity != null) {
            this.activity.stopService(this.intent);
            this.intent = null;
        }
    }
}
