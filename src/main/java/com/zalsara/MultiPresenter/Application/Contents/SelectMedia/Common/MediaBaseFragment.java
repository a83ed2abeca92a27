/*
 * Shows media pages in a ViewPager under a toolbar of tools (media, pen, pointer, options), lets
 * the user draw over the current page, and sends a rendered image of that page to connected
 * projectors. updatePreviewLayout fits a preview into the content view, using the projector's
 * aspect ratio when isFixedResolution holds. It then pushes scale and size into every live
 * container and into the pointer overlay. Container scroll, layout and paint events call
 * requestRedraw, and a background RenderThread checking about every 33 ms calls captureBitmap when
 * canRenderFrame allows, posting the result to the capture manager on the main thread. Paint data
 * and transforms are kept per media index in maps, so they survive page destruction and view
 * recreation. onResume registers the broadcast receiver and starts the render thread, and onPause
 * stops both, so redraw requests have effect only while the fragment is resumed.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrolor.ieulite.IEU_Resolution;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Application.capture.ImageCaptureManager;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.MirroringNotification;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * With the default hooks, getMediaWidth and getMediaHeight return 0, so getFitScale is 0 and
 * captureBitmap returns null unless a subclass overrides the media sizes or makes
 * isFixedResolution true.
 */
public class MediaBaseFragment extends BaseFragment {
    protected MP_MediaToolbar toolbar;
    protected ViewGroup mediaPanel;
    protected View toolbarPanel;
    protected ViewPager pager;
    protected ViewGroup containerLayout;
    private MP_PointerView pointerView;
    private View overlayView;
    protected View contentView;
    private MediaPagerAdapter pagerAdapter;
    /**
     * Holds one panel view per tool type; refreshToolbar makes the view of the selected tool
     * visible and sets every other registered view to GONE.
     */
    private HashMap<ToolType, View> viewsByTool = new HashMap<>();
    /**
     * Set by handleTouch on down and move, cleared on up and cancel; the render thread reads it
     * through canRenderFrame to hold frames back during a touch.
     */
    private boolean touchActive;
    /**
     * True only while saveScreenshot runs, so the render thread does not capture a frame at the
     * same time.
     */
    private boolean saving;
    /**
     * Set by enterEditMode and cleared by exitEditMode; while it is true, back key and back press
     * open the exit confirmation instead of leaving.
     */
    protected boolean editing;
    /**
     * Pager position of the selected page, -1 until onPageSelected first runs; with -1 the adapter
     * map has no entry, so getCurrentContainer returns null and the per-page getters fall back to
     * their defaults.
     */
    protected int currentIndex = -1;
    /**
     * Keyed by the media index from getMediaIndex, not by pager position, so the stored strokes
     * follow the media item when the position mapping differs; the entries outlive destroyItem and
     * onDestroyView.
     */
    private HashMap<Integer,HashMap> paintDataMap = new HashMap<>();
    private HashMap<Integer,HashMap> transformMap = new HashMap<>();
    /**
     * Ratio between the preview and the projector resolution set by updatePreviewLayout; it is 1.0
     * when the preview is not fixed to a projector resolution.
     */
    private float scale = 1.0f;
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Content view size seen at the last relayout; onViewCreated resets both to 0 so the first
     * layout pass always runs updatePreviewLayout.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Projector resolution applied by the last updatePreviewLayout, 0 by 0 when not fixed or
     * disconnected; a difference from the new value resets container transforms and the pointer
     * offset.
     */
    private int lastResolutionWidth = 0;
    private int lastResolutionHeight = 0;
    private Button captureButton;
    private Button closeButton;
    private Button undoButton;
    private Button redoButton;
    private Button clearButton;

    private Handler handler;
    private RenderThread renderThread;
    /**
     * Tool last recorded by refreshToolbar; setupToolbar selects it again when the view is
     * recreated, and falls back to Media when it is null.
     */
    private ToolType lastTool = null;
    /**
     * Pointer overlay state captured in onDestroyView and applied once in the next onViewCreated,
     * then cleared so it is not restored twice.
     */
    private Bundle savedState = null;

    /**
     * Registered in onResume and unregistered in onPause through LocalBroadcastManager, so these
     * updates arrive only while the fragment is resumed.
     */
    private BroadcastReceiver ieuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("MP_IEUManagerDidDeviceChangedCaps")) {
                refreshControls();
            }else if(intent.getAction().equals("MP_IEUManagerNeedUpdateControlUI")) {
                refreshControls();
                onControlUiUpdated();
            }else if(intent.getAction().equals("MP_IEUManagerDidDeviceChangedView")){
                // A view change or a disconnect can change the projector resolution or connection
                // state, which decides whether the preview is letterboxed or fills the window.
                updatePreviewLayout();
            } else if(intent.getAction().equals("MP_IEUManagerDidDisConnectToAllProjectors")) {
                updatePreviewLayout();
                onProjectorsDisconnected();
            }
        }
    };

    /**
     * Frame loop running off the main thread; both flags are volatile because the main thread
     * writes them and run reads them.
     */
    public class RenderThread extends Thread {
        private volatile boolean running = true;
        private volatile boolean renderRequested = false;

        public void shutdown() {
            running = false;
        }

        public void requestRender() {
            renderRequested = true;
        }

        @Override
        public void run() {
            while(running) {
                // Deadline for this tick, 33 ms ahead; a frame that takes longer than that leaves
                // no sleep and the next tick starts at once.
                long time = System.currentTimeMillis() + 33; // 30fps
                // The request is cleared only when a frame is actually rendered, so a request made
                // while scrolling or touching stays pending and renders on a later tick once
                // canRenderFrame allows it.
                if(renderRequested && canRenderFrame()) {
                    renderRequested = false;
                    publishPreview();
                }
                try {
                    // Sleeps only the rest of the tick: a frame that took 20 ms leaves 13 ms of
                    // sleep.
                    long sleepTime = time - System.currentTimeMillis();
                    if(sleepTime > 0) Thread.sleep(sleepTime);
                }catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Runs after shutdown; posts to the main-thread handler to put the standby image back
            // on the projector once frames stop.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageCaptureManager.getInstance().applyStandbyBitmap();
                    ImageCaptureManager.getInstance().refreshStandby();
                }
            });
        }
    }

    /**
     * Default false, so the Pen tool selects the pen without entering edit mode unless a subclass
     * allows editing.
     */
    public boolean isEditingAllowed() {
        return false;
    }

    /**
     * A frame is held back while the page is scrolling, a paint resize is pending, a touch is
     * in progress or a screenshot is being saved.
     */
    protected boolean canRenderFrame() {
        // Also false when no container is registered for currentIndex.
        return (getCurrentContainer() != null &&
                !getCurrentContainer().isScrolling() &&
                !getCurrentContainer().getPaintView().isResizePending() &&
                !touchActive &&
                !saving);
    }

    // Renders the current page and hands it to the capture manager on the main thread.
    protected void publishPreview() {
        // With no projector connected no bitmap is allocated or drawn.
        if(!ProjectorManager.getInstance().hasConnectedProjectors())
            return;

        // Captured on the render thread; only the handoff to the capture manager runs on the main
        // thread through the handler.
        Bitmap bitmap = captureBitmap();
        if(bitmap != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageCaptureManager.getInstance().setCaptureBitmap(bitmap);
                    ImageCaptureManager.getInstance().refreshStandby();
                }
            });
        }
    }

    protected View getMediaToolView() {
        return getToolView(ToolType.Media);
    }

    /**
     * Does nothing while paused, because stopRenderThread drops the thread reference.
     */
    protected void requestRedraw() {
        if(renderThread != null)
            renderThread.requestRender();
    }

    /**
     * new Handler() binds to the looper of the calling thread, which is the main thread when
     * called from onResume; RenderThread posts its results through this handler.
     */
    protected void startRenderThread() {
        renderThread = new RenderThread();
        renderThread.start();

        handler = new Handler();
    }

    /**
     * shutdown only clears the flag, so the old thread can still finish its current tick, up to
     * about 33 ms, and then posts its standby refresh; the reference is dropped at once so the
     * next resume starts a fresh thread.
     */
    protected void stopRenderThread() {
        if(renderThread != null) {
            renderThread.shutdown();
            renderThread = null;
        }
    }

    protected void showMediaView(int viewId) {
        inflateTool(ToolType.Media, viewId);
    }

    /**
     * A null view is ignored. The view spans the panel width and sits at its bottom, and its
     * listener consumes every touch so touches on the tool panel do not reach the pager or paint
     * view below.
     */
    protected void addTool(ToolType toolType, View view) {
        if(view == null) return;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mediaPanel.addView(view, params);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // A second view for the same tool type replaces the map entry, so getToolView returns the
        // newest view.
        viewsByTool.put(toolType, view);
    }

    protected void inflateTool(ToolType toolType, int viewId) {
        addTool(toolType, View.inflate(getActivity(), viewId, null));
    }

    /**
     * Returns null when the page at currentIndex is not instantiated or no page has been selected
     * yet.
     */
    protected MP_MediaContainerView getCurrentContainer() {
        return pagerAdapter.getContainer(currentIndex);
    }

    /**
     * Runs on every global layout but re-runs updatePreviewLayout only when the content view's
     * width or height differs from the last seen size.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(lastWidth != contentView.getWidth() || lastHeight != contentView.getHeight()) {
                updatePreviewLayout();

                lastWidth = contentView.getWidth();
                lastHeight = contentView.getHeight();
            }
        }
    };

    /**
     * Waits until the toolbar has a measured height, since updateToolbarMargins uses that height
     * for the portrait bottom margin, then removes itself so it runs once.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener toolbarLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(toolbar.getHeight() != 0) {
                updateLayout();

                toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    /**
     * Number of pager pages; the adapter's getCount returns this.
     */
    protected int getMediaCount() {
        return 1;
    }

    protected boolean canZoom(int index) {
        return false;
    }

    /**
     * A value of -1 means "use the projector resolution, or the content size when disconnected" in
     * getContainerWidth and getContainerScale.
     */
    protected int getMediaWidth(int index){
        return 0;
    }

    protected int getMediaHeight(int index){
        return 0;
    }

    /**
     * Maps a pager position to the key used for stored paint and transform data; returning -1
     * skips saving and restoring for that page.
     */
    protected int getMediaIndex(int mediaSrcIndex) {
        return mediaSrcIndex;
    }

    protected float getMaxZoom() {
        return 4.0f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentView = view.findViewById(R.id.media_content);
        toolbarPanel = view.findViewById(R.id.media_toolbar);
        containerLayout = view.findViewById(R.id.container_layout);
        mediaPanel = view.findViewById(R.id.panel_layout);
        toolbar = view.findViewById(R.id.toolbar);
        pager = view.findViewById(R.id.media_pager);
        pointerView = view.findViewById(R.id.pointer_view);
        overlayView = view.findViewById(R.id.media_overlay);

        pagerAdapter = new MediaPagerAdapter(getActivity());
        pager.setAdapter(pagerAdapter);
        // Forwards to the overridable onPageSelected so subclasses can extend page switching.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                MediaBaseFragment.this.onPageSelected(index);
            }

        });

        // Starts fully transparent; playHintAnimation sets it back to 1 before animating.
        overlayView.setAlpha(0.0f);

        // Zero sizes force rootLayoutListener to run updatePreviewLayout on the first layout pass.
        lastWidth = 0;
        lastHeight = 0;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(rootLayoutListener);
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(toolbarLayoutListener);

        setupToolbar();
        refreshToolbar();

        if(savedState != null) {
            pointerView.restoreState(savedState);
            savedState = null;
        }
    }

    /**
     * These getters fall back to an identity transform (0 padding, 0 translation, zoom 1.0) when
     * no current container exists.
     */
    protected int getPaddingX() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getPaddingX();

        return 0;
    }

    protected int getPaddingY() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getPaddingY();

        return 0;
    }

    protected float getTranslateX() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getTransX();

        return 0.0f;
    }

    protected float getTranslateY() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getTransY();

        return 0.0f;
    }

    protected float getZoomScale() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getZoomScale();

        return 1.0f;
    }

    /**
     * Called once the toolbar height is known and on configuration changes; sets margins for the
     * orientation and shows the header.
     */
    private void updateLayout() {
        updateToolbarMargins();
        showHeader();
    }

    /**
     * Only refreshes when the pen tool view has been added.
     */
    private void resetPenView() {
        if(getToolView(ToolType.Pen) != null) {
            MP_PenToolView penToolView = (MP_PenToolView)getToolView(ToolType.Pen);
            penToolView.refreshToolState();
        }
    }

    private void refreshPointerView() {
        getToolView(ToolType.Pointer);
    }

    private float getScale() {
        return scale;
    }

    private int getPreviewWidth() {
        return previewWidth;
    }

    private int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Without a fixed resolution the capture is the content size times the fit scale: media
     * 1920x1080 in a 960x540 content view gives fit scale 2 and a 1920x1080 capture. With a fixed
     * resolution it is the projector resolution, or the content size when none is connected.
     */
    private Bitmap captureBitmap() {
        int captureWidth = (int)(getFitScale(currentIndex) * contentView.getWidth());
        int captureHeight = (int)(getFitScale(currentIndex) * contentView.getHeight());
        if(isFixedResolution()) {
            captureWidth = ProjectorManager.getInstance().hasConnectedProjectors() ?
                    ProjectorManager.getInstance().getResolution().width() :
                    contentView.getWidth();

            captureHeight = ProjectorManager.getInstance().hasConnectedProjectors() ?
                    ProjectorManager.getInstance().getResolution().height() :
                    contentView.getHeight();
        }

        Bitmap bitmap = null;
        // A zero width or height yields null, which publishPreview treats as "nothing to send".
        if (captureWidth != 0 && captureHeight != 0) {
            bitmap = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Layers are drawn in order: background colour, then the overlay bitmap from
            // drawPaintLayer, then the paint view's bitmap from drawPreviewLayer on top.
            canvas.drawColor(getBackgroundColor());
            drawPaintLayer(canvas, captureWidth, captureHeight);
            drawPreviewLayer(canvas, captureWidth, captureHeight);
        }

        return bitmap;
    }

    /**
     * A later save for the same media index replaces the earlier entry.
     */
    private void savePaintData(MP_MediaContainerView mediaContainer, int srcIndex) {
        int index = getMediaIndex(srcIndex);
        if(index == -1) return;

        HashMap paintData = mediaContainer.getPaintView().getPaintData();
        paintDataMap.put(index, paintData);
    }

    private void restorePaintData(MP_MediaContainerView mediaContainer, int srcIndex) {
        int index = getMediaIndex(srcIndex);
        if(index == -1) return;

        // When nothing was stored for this index, the map lookup yields null and that null is what
        // setPaintData receives.
        HashMap paintData = paintDataMap.get(index);
        mediaContainer.getPaintView().setPaintData(paintData);
    }

    private void saveTransform(MP_MediaContainerView mediaContainer, int srcIndex) {
        int index = getMediaIndex(srcIndex);
        if(index == -1) return;

        HashMap transform = mediaContainer.getTransform();
        transformMap.put(index, transform);
    }

    private void restoreTransform(MP_MediaContainerView mediaContainer, int srcIndex) {
        int index = getMediaIndex(srcIndex);
        if(index == -1) return;

        // As with paint data, a missing entry passes null to setTransform.
        HashMap transform = transformMap.get(index);
        mediaContainer.setTransform(transform);
    }

    /**
     * In portrait the content view's bottom margin reserves the toolbar's height; in landscape the
     * margin is 0 so the content runs under the toolbar.
     */
    private void updateToolbarMargins() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // portrait
            if(toolbar != null && contentView != null){
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams)contentView.getLayoutParams();
                contentParams.bottomMargin = toolbar.getHeight();
                contentView.setLayoutParams(contentParams);
            }

            if (toolbar != null && overlayView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                layoutParams.bottomMargin = toolbar.getHeight();
                overlayView.setLayoutParams(layoutParams);
            }
        } else {
            // landscape
            if(toolbar != null && contentView != null){
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams)contentView.getLayoutParams();
                contentParams.bottomMargin = 0;
                contentView.setLayoutParams(contentParams);
            }

            if (toolbar != null && overlayView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                overlayView.setLayoutParams(layoutParams);
            }
        }
        // The toolbar panel is made visible in both orientations after the margins are set.
        toolbarPanel.setVisibility(View.VISIBLE);
    }

    /**
     * When true, the portrait branches of showPanel and hidePanel leave the media panel's
     * visibility unchanged.
     */
    protected boolean isLandscapeLayout() {
        return false;
    }

    /**
     * Fixed example: content 1000x800 with a 1920x1080 projector gives width scale 0.521 and
     * height scale 0.741, so scale 0.521, preview 1000x562, margins 0 and 119. Otherwise the
     * container fills the content view at scale 1.
     */
    private void updatePreviewLayout() {
        int windowWidth = contentView.getWidth();
        int windowHeight = contentView.getHeight();
        int projWidth = 0;
        int projHeight = 0;
        boolean changedResolution = false;
        if(isFixedResolution() && ProjectorManager.getInstance().hasConnectedProjectors()) {
            IEU_Resolution resolution = ProjectorManager.getInstance().getResolution();
            projWidth = resolution.width();
            projHeight = resolution.height();

            float widthScale = (float)windowWidth / projWidth;
            float heightScale = (float)windowHeight / projHeight;
            scale = Math.min(widthScale, heightScale);
            previewWidth = (int)(projWidth * scale);
            previewHeight = (int)(projHeight * scale);

            int marginX = (windowWidth - previewWidth) / 2;
            int marginY = (windowHeight - previewHeight) / 2;

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
            layoutParams.setMargins(marginX, marginY, 0, 0);
            containerLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
            containerLayout.setLayoutParams(layoutParams);

            scale = 1.0f;
            previewWidth = windowWidth;
            previewHeight = windowHeight;
        }

        // projWidth and projHeight stay 0 when not fixed or not connected, so a connect, a
        // disconnect or a resolution switch all count as a change.
        if(lastResolutionWidth != projWidth || lastResolutionHeight != projHeight)
            changedResolution = true;

        lastResolutionWidth = projWidth;
        lastResolutionHeight = projHeight;

        // Transforms are reset before the new layout metrics are pushed, so containers are laid
        // out from a clean transform.
        if(changedResolution) {
            updateMediaContainers();
        }

        updateContainerLayouts();

        // The pointer overlay gets the same scale and preview size as the containers so pointer
        // positions line up with the preview.
        pointerView.setPreviewScale(scale);
        pointerView.setPreviewSizeW(previewWidth);
        pointerView.setPreviewSizeH(previewHeight);
        if(changedResolution)
            pointerView.resetOffset();
        pointerView.updateLayout();
    }

    /**
     * Covers only instantiated pages; pages created later start from their stored or default
     * transform in setupMediaContainer.
     */
    private void updateMediaContainers() {
        ArrayList<MP_MediaContainerView> mps = pagerAdapter.getContainers();
        for(MP_MediaContainerView mp: mps) {
            mp.resetTransform();
        }
    }

    /**
     * Smaller of the media-to-content ratios on each axis; it is above 1 when the media is larger
     * than the view, so the capture keeps the media's resolution.
     */
    protected float getFitScale(int index) {
        return Math.min((float)getMediaWidth(index) / contentView.getWidth(), (float)getMediaHeight(index) / contentView.getHeight());
    }

    /**
     * Width equals media width times container scale times preview scale: 1280-wide media on a
     * 1920x1080 projector with preview scale 0.521 gives 1280 x 1.5 x 0.521 = 1000.
     */
    protected float getContainerWidth(int index) {
        int mediaWidth = getMediaWidth(index);

        if(mediaWidth == -1) {
            mediaWidth = ProjectorManager.getInstance().hasConnectedProjectors() ?
                    ProjectorManager.getInstance().getResolution().width() :
                    contentView.getWidth();
        }

        return mediaWidth * getContainerScale(index) * getScale();
    }

    protected float getContainerHeight(int index) {
        int mediaHeight = getMediaHeight(index);

        if(mediaHeight == -1) {
            mediaHeight = ProjectorManager.getInstance().hasConnectedProjectors() ?
                    ProjectorManager.getInstance().getResolution().height() :
                    contentView.getHeight();
        }

        return mediaHeight * getContainerScale(index) * getScale();
    }

    /**
     * Fits the media into the projector frame, using the content size as the frame when
     * disconnected. A -1 media size takes the frame size, giving a ratio of 1 on that axis.
     * Without a fixed resolution, or with a null resolution, it returns 1.0.
     */
    protected float getContainerScale(int index) {
        IEU_Resolution resolution = ProjectorManager.getInstance().getResolution();
        if(isFixedResolution() && resolution != null) {
            int projWidth = resolution.width();
            int projHeight = resolution.height();

            if(!ProjectorManager.getInstance().hasConnectedProjectors()) {
                projWidth = contentView.getWidth();
                projHeight = contentView.getHeight();
            }

            int mediaWidth = getMediaWidth(index);
            int mediaHeight = getMediaHeight(index);

            if(mediaWidth == -1) mediaWidth = projWidth;
            if(mediaHeight == -1) mediaHeight = projHeight;

            float widthScale = (float)projWidth / mediaWidth;
            float heightScale = (float)projHeight / mediaHeight;
            return Math.min(widthScale, heightScale);
        } else {
            return 1.0f;
        }
    }

    protected boolean isFixedResolution() {
        return false;
    }

    /**
     * Fades in over 100 ms, holds, then fades out over 300 ms starting at 1000 ms.
     * AnimationSet(false) keeps each animation's own interpolator, and fill-after keeps the final
     * alpha of 0.
     */
    private void playHintAnimation() {
        AlphaAnimation animIn = new AlphaAnimation(0.0f, 1.0f);
        animIn.setDuration(100);

        AlphaAnimation animationOut = new AlphaAnimation(1.0f, 0.0f);
        animationOut.setDuration(300);
        animationOut.setStartOffset(1000);

        AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(animIn);
        animSet.addAnimation(animationOut);
        animSet.setFillEnabled(true);
        animSet.setFillAfter(true);

        // Animation alpha multiplies the view's own alpha, which onViewCreated set to 0, so the
        // view must be at 1 for the hint to show; after the animation the filled alpha of 0 keeps
        // it hidden.
        overlayView.setAlpha(1.0f);
        overlayView.startAnimation(animSet);
    }

    /**
     * Portrait toggles the tool panel (mediaPanel), landscape toggles the whole toolbar panel.
     */
    private boolean isPanelHidden(int orientation) {
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
            return (mediaPanel.getVisibility() != View.VISIBLE);

        return (toolbarPanel.getVisibility() != View.VISIBLE);
    }

    /**
     * In landscape, showing the toolbar panel also brings the header back.
     */
    private void showPanel(int orientation) {
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isLandscapeLayout())
                mediaPanel.setVisibility(View.VISIBLE);
        }else{
            toolbarPanel.setVisibility(View.VISIBLE);
            showHeader();
        }
    }

    /**
     * Hides the panel. In landscape, hiding the toolbar panel also calls showMenuButton.
     */
    private void hidePanel(int orientation) {
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isLandscapeLayout())
                mediaPanel.setVisibility(View.GONE);
        }else{
            toolbarPanel.setVisibility(View.GONE);
            showMenuButton();
        }
    }

    /**
     * Called on a tap on a media container and flips the panel for the current orientation.
     */
    private void updatePanelVisibility() {
        int orientation = getResources().getConfiguration().orientation;
        if (isPanelHidden(orientation)) {
            showPanel(orientation);
        } else {
            hidePanel(orientation);
        }
    }

    /**
     * These three hooks are read by refreshToolbar to enable or disable toolbar items.
     */
    protected boolean isPenEnabled() {
        return true;
    }

    protected boolean isPointerEnabled() {
        return true;
    }

    protected boolean isMediaEnabled() {
        return true;
    }

    /**
     * Adds the pointer, pen and option tool views in that order, restores their stored settings
     * from preferences, wires the option buttons, and finally reselects the last tool.
     */
    protected void setupToolbar() {
        toolbar.initButtons();
        toolbar.setOnItemClickListener(new MP_MediaToolbar.ToolbarEventListener() {
            @Override
            public void onToolClick(ToolType toolType) {
                // Undo and Redo act on the current page's paint view. Pen first enters edit mode
                // when editing is allowed and not already active. Every other tool is toggled by
                // selectTool.
                switch(toolType) {
                    case Undo:
                        if(getCurrentContainer() != null)
                            getCurrentContainer().getPaintView().undo();
                        break;
                    case Redo:
                        if(getCurrentContainer() != null)
                            getCurrentContainer().getPaintView().redo();
                        break;
                    case Pen:
                        if(isEditingAllowed())
                            if(!editing)
                                enterEditMode();
                        selectTool(ToolType.Pen);
                        break;
                    default:
                        selectTool(toolType);
                        break;
                }
            }

            @Override
            public void onCancel() {
                // The cancel item is the one switched on by setCancelItemMode in edit mode; it
                // asks for confirmation before editing ends.
                showExitConfirm(false);
            }
        });
        // Consumes touches on the toolbar so they are not passed to the views below it.
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Each pointer change updates the overlay image and stores the chosen index or scale in
        // preferences, so the next setupToolbar restores it.
        MP_PointerToolView pointerToolView = (MP_PointerToolView)View.inflate(getActivity(), R.layout.toolview_pointer, null);
            pointerToolView.setOnEventListener(new MP_PointerToolView.PointerSelectionListener() {
                @Override
                public void onPointerSelected(PointerItem item) {
                    pointerView.setPointer(item);
                    pointerView.updateImage();

                    AppPreferences.getInstance().setPointerIndex(getActivity(), pointerToolView.indexOfPointer(item));
                }

                @Override
                public void onPointerScaleChanged(float scale) {
                    pointerView.setPointerBaseScale(scale);
                    pointerView.updateImage();

                    AppPreferences.getInstance().setPointerScale(getActivity(), scale);
                }
            });

        addTool(ToolType.Pointer, pointerToolView);
        // The stored index and scale are applied to both the overlay and the tool view so the two
        // agree from the start.
        int pointerIndex = AppPreferences.getInstance().getPointerIndex(getActivity());
        float pointerScale = AppPreferences.getInstance().getPointerScale(getActivity());
        pointerView.setPointer(pointerToolView.pointerAt(pointerIndex));
        pointerView.setPointerBaseScale(pointerScale);
        pointerToolView.setPointerIndex(pointerIndex);
        pointerToolView.setPointerScale(pointerScale);

        MP_PenToolView penView = (MP_PenToolView)View.inflate(getActivity(), R.layout.toolview_pen, null);
            penView.setOnEventListener(new MP_PenToolView.PenToolListener() {
            @Override
            public void onPenSizeChanged(PenToolConstants.PenSize penSize) {
                if(getCurrentContainer() != null) {
                    // Applies only to the current page; other pages get the size through
                    // applyPenSettings when they are created or a page is selected.
                    getCurrentContainer().getPaintView().setPenSize(PenToolConstants.getPenWidth(getActivity(), penSize));
                }

                AppPreferences.getInstance().setPenSize(getActivity(), penSize);
            }

            @Override
            public void onBackClicked() {
                // Going back from the pen tool clears the current page's undo history.
                if(getCurrentContainer() != null)
                    getCurrentContainer().getPaintView().clearHistory();
            }

            @Override
            public void onEraserSizeChanged(PenToolConstants.PenSize eraserSize) {
                if(getCurrentContainer() != null)
                    getCurrentContainer().getPaintView().setPenSize(PenToolConstants.getPenWidth(getActivity(), eraserSize));

                AppPreferences.getInstance().setEraserSize(getActivity(), eraserSize);
            }

            @Override
            public void onPenModeChanged(PenToolConstants.PenMode mode) {
                if(getCurrentContainer() != null) {
                    getCurrentContainer().getPaintView().setEraser(PenToolConstants.isEraser(mode));
                    // The width is chosen from the view's current mode: eraser size in eraser
                    // mode, pen size otherwise.
                    getCurrentContainer().getPaintView().setPenSize(PenToolConstants.getPenWidth(getActivity(),
                            PenToolConstants.isEraser(penView.getMode()) ? penView.getEraserSize() : penView.getPenSize()));
                }
            }

            @Override
            public void onPaletteColorSelected(PenToolConstants.ColorOption colorOption) {
                int paletteColor = PenToolConstants.getPaletteColor(getActivity(), colorOption);
                if(getCurrentContainer() != null) {
                    // Alpha 128 out of 255 draws strokes at about half opacity; the palette choice
                    // is stored as its option, not the colour.
                    getCurrentContainer().getPaintView().setPenColor(AppUtils.setColorAlpha(paletteColor, 128));
                }

                AppPreferences.getInstance().setPenPalletIndex(getActivity(), colorOption);
            }

                @Override
                public void onEditColorChanged(int color) {
                    if(getCurrentContainer() != null) {
                        getCurrentContainer().getPaintView().setPenColor(AppUtils.setColorAlpha(color, 128));
                    }

                    // The custom colour is stored without the alpha change; the half opacity is
                    // applied only to the paint view.
                    AppPreferences.getInstance().setPenColor(getActivity(), color);
                }
            });

        penView.setPenSize(AppPreferences.getInstance().getPenSize(getActivity()));
        penView.setEraserSize(AppPreferences.getInstance().getEraserSize(getActivity()));
        // Pen mode is not read from preferences; each setupToolbar starts in Pen mode.
        penView.setPenMode(PenToolConstants.PenMode.Pen);
        penView.setPalletColor(AppPreferences.getInstance().getPenPalletIndex(getActivity()));
        penView.setEditColor(AppPreferences.getInstance().getPenColor(getActivity()));
        addTool(ToolType.Pen, penView);

        // The option panel holds the capture, close and three projector control buttons looked up
        // below.
        inflateTool(ToolType.Option, R.layout.toolview_option);
        captureButton = getToolView(ToolType.Option).findViewById(R.id.capture_button);
        closeButton = getToolView(ToolType.Option).findViewById(R.id.close_button);
        undoButton = getToolView(ToolType.Option).findViewById(R.id.undo_button);
        redoButton = getToolView(ToolType.Option).findViewById(R.id.redo_button);
        clearButton = getToolView(ToolType.Option).findViewById(R.id.clear_button);

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCaptureDialog();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });
        // Initial backgrounds; refreshControls replaces them from the projector state.
        undoButton.setBackgroundResource(R.mipmap.btn_selectmedia_undo_normal);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUndoClicked();
            }
        });
        redoButton.setBackgroundResource(R.mipmap.btn_selectmedia_redo_selected);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRedoClicked();
            }
        });
        clearButton.setBackgroundResource(R.mipmap.btn_selectmedia_clear_selected);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClearClicked();
            }
        });

        // A resource id of 0 leaves the close button without a background until a subclass sets
        // one.
        setCloseButtonBackground(0);

        if(lastTool != null)
            toolbar.setToolSelected(lastTool, true);
        else
            toolbar.setToolSelected(ToolType.Media, true);
    }

    /**
     * The option panel's undo button toggles the projector's minimize state; paint undo is handled
     * by the toolbar's Undo item.
     */
    public void onUndoClicked() {
        ProjectorManager.getInstance().toggleMinimize();
        refreshControls();
    }

    /**
     * The redo button toggles picture mute on the projector.
     */
    public void onRedoClicked() {
        ProjectorManager.getInstance().toggleMutePicture();
        refreshControls();
    }

    /**
     * The clear button toggles interrupting the presentation on the projector.
     */
    public void onClearClicked() {
        ProjectorManager.getInstance().toggleInterruptPresentation();
        refreshControls();
    }

    protected void onCloseClicked() {

    }

    /**
     * Skipped until setupToolbar has added the option view, since a broadcast can arrive earlier.
     * Undo and redo buttons are shown only when connected to multiple projectors, and clear only
     * when any projector is connected. A background changes only while its button is enabled, so a
     * disabled button keeps its last icon.
     */
    private void refreshControls() {
        if(getToolView(ToolType.Option) != null) {
            boolean clearVisible = ProjectorManager.getInstance().hasConnectedProjectors();
            boolean undoVisible = ProjectorManager.getInstance().isMultiConnection();

            boolean clearEnabled = (ProjectorManager.getInstance().getInterruptState() != ProjectorManager.UiState.MP_UI_STATE_DISABLE);
            boolean clearFlat = ProjectorManager.getInstance().getInterruptState() != ProjectorManager.UiState.MP_UI_STATE_ON;

            boolean redoEnabled = (ProjectorManager.getInstance().getPictureMuteState() != ProjectorManager.UiState.MP_UI_STATE_DISABLE);
            boolean redoFlat = ProjectorManager.getInstance().getPictureMuteState() != ProjectorManager.UiState.MP_UI_STATE_ON;

            boolean drawingEnabled = (ProjectorManager.getInstance().getPresenterUiState() != ProjectorManager.UiState.MP_UI_STATE_DISABLE);
            boolean drawingFlat = ProjectorManager.getInstance().getPresenterUiState() == ProjectorManager.UiState.MP_UI_STATE_OFF;

            undoButton.setVisibility(!clearVisible || !undoVisible ? View.INVISIBLE : View.VISIBLE);
            if(drawingEnabled) undoButton.setBackgroundResource(drawingFlat ? R.mipmap.btn_selectmedia_undo_normal : R.mipmap.btn_selectmedia_undo_selected);
            undoButton.setEnabled(drawingEnabled);
            redoButton.setVisibility(!clearVisible || !undoVisible ? View.INVISIBLE : View.VISIBLE);
            if(redoEnabled) redoButton.setBackgroundResource(redoFlat ? R.mipmap.btn_selectmedia_redo_normal : R.mipmap.btn_selectmedia_redo_selected);
            redoButton.setEnabled(redoEnabled);
            clearButton.setVisibility(clearVisible ? View.VISIBLE : View.INVISIBLE);
            if(clearEnabled) clearButton.setBackgroundResource(clearFlat? R.mipmap.btn_selectmedia_clear_normal : R.mipmap.btn_selectmedia_clear_selected);
            clearButton.setEnabled(clearEnabled);
            captureButton.setEnabled(canCapture());

            closeButton.setEnabled(isDoneEnabled());
        }
    }

    protected boolean canCapture() {
        return true;
    }

    protected boolean isDoneEnabled() {
        return true;
    }

    /**
     * The message shows the save directory; only OK saves, and cancel just dismisses.
     */
    private void showCaptureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        builder.setTitle("");
        builder.setMessage(String.format(getString(R.string.controlview_capturemessage), getSaveDirectory()));
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveScreenshot();
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        DialogTracker.getInstance().show(dialog);
    }

    /**
     * Runs on the main thread from the dialog. The saving flag holds back render-thread frames
     * while the capture runs, and the name follows the yyyyMMdd_HHmmss pattern with a .jpg
     * extension. On success the file is added to the media store; on failure an alert names the
     * directory.
     */
    private void saveScreenshot() {
        saving = true;

        Date date = Calendar.getInstance().getTime();
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date) + ".jpg";
        String filePath = AppUtils.getUniqueFilePath(getActivity(), fileName);
        Bitmap bitmap = captureBitmap();

        if(!AppUtils.saveBitmapAsJpeg(bitmap, filePath, 100)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
            builder.setTitle("");
            builder.setMessage(String.format(getString(R.string.alert_capturefail), getSaveDirectory()));
            builder.setNeutralButton(getString(R.string.button_no), null);
            builder.setCancelable(true);

            AlertDialog dialog = builder.create();
            DialogTracker.getInstance().show(dialog);
        } else {
            // add a bitmap to gallery
            AppUtils.insertImageToMediaStore(getActivity(), filePath, fileName, fileName, date.getTime(), "image/jpeg");
        }

        saving = false;
    }

    /**
     * Used only to build the capture and failure messages.
     */
    private String getSaveDirectory() {
        return Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name);
    }

    /**
     * Both follow the current page's paint history and are false without a current page;
     * refreshToolbar uses them for the Undo and Redo items.
     */
    protected boolean canUndo() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getPaintView().canUndo();

        return false;
    }

    protected boolean canRedo() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getPaintView().canRedo();

        return false;
    }

    /**
     * Hook called after a control-UI broadcast, once the buttons have been refreshed.
     */
    protected void onControlUiUpdated() {

    }

    protected void onProjectorsDisconnected() {

    }

    /**
     * Runs after every tool change, page change and paint history change, and records the
     * selection in lastTool at the end.
     */
    protected void refreshToolbar() {
        toolbar.setToolEnabled(ToolType.Media, isMediaEnabled());
        toolbar.setToolEnabled(ToolType.Undo, canUndo());
        toolbar.setToolEnabled(ToolType.Redo, canRedo());
        toolbar.setToolEnabled(ToolType.Pen, isPenEnabled());
        toolbar.setToolEnabled(ToolType.Pointer, isPointerEnabled());

        ToolType toolType = toolbar.getSelectedTool();
        // Only the selected tool's panel view is visible; every other registered view is set to
        // GONE.
        for(ToolType type : viewsByTool.keySet()) {
            viewsByTool.get(type).setVisibility(toolType == type ? View.VISIBLE : View.GONE);
        }

        onToolChanged();
        resetPenView();
        refreshPointerView();
        refreshControls();

        // The pointer shows only with the Pointer tool, and the current page accepts drawing only
        // with the Pen tool.
        pointerView.setHiddenPointer(toolbar.getSelectedTool() != ToolType.Pointer);

        pointerView.updateImage();
        pointerView.updateLayout();

        if(getCurrentContainer() != null)
            getCurrentContainer().getPaintView().setPaintable(toolbar.getSelectedTool() == ToolType.Pen);

        lastTool = toolType;
    }

    protected void onToolChanged() {

    }

    protected View getToolView(ToolType toolType) {
        return viewsByTool.get(toolType);
    }

    @Override
    public boolean hidesHeader(Configuration newConfig) {
        // In landscape the content covers the header. In other orientations it sits below the
        // header.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }

        return false;
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(editing) {
                showExitConfirm(false);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean handleBackPress() {
        if(editing) {
            showExitConfirm(false);
            return true;
        }

        return false;
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                break;
            case MotionEvent.ACTION_MOVE:
                touchActive = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                break;
            case MotionEvent.ACTION_UP:
                touchActive = false;
                break;
        }

        return super.handleTouch(event);
    }

    /**
     * Locks the orientation and hides the header for the edit session, switches the toolbar's
     * cancel item on, and flashes the overlay hint.
     */
    public void enterEditMode() {
        editing = true;

        lockScreenOrientation();
        hideHeader();

        toolbar.setCancelItemMode(true);

        playHintAnimation();
    }

    /**
     * Clears the current page's paint history and resets its transform. selectTool toggles, so if
     * Media is already selected this call deselects it.
     */
    public void exitEditMode(boolean closeFragment) {
        editing = false;

        unlockScreenOrientation();
        hideMenuButton();
        toolbar.setCancelItemMode(false);
        clearPaintSelection();
        refreshMediaContainer();
        selectTool(ToolType.Media);
    }

    protected void refreshMediaContainer() {
        if(getCurrentContainer() != null)
            getCurrentContainer().resetTransform();
    }

    /**
     * OK leaves edit mode and, when closeFragment is true, pops the fragment; cancel keeps
     * editing.
     */
    public void showExitConfirm(boolean closeFragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        builder.setTitle("");
        builder.setMessage(getString(R.string.alert_needsaveedit));
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitEditMode(closeFragment);

                if(closeFragment) {
                    popFragment();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        DialogTracker.getInstance().show(dialog);
    }

    /**
     * Toggles the tool: choosing the selected tool deselects it, and choosing another selects it
     * and shows the tool panel. The pointer offset is reset on every call.
     */
    protected void selectTool(ToolType toolType) {
        if (toolbar.getSelectedTool() == toolType) {
            toolbar.setToolSelected(toolType, false);
        } else {
            toolbar.setToolSelected(toolType, true);

            mediaPanel.setVisibility(View.VISIBLE);
        }

        refreshToolbar();

        pointerView.resetOffset();
        pointerView.updateLayout();
    }

    protected int getBackgroundColor() {
        return Color.BLACK;
    }

    /**
     * Source rectangle in overlay-bitmap coordinates: translation 200 with container scale 2 and
     * zoom 1 gives x = 100, and a 1920-wide capture gives x2 = 100 + 960 = 1060; that region is
     * stretched over the whole canvas.
     */
    protected void drawPaintLayer(Canvas canvas, int width, int height) {
        Bitmap bitmap = getOverlayBitmap();
        if(bitmap != null) {
            int x = (int)(getTranslateX() / getContainerScale(currentIndex) / getZoomScale());
            int y = (int)(getTranslateY() / getContainerScale(currentIndex) / getZoomScale());
            int x2 = x + (int)(width / getContainerScale(currentIndex) / getZoomScale());
            int y2 = y + (int)(height / getContainerScale(currentIndex) / getZoomScale());

            Rect r1 = new Rect(x, y, x2, y2);
            Rect r2 = new Rect(0, 0, width, height);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, r1, r2, paint);
        }
    }

    /**
     * Default null, so drawPaintLayer draws nothing unless a subclass provides a bitmap.
     */
    protected Bitmap getOverlayBitmap() {
        return null;
    }

    /**
     * A missing or recycled paint bitmap is skipped. Translation 100, zoom 2 and preview scale 0.5
     * give x = 25, and a 1920-wide capture gives x2 = 25 + 480 = 505 in paint-bitmap pixels.
     */
    protected void drawPreviewLayer(Canvas canvas, int width, int height) {
        Bitmap paintBitmap = getPaintBitmap();
        if(paintBitmap == null || paintBitmap.isRecycled()) return;

        int x = (int)(getTranslateX() / getZoomScale() * getScale());
        int y = (int)(getTranslateY() / getZoomScale() * getScale());
        int x2 = x + (int)(width / getZoomScale() * getScale());
        int y2 = y + (int)(height / getZoomScale() * getScale());

        Rect r1 = new Rect(x, y, x2, y2);
        Rect r2 = new Rect(0, 0, width, height);

        canvas.drawBitmap(paintBitmap, r1, r2, null);
    }

    protected Bitmap getPaintBitmap() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getPaintView().getBitmap();

        return null;
    }

    /**
     * Affects only the current page; other pages keep their history.
     */
    protected void clearPaintSelection() {
        if(getCurrentContainer() != null)
            getCurrentContainer().getPaintView().clearHistory();
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this makes the pager destroy and re-create
     * every live page, saving state in destroyMediaItem and restoring it in setupMediaContainer.
     */
    protected void clearMedia() {
        pagerAdapter.notifyDataSetChanged();
    }

    protected void reloadMedia() {
        pagerAdapter.notifyDataSetChanged();
    }

    protected void setMediaIndicator(int resId) {
        toolbar.setToolIcon(ToolType.Media, resId);
    }

    protected void setCloseButtonBackground(int resId) {
        closeButton.setBackgroundResource(resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins and header are updated first, then the preview is refitted to the content size.
        updateLayout();
        updatePreviewLayout();

        // On turning to landscape the panel is hidden, which also calls showMenuButton.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hidePanel(newConfig.orientation);
        }
    }

    @Override
    public void onDestroyView() {
        if(contentView != null)
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(rootLayoutListener);

        if(toolbar != null)
            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(toolbarLayoutListener);

        for(MP_MediaContainerView p : pagerAdapter.getContainers()) {
            int index = pagerAdapter.indexOfContainer(p);
            savePaintData(p, index);
            saveTransform(p, index);
        }

        savedState = new Bundle();
        pointerView.saveState(savedState);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        stopRenderThread();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ieuReceiver);
        ImageCaptureManager.getInstance().applyStandbyBitmap();
        ImageCaptureManager.getInstance().refreshStandby();
        ProjectorManager.getInstance().resetPointer();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MirroringNotification.getInstance().stopMirroring();
        IntentFilter ieuFilter = new IntentFilter();
        ieuFilter.addAction("MP_IEUManagerDidDeviceChangedCaps");
        ieuFilter.addAction("MP_IEUManagerNeedUpdateControlUI");
        ieuFilter.addAction("MP_IEUManagerDidDisConnectToAllProjectors");
        ieuFilter.addAction("MP_IEUManagerDidDeviceChangedView");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(ieuReceiver, ieuFilter);

        startRenderThread();
        updatePreviewLayout();
        refreshControls();
    }

    /**
     * Pen settings are reapplied to every live page, then layouts are updated and the toolbar is
     * refreshed so Undo and Redo reflect the newly selected page.
     */
    protected void onPageSelected(int position) {
        currentIndex = position;
        for(MP_MediaContainerView p : pagerAdapter.getContainers()) {
            int index = pagerAdapter.indexOfContainer(p);
            applyPenSettings(p, index);
        }

        updateContainerLayouts();
        refreshToolbar();
    }

    /**
     * Hook called from a container's layout change, before a redraw is requested for the current
     * page.
     */
    protected void onContainerChanged(MP_MediaContainerView mediaContainer, int srcIndex) {

    }

    /**
     * Returns early when the pen tool view has not been added yet. Width comes from the eraser or
     * pen size by mode, and colour from the custom or palette choice at alpha 128.
     */
    protected void applyPenSettings(MP_MediaContainerView mediaContainer, int srcIndex) {
        MP_PenToolView penToolView = (MP_PenToolView)getToolView(ToolType.Pen);
        if(penToolView == null) return;
        mediaContainer.getPaintView().setPenSize(PenToolConstants.getPenWidth(getActivity(), !PenToolConstants.isEraser(penToolView.getMode()) ? penToolView.getPenSize() : penToolView.getEraserSize()));
        mediaContainer.getPaintView().setEraser(PenToolConstants.isEraser(penToolView.getMode()));

        boolean isCustomColor = penToolView.isCustomColorMode();
        int color = isCustomColor ? penToolView.getEditColor() : penToolView.getPalletColor();
        mediaContainer.getPaintView().setPenColor(AppUtils.setColorAlpha(color, 128));
    }

    /**
     * State is saved before clearPaint, so the strokes can be restored when the page is created
     * again.
     */
    protected void destroyMediaItem(Object obj, int index) {
        MP_MediaContainerView mp = (MP_MediaContainerView)obj;
        saveMediaState(mp, index);
        mp.clearPaint();
    }

    protected void restoreMediaState(MP_MediaContainerView mediaContainer, int index) {
        restorePaintData(mediaContainer, index);
        restoreTransform(mediaContainer, index);
    }

    protected void saveMediaState(MP_MediaContainerView mediaContainer, int index) {
        savePaintData(mediaContainer, index);
        saveTransform(mediaContainer, index);
    }

    /**
     * The listeners capture this page's position, so scroll, layout and paint events request a
     * redraw only for the current page. Stored state is restored before pen settings and layout
     * metrics are applied.
     */
    protected void setupMediaContainer(MP_MediaContainerView mediaContainer, int index) {
        mediaContainer.setCanZoom(canZoom(index));
        mediaContainer.setMaxZoomScale(getMaxZoom());
        mediaContainer.setOnEventListener(new MP_MediaContainerView.ContainerEventListener() {
            @Override
            public void onTap() {
                updatePanelVisibility();
            }

            @Override
            public void onScrolled() {
                if(index == currentIndex) {
                    requestRedraw();
                }
            }

            @Override
            public void onLayoutChanged() {
                onContainerChanged(mediaContainer, index);

                if(index == currentIndex)
                    requestRedraw();
            }
        });
        mediaContainer.getPaintView().setOnPaintEventListener(new MP_PaintView.PaintEventListener() {
            @Override
            public void onRedrawn() {
                if(index == currentIndex)
                    requestRedraw();
            }

            @Override
            public void onHistoryChanged() {
                // Updates the enabled state of the Undo and Redo items after each paint history
                // change.
                refreshToolbar();
            }
        });
        restoreMediaState(mediaContainer, index);
        applyPenSettings(mediaContainer, index);
        mediaContainer.setLayoutMetrics(getContainerScale(index), getPreviewWidth(), getPreviewHeight(), getScale(), (int)getContainerWidth(index), (int)getContainerHeight(index));
    }

    /**
     * ViewPager reports a page selection only when the item changes, so selecting the page already
     * shown calls onPageSelected directly; this covers the initial page 0 while currentIndex is
     * still -1.
     */
    protected void setCurrentPage(int index) {
        if(pager.getCurrentItem() != index)
            pager.setCurrentItem(index, false);
        else
            onPageSelected(index);
    }

    /**
     * Pushes scale, preview size and container size into each live page, computed for that page's
     * own position.
     */
    protected void updateContainerLayouts() {
        ArrayList<MP_MediaContainerView> containerViews = pagerAdapter.getContainers();
        for(MP_MediaContainerView mediaContainer : containerViews) {
            int index = pagerAdapter.indexOfContainer(mediaContainer);
            mediaContainer.setLayoutMetrics(getContainerScale(index), getPreviewWidth(), getPreviewHeight(), getScale(), (int)getContainerWidth(index), (int)getContainerHeight(index));
        }
    }

    /**
     * Undo availability on the current page stands for unsaved paint; it is false without a
     * current page.
     */
    protected boolean hasPaintChanges() {
        if(getCurrentContainer() != null)
            return getCurrentContainer().getPaintView().canUndo();
        else
            return false;
    }

    /**
     * Keeps only live pages in a map keyed by pager position; entries are added in instantiateItem
     * and removed in destroyItem.
     */
    class MediaPagerAdapter extends PagerAdapter {
        LayoutInflater inflater;
        HashMap<Integer, MP_MediaContainerView> containers = new HashMap<>();

        public MediaPagerAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and then added to the pager. It is registered in the map
            // before setupMediaContainer, so getContainers includes it from then on.
            MP_MediaContainerView v = (MP_MediaContainerView)inflater.inflate(R.layout.item_mediacontainer, null);
            container.addView(v);
            v.bindViews();

            containers.put(position, v);
            setupMediaContainer(v, position);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed from the map before destroyMediaItem saves the page's state.
            container.removeView((View)object);
            containers.remove(position);

            destroyMediaItem(object, position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged re-create all pages instead of
            // keeping existing ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return getMediaCount();
        }


        /**
         * Returns a copy in HashMap order, not page order, so callers can loop while the map
         * changes.
         */
        public ArrayList<MP_MediaContainerView> getContainers() {
            return new ArrayList<>(containers.values());
        }

        public MP_MediaContainerView getContainer(int position) {
            return containers.get(position);
        }

        /**
         * Linear search over the map; returns -1 when the view is not a live page.
         */
        public int indexOfContainer(MP_MediaContainerView v) {
            if(containers.containsValue(v)) {
                for(Integer index : containers.keySet()) {
                    if(containers.get(index).equals(v))
                        return index;
                }
            }

            return -1;
        }
    }

    @Override
    public String getFragmentTag() {
        return MediaBaseFragment.class.getName();
    }
}
