/*
 * Captures the device screen through a MediaProjection into an ImageReader and hands each frame's
 * pixel buffer to IEU_Capture, then asks IEU_ITS to send it. onCreate prepares the screen-off
 * receiver, the main-thread handler, the projection manager and a worker thread. onStartCommand
 * checks the permission result in the intent, goes foreground, reports the start to
 * MirroringManager, takes the projection and builds the virtual display. A configuration change
 * swaps in a reader sized to the new screen. onDestroy sets the stopped flag shared with the frame
 * listener, tears the pieces down and reports the stop.
 */
package com.zalsara.MultiPresenter.Application.AX_Mirroring;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.zenrolor.ieulite.IEU_Capture;
import com.zenrolor.ieulite.IEU_ITS;
import com.zalsara.MultiPresenter.manager.MirroringNotification;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

import java.nio.ByteBuffer;

public class AX_MirroringService extends Service {

    /**
     * Looper handler of workerThread, given to createVirtualDisplay for display callbacks; set to
     * null once the thread has been joined.
     */
    private Handler workerHandler;
    private HandlerThread workerThread;
    /**
     * Created in onCreate, so it is bound to the looper of the thread running onCreate; frame
     * callbacks are delivered there.
     */
    private Handler mainHandler;

    private MediaProjectionManager projectionManager = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay;

    /**
     * Read by imageListener so that frames still arriving while onDestroy tears things down are
     * dropped.
     */
    private boolean stopped = false;

    // для захвата изображения с экрана
    private ImageReader imageReader;
    /**
     * Screen size in pixels from the last setupVirtualDisplay; every frame is reported with these
     * dimensions.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    private BroadcastReceiver screenOffReceiver;

    private void notifyMirroringStarted() {
        MirroringManager.getInstance().notifyStarted();
    }

    private void notifyMirroringStopped() {
        MirroringManager.getInstance().notifyStopped();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // resize shared display: the projection makes one virtual display only, so it is kept and
        // given the new reader in setupVirtualDisplay
        if (virtualDisplay != null)
            virtualDisplay.setSurface(null);
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        setupVirtualDisplay();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // остановить сервис при выключении экрана
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(strAction)) {
                    // stopSelf leads to onDestroy, which stops the projection and reports the stop
                    // to MirroringManager.
                    stopSelf();
                }
            }
        };
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mainHandler = new Handler();
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        stopped = false;
        startBackgroundThread();
    }

    @Override
    public void onDestroy() {
        // Set before any teardown so that a frame callback still queued on the main handler does
        // nothing.
        stopped = true;
        // Waits for the worker thread to finish its queued display callbacks before the projection
        // and display go away.
        stopBackgroundThread();

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        // грохнуть ресурс
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (virtualDisplay != null)
            virtualDisplay.release();
        // снять приёмник выключения экрана
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        // Runs on every destroy, clearing MirroringManager's flag and notifying its listener even
        // if no projection was ever started.
        notifyMirroringStopped();
        super.onDestroy();
    }

    /**
     * Servce 초기화
     *
     * @param intent  Handler Intent
     * @param flags   flag
     * @param startId ID
     * @return flag
     **/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a missing extra or a refused permission all end the start without
        // capture; the extra defaults to 0 while Activity.RESULT_OK is -1, so a missing extra is
        // treated as a refusal.
        if (null == intent)
            return START_NOT_STICKY;

        int resultCode = intent.getIntExtra("AX_MIRRORING_RESULT_CODE", 0);
        if (Activity.RESULT_OK != resultCode)
            return START_NOT_STICKY;


        MirroringNotification.getInstance().createNotification();
        Notification noti = MirroringNotification.getInstance().getNotification();
        if (null == noti)
            return START_NOT_STICKY;

        // Uses notification id 1; this must happen before the projection is requested.
        startForeground(1, noti);
        notifyMirroringStarted();
        // The intent built by MirroringManager.start also carries the permission result data that
        // getMediaProjection reads.
        mediaProjection = projectionManager.getMediaProjection(resultCode, intent);

        setupVirtualDisplay();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the reader at full screen size and, only if a projection exists, a virtual display
     * that draws into it (an existing one is resized and draws into the new reader). Frame
     * callbacks run on the main handler and display callbacks on the worker thread.
     */
    private void setupVirtualDisplay() {
        try {
            if (getResources() != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                if (metrics != null) {
                    imageWidth = metrics.widthPixels;
                    imageHeight = metrics.heightPixels;
                    int screenDensity = metrics.densityDpi;
                    // With RGBA_8888 each pixel takes 4 bytes, so on a 1080-pixel-wide screen a
                    // row needs at least 4320 bytes. A maxImages of 1 means no further frame is
                    // delivered until the held image is closed.
                    imageReader = ImageReader.newInstance(imageWidth, imageHeight, PixelFormat.RGBA_8888, 1);
                    imageReader.setOnImageAvailableListener(imageListener, mainHandler);
                    if (virtualDisplay != null) {
                        virtualDisplay.resize(imageWidth, imageHeight, screenDensity);
                        virtualDisplay.setSurface(imageReader.getSurface());
                    } else if (mediaProjection != null) {
                        // AUTO_MIRROR makes the display show the contents of the default screen.
                        // The null callback argument with workerHandler means the callback handler
                        // is set but unused.
                        virtualDisplay = mediaProjection.createVirtualDisplay("VD_MIRRORING_SERVICE", imageWidth, imageHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                imageReader.getSurface(), null, workerHandler);
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives each frame on mainHandler, forwards the first plane and the stored size to
     * IEU_Capture, then calls sendImage.
     */
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            if (stopped == false) {
                // image 객체 얻기
                Image image = reader.acquireLatestImage();
                // No new frame since the last one taken gives null.
                if (image == null) return;
                try {
                    Image.Plane[] planes = image.getPlanes();
                    // RGBA_8888 images have a single plane holding every pixel.
                    ByteBuffer imgBuffer = planes[0].getBuffer();
                    int imgWidth = imageWidth;
                    int imgHeight = imageHeight;
                    // The row stride can exceed width times 4 because of padding, so it is passed
                    // along for stepping between rows.
                    int imgStride = planes[0].getRowStride();

                    // 이미지 정보를 전달
                    IEU_Capture.sharedCapture().setDirectBuffer(imgBuffer, imgWidth, imgHeight, imgStride, null);
                    // 전달된 이미지 정보를 송신
                    IEU_ITS.sharedITS().sendImage();
                } finally {
                    // Closing returns the buffer to the reader; because maxImages is 1, skipping
                    // this would stall every later frame.
                    image.close();
                }
            }
        }
    };

    /**
     * Called from onCreate, so workerHandler exists before any setupVirtualDisplay call needs it.
     */
    private void startBackgroundThread() {
        workerThread = new HandlerThread("THREAD_BG_MIRRORING");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * background thread 종료
     */
    private void stopBackgroundThread() {
        // quitSafely lets messages already due run first, and join then waits for the thread to
        // end. If join is interrupted, the fields are not cleared.
        workerThread.quitSafely();
        try {
            workerThread.join();
            workerThread = null;
            workerHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // stopForeground(true) also removes the notification. It is only called when
        // MirroringManager holds a notification builder.
        if (MirroringManager.getInstance().notificationBuilder != null)
            stopForeground(true);
        stopSelf();
        // Drops every projector connection held by ProjectorManager when the app's task is swiped
        // away.
        ProjectorManager.getInstance().disconnectAll();
        super.onTaskRemoved(rootIntent);
    }
}
