/*
 * Shows a live camera2 preview inside a media container and lets the user freeze it into a bitmap
 * that the base fragment can zoom, draw over and capture. onResume starts a background handler
 * thread and tries to open the camera, but opening only goes ahead when projectors are connected
 * and the TextureView surface is available, so the surface listener and onControlUiUpdated retry
 * it later. The device callback runs on the background thread and posts to the main thread to
 * build a preview session, and that session starts a repeating request unless the image is frozen.
 * A one-permit semaphore orders opening against closing. The frozen flag and capturedBitmap decide
 * sizing, drawing, view visibility and which tools are enabled.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MP_MediaContainerView;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MediaBaseFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.ToolType;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraPhotoFragment extends MediaBaseFragment {
    /**
     * Returned by getFragmentTag, so every instance reports the same tag.
     */
    public static String TAG = CameraPhotoFragment.class.getName();

    private CameraManager cameraManager;
    /**
     * First SurfaceTexture output size of the opened camera, in sensor orientation. It stays null
     * until openCamera runs, and getViewWidth and getViewHeight return 0 in that case.
     */
    private Size previewSize;
    private TextureView previewView;
    private TextView placeholderText;
    private ImageView capturedImageView;
    private Button switchCameraButton;
    private Button mirrorButton;
    private Button captureButton;
    private Button flashButton;
    private Button captureButtonLandscape;
    private View mediaOverlay;
    private View controlsBar;

    /**
     * A CameraUtils facing value, or -1 when onCreate finds neither the stored facing nor the
     * opposite one.
     */
    private int cameraFacing;
    /**
     * Mirroring is only applied while cameraFacing is front-facing, in both updateTransform and
     * grabPreviewBitmap. The flag is persisted through AppPreferences.
     */
    private boolean mirrored = false;

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Created once per session in createPreviewSession. startRepeatingPreview writes the focus and
     * flash settings into it again on every call.
     */
    private CaptureRequest.Builder requestBuilder;

    /**
     * Sent as torch mode on the repeating preview request, so the light stays on while the preview
     * runs rather than firing once.
     */
    private boolean flashOn = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Camera callbacks arriving on the background thread use it to touch views.
     */
    private Handler mainHandler = new Handler();
    /**
     * The handler and thread exist only between onResume and onPause. Device state callbacks and
     * repeating requests are delivered on this thread.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    /**
     * One permit. openCamera holds it until a device callback answers, and closeCamera takes it,
     * so a close waits for any open still in flight.
     */
    private Semaphore cameraLock = new Semaphore(1);

    private boolean frozen;
    /**
     * The frozen frame. While it is non-null, it decides media size and fill scale instead of the
     * preview. It is recycled on unfreeze.
     */
    private Bitmap capturedBitmap;
    /**
     * The last live frame handed out by getOverlayBitmap. It is recycled when replaced and in
     * onDetach.
     */
    private Bitmap cachedBitmap;

    public static CameraPhotoFragment newInstance() {
        return new CameraPhotoFragment();
    }

    @Override
    public boolean isEditingAllowed() {
        return true;
    }

    @Override
    public boolean canZoom(int index) {
        // Zoom, pen, pointer and capture share one rule: they are allowed only when there is an
        // image, either an open camera or a frozen frame.
        return isCameraOpen() || frozen;
    }

    @Override
    protected void onContainerChanged(MP_MediaContainerView container, int index) {
        updateTransform();
    }

    @Override
    protected boolean isPenEnabled() {
        return isCameraOpen() || frozen;
    }

    @Override
    protected boolean isPointerEnabled() {
        return isCameraOpen() || frozen;
    }

    @Override
    protected boolean canCapture() {
        return isCameraOpen() || frozen;
    }

    @Override
    protected int getMediaWidth(int index) {
        // A frozen frame takes priority over the live preview. Width comes from getViewHeight to
        // match the swapped pair that getFillScale passes to computeScale.
        if (capturedBitmap != null)
            return (int) (capturedBitmap.getWidth() * getFillScale());
        if (isCameraOpen())
            return (int) (getViewHeight() * getFillScale());
        // With neither a frame nor a camera, the media takes the plain content size, matching
        // getFillScale returning 1.
        return contentView.getWidth();
    }

    @Override
    protected int getMediaHeight(int index) {
        if (capturedBitmap != null)
            return (int) (capturedBitmap.getHeight() * getFillScale());
        if (isCameraOpen())
            return (int) (getViewWidth() * getFillScale());
        return contentView.getHeight();
    }

    @Override
    protected void drawPaintLayer(Canvas canvas, int width, int height) {
        // Maps the visible window, given in screen pixels, back into the overlay bitmap's own
        // pixels by dividing out container scale and zoom.
        Bitmap overlayBitmap = getOverlayBitmap();
        if (overlayBitmap != null) {
            float scale = 1;
            // A frozen frame is stored at bitmap size while its media size is that size times the
            // fill scale, so the fill scale is divided out too. A live frame is grabbed at media
            // size already, so its scale stays 1. Example: translateX 100, fill scale 1.5,
            // container scale 1, zoom 2 gives left 33, and a width of 600 adds 200, so right is
            // 233.
            if (frozen)
                scale = getFillScale();
            int left = (int)((getTranslateX() / scale / getContainerScale(currentIndex) / getZoomScale()));
            int top = (int)((getTranslateY() / scale / getContainerScale(currentIndex) / getZoomScale()));
            int right = left + (int)(width / scale / getContainerScale(currentIndex) / getZoomScale());
            int bottom = top + (int)(height / scale / getContainerScale(currentIndex) / getZoomScale());

            Rect src = new Rect(left, top, right, bottom);
            Rect dst = new Rect(0, 0, width, height);

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            canvas.drawBitmap(overlayBitmap, src, dst, p);
        }
    }

    @Override
    protected Bitmap getOverlayBitmap() {
        // The frozen frame stays owned by the fragment. A live call grabs a new frame and recycles
        // the one returned before, so a caller must not keep the result past its next call.
        if (capturedBitmap != null) return capturedBitmap;
        if (cachedBitmap != null) cachedBitmap.recycle();
        cachedBitmap = grabPreviewBitmap();
        return cachedBitmap;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void exitEditMode(boolean inCaptureMode) {
        super.exitEditMode(inCaptureMode);
        // Unfreezing only happens while projectors are connected. In capture mode the preview is
        // left stopped.
        if (frozen && ProjectorManager.getInstance().hasConnectedProjectors()) {
            unfreezeCapture();
            if (!inCaptureMode)
                startRepeatingPreview();
        }
    }

    @Override
    public void enterEditMode() {
        super.enterEditMode();
        // The frame is taken from the TextureView before the repeating request stops, so editing
        // happens on a still image.
        if (!frozen) {
            freezeCapture();
            stopRepeating();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        cameraFacing = AppPreferences.getInstance().getCameraPosition(getActivity());
        // Falls back to the opposite facing when the stored one has no camera, and to -1 when
        // neither exists.
        if (!CameraUtils.hasCamera(getActivity(), cameraFacing)) {
            cameraFacing = CameraUtils.isFrontFacing(cameraFacing) ? CameraUtils.getBackFacing() : CameraUtils.getFrontFacing();
            if (!CameraUtils.hasCamera(getActivity(), cameraFacing))
                cameraFacing = -1;
        }
        mirrored = AppPreferences.getInstance().isCameraFlipped(getActivity());
        // The fragment works with container index 0 throughout, as the calls to
        // getContainerWidth(0) and getMediaWidth(0) show.
        currentIndex = 0;
    }

    @Override
    public void onDetach() {
        if (cachedBitmap != null) cachedBitmap.recycle();
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTransform();
        refreshToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.mp_media_camera));

        // The thread must run before openCamera, which hands backgroundHandler to the camera
        // manager.
        startBackgroundThread();
        openCameraIfReady();
    }

    @Override
    public void onPause() {
        // The camera is closed while the background thread still runs. A pending open releases its
        // permit from a callback on that thread, and closeCamera waits for that permit.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    private void openCameraIfReady() {
        // Without projectors no camera is opened; only the views refresh, which shows the
        // placeholder text. When the surface is not yet available nothing happens, and
        // onSurfaceTextureAvailable calls back in.
        if (!ProjectorManager.getInstance().hasConnectedProjectors()) {
            if (previewView != null && previewView.isAvailable())
                updateViews();
        }
        else if (previewView != null && previewView.isAvailable()) {
            String cameraId = CameraUtils.findCameraId(getActivity(), cameraFacing);
            // Missing permission, a null id, a lock timeout or an access error all land here. The
            // dialog pops this fragment when confirmed.
            if (!openCamera(cameraId)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CalcDialog);
                builder.setMessage(getString(R.string.mp_can_not_use_camera));
                builder.setPositiveButton(getString(R.string.mp_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popFragment();
                    }
                });
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                DialogTracker.getInstance().show(alertDialog);
            }
        }
    }

    /**
     * A true result only means the open request was queued. The device itself arrives later in
     * cameraStateCallback.onOpened.
     */
    public boolean openCamera(String cameraId) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (cameraId == null) return false;

        try {
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Takes the first size in the list as it comes, with no choice by size or aspect
            // ratio.
            previewSize = map.getOutputSizes(SurfaceTexture.class)[0];
            // The permit taken here stays held until onOpened, onDisconnected or onError releases
            // it, or until openCamera itself throws, in which case no callback comes.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) return false;

            try {
                cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                // The permit is returned here because a failed openCamera call brings no state
                // callback.
                cameraLock.release();
                throw e;
            }
        }
        catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void closeCamera() {
        try {
            // Blocks until a pending open has reached one of its callbacks. Then the session is
            // closed before the device that owns it.
            if (cameraLock != null) cameraLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }
        catch (InterruptedException e) {
            // The permit is returned in the finally block either way, so the next open can still
            // acquire it.
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        }
        finally {
            if (cameraLock != null) cameraLock.release();
        }
    }

    private void createPreviewSession() {
        try {
            // The buffer size set here fixes the resolution that reaches the TextureView, and so
            // the size that getBitmap reads from.
            SurfaceTexture texture = previewView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);

            // With a null handler, session callbacks come on the calling thread's looper. That is
            // the main thread here, because this method runs from a posted runnable.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface), sessionStateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // No session is made, as when configuring fails, so the user gets the same error.
            sessionStateCallback.onConfigureFailed(null);
        }
    }

    private void startRepeatingPreview() {
        // Does nothing until onConfigured has stored a session.
        if (captureSession == null) return;

        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        // The request is rebuilt from flashOn on every call, which is how toggleFlash takes effect
        // through restartPreview.
        requestBuilder.set(CaptureRequest.FLASH_MODE, flashOn ? CameraCharacteristics.FLASH_MODE_TORCH : CameraCharacteristics.FLASH_MODE_OFF);

        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {

            e.printStackTrace();
        }
    }

    private void stopRepeating() {
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void restartCamera() {
        // Reopening reads cameraFacing again, so switchCamera relies on this to bring up the other
        // camera.
        closeCamera();
        openCameraIfReady();
    }

    private void restartPreview() {
        stopRepeating();
        startRepeatingPreview();
    }

    /**
     * Runs on backgroundHandler. Each of onOpened, onDisconnected and onError returns the permit
     * taken in openCamera, then posts view work to the main thread.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraLock.release();

            cameraDevice = camera;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // closeCamera may have run in between, e.g. on pause.
                    if (cameraDevice != null) createPreviewSession();
                    // The container layouts depend on getMediaWidth and getMediaHeight, which
                    // change once a device is open.
                    updateContainerLayouts();
                    updateViews();
                }
            });
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            cameraLock.release();
            // The device is closed and the field cleared, so isCameraOpen turns false and the
            // views fall back to the placeholder.
            camera.close();
            cameraDevice = null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateContainerLayouts();
                    updateViews();
                }
            });
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraLock.release();
            camera.close();
            cameraDevice = null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateContainerLayouts();
                    updateViews();

                    // Unlike onDisconnected, an error also shows a dialog that pops the fragment
                    // when confirmed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CalcDialog);
                    builder.setMessage(getString(R.string.mp_camera_error));
                    builder.setPositiveButton(getString(R.string.mp_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            popFragment();
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog alertDialog = builder.create();
                    DialogTracker.getInstance().show(alertDialog);
                }
            });
        }

        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
        }
    };

    /**
     * Delivered on the main thread, because createPreviewSession passes a null handler from there.
     */
    CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            // A frame frozen before the session was ready stays still; the preview starts later on
            // unfreeze.
            if (!frozen)
                startRepeatingPreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // The session may be null here when createPreviewSession calls this directly. This
            // dialog only dismisses and leaves the fragment open.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CalcDialog);
                    builder.setMessage(getString(R.string.mp_camera_error));
                    builder.setPositiveButton(getString(R.string.mp_ok), null);
                    builder.setCancelable(true);
                    AlertDialog alertDialog = builder.create();
                    DialogTracker.getInstance().show(alertDialog);
                }
            });
        }
    };

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }


    private void stopBackgroundThread() {
        if (backgroundHandler != null) {
            // quitSafely lets messages that are already due run first. The fields are cleared only
            // after a successful join, so an interrupt leaves them set.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        setMediaIndicator(R.drawable.camera_icon);
        showMediaView(R.layout.toolbar_camera);

        // The overlay holds the landscape capture button and sits on the right edge of mediaPanel.
        // The portrait capture button lives in the toolbar view; both toggle freezing.
        mediaOverlay = View.inflate(getActivity(), R.layout.camera_overlay, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mediaPanel.addView(mediaOverlay, params);

        switchCameraButton = getMediaToolView().findViewById(R.id.switch_camera_button);
        mirrorButton = getMediaToolView().findViewById(R.id.horizontal_mirror_button);
        captureButton = getMediaToolView().findViewById(R.id.media_capture_button);
        flashButton = getMediaToolView().findViewById(R.id.flash_button);
        controlsBar = getMediaToolView().findViewById(R.id.bottom_controls_bar);
        captureButtonLandscape = mediaPanel.findViewById(R.id.capture_button_landscape);

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        mirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMirror();
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFreeze();
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
        captureButtonLandscape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFreeze();
            }
        });
        refreshToolbar();
    }

    @Override
    protected void refreshToolbar() {
        super.refreshToolbar();

        // Enabled state follows whether a device is open. Without one, every control is disabled.
        if (cameraDevice != null) {
            switchCameraButton.setEnabled(hasDualCameras());
            mirrorButton.setEnabled(CameraUtils.isFrontFacing(cameraFacing));
            captureButton.setEnabled(true);
            flashButton.setEnabled(hasFlash());
            captureButtonLandscape.setEnabled(true);
        }
        else {
            switchCameraButton.setEnabled(false);
            mirrorButton.setEnabled(false);
            captureButton.setEnabled(false);
            flashButton.setEnabled(false);
            captureButtonLandscape.setEnabled(false);
        }

        // A frozen frame keeps both capture buttons enabled even with the camera closed, so the
        // user can always unfreeze. The icon shows which action the button takes next.
        if (frozen) {
            captureButton.setBackgroundResource(R.drawable.record_icon);
            captureButtonLandscape.setBackgroundResource(R.drawable.record_icon);
            captureButton.setEnabled(true);
            captureButtonLandscape.setEnabled(true);
        }
        else {
            captureButton.setBackgroundResource(R.drawable.camera2_icon);
            captureButtonLandscape.setBackgroundResource(R.drawable.camera2_icon);
        }

        // Only one capture button is visible at a time: the toolbar one in portrait, the overlay
        // one in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            captureButton.setVisibility(View.VISIBLE);
            captureButtonLandscape.setVisibility(View.INVISIBLE);
            controlsBar.setVisibility(View.VISIBLE);
        }
        else {
            captureButton.setVisibility(View.INVISIBLE);
            captureButtonLandscape.setVisibility(View.VISIBLE);
            controlsBar.setVisibility(View.INVISIBLE);
        }

        // The overlay shows only while the Media tool is selected.
        if (toolbar.getSelectedTool() == ToolType.Media) {
            mediaOverlay.setVisibility(View.VISIBLE);
        } else {
            mediaOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    protected void restoreMediaState(MP_MediaContainerView view, int index) {
        super.restoreMediaState(view, index);
        // Each restore inflates a new camera view, so the preview, placeholder and image
        // references are replaced and reset to the live-preview state.
        view.setContentView(View.inflate(getActivity(), R.layout.view_camera, null));

        previewView = view.getContentView().findViewById(R.id.camera_display);
        placeholderText = view.getContentView().findViewById(R.id.image_warning_text);
        capturedImageView = view.getContentView().findViewById(R.id.captured_image_view);
        previewView.setVisibility(View.VISIBLE);
        placeholderText.setVisibility(View.GONE);
        capturedImageView.setVisibility(View.GONE);

        // Opening the camera waits for this listener, because the preview needs an available
        // surface.
        previewView.setSurfaceTextureListener(surfaceListener);
    }

    @Override
    protected void onProjectorsDisconnected() {
        // Closing leaves cameraDevice null, so updateViews shows the placeholder.
        closeCamera();
        updateViews();
    }

    @Override
    protected void onControlUiUpdated() {
        // Retries the open path when the camera is closed, for example after projectors reconnect.
        if (!isCameraOpen())
            openCameraIfReady();
    }

    private void toggleFreeze() {
        if (!frozen) {
            // The grab happens before the preview stops, as in enterEditMode.
            freezeCapture();
            stopRepeating();
        }
        else {
            unfreezeCapture();
            startRepeatingPreview();
        }
    }

    private void updateViews() {
        // Three states: frozen shows the captured frame over the preview, closed shows the
        // placeholder, and open shows the live preview alone. Zoom on the container follows the
        // same split.
        if (frozen) {
            placeholderText.setVisibility(View.GONE);
            capturedImageView.setImageBitmap(capturedBitmap);
            capturedImageView.setVisibility(View.VISIBLE);
            if (getCurrentContainer() != null)
                getCurrentContainer().setCanZoom(true);
        }
        else if (!isCameraOpen()) {
            placeholderText.setVisibility(View.VISIBLE);
            capturedImageView.setImageBitmap(null);
            capturedImageView.setVisibility(View.GONE);
            if (getCurrentContainer() != null)
                getCurrentContainer().setCanZoom(false);
        }
        else {
            placeholderText.setVisibility(View.GONE);
            capturedImageView.setImageBitmap(null);
            capturedImageView.setVisibility(View.GONE);
            if (getCurrentContainer() != null)
                getCurrentContainer().setCanZoom(true);
        }

        refreshToolbar();
    }

    private boolean isCameraOpen() {
        return (cameraDevice != null);
    }

    private int getViewWidth() {
        // In portrait the sensor size is returned as is; in landscape width and height swap.
        // Example: a 1920x1080 preview gives a view width of 1920 and a view height of 1080 in
        // portrait. Because getMediaWidth reads the view height, the media is 1080x1920 in
        // portrait and 1920x1080 in landscape.
        if (previewSize == null) return 0;

        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                previewSize.getWidth() : previewSize.getHeight();
    }

    private int getViewHeight() {
        if (previewSize == null) return 0;

        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                previewSize.getHeight() : previewSize.getWidth();
    }

    private void freezeCapture() {
        // capturedBitmap is still null during the grab, so the bitmap is sized from the live
        // preview media size.
        capturedBitmap = grabPreviewBitmap();
        frozen = true;
        updateViews();
    }

    private void unfreezeCapture() {
        if (capturedBitmap != null) {
            capturedBitmap.recycle();
            capturedBitmap = null;
        }
        frozen = false;
        updateViews();
        // Layouts are refreshed because the media size now comes from the preview again instead of
        // the frozen frame.
        updateContainerLayouts();
    }

    private float computeScale(int width, int height) {
        float scaleX = contentView.getWidth() / (float) width;
        float scaleY = contentView.getHeight() / (float) height;
        // Taking the larger ratio makes the frame cover the content, so one side may overflow.
        // Example: content 1000x800 and frame 1080x1920 give ratios 0.926 and 0.417; 0.926 wins
        // and the height becomes about 1778.
        return Math.max(scaleX, scaleY);
    }

    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCameraIfReady();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            updateTransform();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // True lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Each new preview frame triggers a redraw, so layers drawn from getOverlayBitmap
            // follow the live image.
            requestRedraw();

        }
    };

    // Rotates, scales and mirrors the preview so it fills the container in the current display orientation.
    private void updateTransform() {
        // Despite their names, scaleX and scaleY are the zoomed container sizes in pixels.
        int viewWidth = (int) getContainerWidth(0);
        int viewHeight = (int) getContainerHeight(0);
        float scaleX = viewWidth * getZoomScale();
        float scaleY = viewHeight * getZoomScale();

        float rotation = getDisplayRotation();

        RelativeLayout.LayoutParams layoutParams;
        float scaleX2;
        float scaleY2;
        float translateX;
        float translateY;
        // At 0 or 180 degrees the view keeps the container's shape. Shifting by half the growth
        // keeps the zoomed view's top-left at the origin under the default centre pivot. Example:
        // width 500 at zoom 2 gives 1000, so the shift is 250.
        if ((rotation % 180) == 0) {
            layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
            scaleX2 = getZoomScale();
            scaleY2 = getZoomScale();
            translateX = ((scaleX - viewWidth) / 2);
            translateY = ((scaleY - viewHeight) / 2);
            if (CameraUtils.isFrontFacing(cameraFacing) && mirrored)
                scaleX2 = -scaleX2;
        }
        else
        {
            // At 90 or 270 degrees the layout is swapped, because the rotation turns it back onto
            // the container. Example: zoomed sizes 1000 and 1600 give a right margin of -600.
            layoutParams = new RelativeLayout.LayoutParams(viewHeight, viewWidth);
            if (scaleY > scaleX)
                layoutParams.rightMargin = (int) (scaleX - scaleY);
            else
                layoutParams.bottomMargin = (int) (scaleY - scaleX);
            scaleX2 = getZoomScale();
            scaleY2 = getZoomScale();
            translateX = ((scaleX - viewHeight) / 2);
            translateY = ((scaleY - viewWidth) / 2);
            // After a quarter turn the view's Y axis runs horizontally on screen, so mirroring
            // flips Y instead of X.
            if (CameraUtils.isFrontFacing(cameraFacing) && mirrored)
                scaleY2 = -scaleY2;
        }

        previewView.setLayoutParams(layoutParams);
        previewView.setRotation(rotation);
        previewView.setScaleX(scaleX2);
        previewView.setScaleY(scaleY2);
        previewView.setTranslationX(translateX);
        previewView.setTranslationY(translateY);
    }

    private float getFillScale() {
        int width, height;
        // A frozen frame uses its own size. A live preview uses the swapped view pair, matching
        // getMediaWidth and getMediaHeight.
        if (capturedBitmap != null) {
            width = capturedBitmap.getWidth();
            height = capturedBitmap.getHeight();
        }
        else if (isCameraOpen()) {
            width = getViewHeight();
            height = getViewWidth();
        }
        else
            return 1;

        return computeScale(width, height);
    }

    private Bitmap grabPreviewBitmap() {
        int rotation = getDisplayRotation();

        int width, height;
        // The TextureView is itself rotated, so at 90 or 270 degrees its unrotated size is media
        // height by width. The bitmap is then rotated and mirrored like the view, which yields the
        // frame as shown on screen.
        if ((rotation % 180) == 0) {
            width = getMediaWidth(0);
            height = getMediaHeight(0);
        }
        else {
            width = getMediaHeight(0);
            height = getMediaWidth(0);
        }

        Bitmap bitmap = previewView.getBitmap(width, height);
        Matrix transform = new Matrix();
        transform.postRotate(rotation);
        if (CameraUtils.isFrontFacing(cameraFacing) && mirrored)
            transform.postScale(-1, 1);
        // getBitmap returns null when the surface is not available, and then null is returned
        // unchanged.
        if (bitmap != null)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
        return bitmap;
    }

    // Angle that compensates the display rotation for the preview.
    private int getDisplayRotation() {
        int rotation;
        // Each quarter-turn is mapped to its opposite angle, so 90 becomes 270 and 270 becomes 90,
        // while 0 and 180 stay.
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                rotation = 270;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 90;
                break;
            default:
                rotation = 0;
        }
        return rotation;
    }

    private boolean hasFlash() {
        // Checks the camera of the current facing, so the flash button follows switchCamera.
        String cameraId = CameraUtils.findCameraId(getActivity(), cameraFacing);
        return CameraUtils.hasFlashUnit(getActivity(), cameraId);
    }

    private boolean hasDualCameras() {
        return (CameraUtils.hasBackCamera(getActivity()) && CameraUtils.hasFrontCamera(getActivity()));
    }

    private void switchCamera() {
        // The transform is refreshed after the restart because mirroring depends on the new
        // facing. The choice is persisted for the next onCreate.
        cameraFacing = CameraUtils.isFrontFacing(cameraFacing) ? CameraUtils.getBackFacing() : CameraUtils.getFrontFacing();
        restartCamera();
        updateTransform();
        AppPreferences.getInstance().setCameraPosition(getActivity(), cameraFacing);
    }

    private void toggleFlash() {
        flashOn = !flashOn;
        // A stop followed by a start rebuilds the request with the new torch mode.
        restartPreview();
    }

    private void toggleMirror() {
        // The flag changes and persists on either camera but only shows while the front camera is
        // in use.
        mirrored = !mirrored;
        updateTransform();
        AppPreferences.getInstance().setCameraFlipped(getActivity(), mirrored);
    }
}
