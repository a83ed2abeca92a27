/*
 * Draws a guide layer over an activity window. For each target view it adds three children: an
 * invisible spacer sized to the view's offset, a highlight box the size of the view placed right
 * of and below that spacer, and a measured tooltip set above or below the highlight or pinned to
 * the bottom. showIn builds these children, wraps the overlay in a full-size FrameLayout inset for
 * a side navigation bar, and adds that wrapper to the root. dismiss removes the wrapper and clears
 * the children. A global layout listener rebuilds everything when the visible display frame
 * changes, and any touch records the guide type as seen and dismisses.
 */
package com.zalsara.MultiPresenter.AppCommon.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.Application.AppUtils;

import java.util.List;

public class GuideOverlay extends RelativeLayout {

    public enum GuideType {
        SELECT_DEVICE,
        PIN_CODE,
        CONTENTS,
        IP_ADDRESS,
        MENU
    }

    /**
     * Visible display frame captured by the last showIn; the layout listener rebuilds the overlay
     * when the current frame differs from it.
     */
    private Rect windowRect;

    private GuideType guideType;

    private List<GuideTarget> targets;

    /**
     * True from the end of showIn until dismiss; both the layout listener and its delayed rebuild
     * check it.
     */
    private boolean shown;

    /**
     * Root of the last showIn; target positions are measured relative to it, and dismiss removes
     * the wrapper from it.
     */
    private ViewGroup decorView;

    public GuideOverlay(Context context) {
        super(context);
    }

    /**
     * Places everything with RelativeLayout rules, not absolute coordinates: the spacer fills the
     * area from the overlay's top-left to (left, top), so the highlight anchored right of and
     * below it sits exactly over the target.
     */
    private void showTarget(GuideTarget target, int leftInset) {
        View view = target.getView();

        int[] pos = new int[2];
        decorView.getLocationOnScreen(pos);

        int[] viewPos = new int[2];
        view.getLocationOnScreen(viewPos);

        // Converts screen coordinates to root-relative ones, then subtracts leftInset because the
        // wrapper is shifted right by that margin; e.g. root at (0,0), view at (300,200),
        // leftInset 48 gives left 252, top 200.
        int left = viewPos[0] - pos[0] - leftInset;
        int top = viewPos[1] - pos[1];

        Rect bounds = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
        target.onBoundsComputed(bounds);

        View spacer = new View(getContext());
        RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(left, top);
        spacer.setLayoutParams(spacerParams);
        spacer.setId(generateViewId());
        addView(spacer);

        //Highlight
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.addRule(RelativeLayout.RIGHT_OF, spacer.getId());
        params.addRule(RelativeLayout.BELOW, spacer.getId());
        View highlight = new View(getContext());
        highlight.setLayoutParams(params);
        highlight.setId(generateViewId());
        addView(highlight);

        //Tooltip
        int maxWidth = AppUtils.dpToPx(getContext(), 320);
        GuideTooltipView tooltip = new GuideTooltipView(getContext());
        tooltip.setText(target.getText());
        // The arrow points up when the tooltip sits below the target and down when it sits above.
        tooltip.setArrowPosition(!target.isAbove());
        tooltip.setArrowLeft(target.getArrowOffset());
        // The tooltip is measured at a fixed 320dp width with unbounded height, so its height is
        // known before layout for the overflow check below.
        tooltip.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int tooltipHeight = tooltip.getMeasuredHeight();

        params = new RelativeLayout.LayoutParams(maxWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // If a tooltip placed below would run past the root's bottom, it is pinned to the
        // overlay's bottom instead of following the highlight.
        if (!target.isAbove() && bounds.bottom + tooltipHeight > decorView.getBottom()) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            params.addRule(target.isAbove() ? RelativeLayout.ABOVE : RelativeLayout.BELOW, highlight.getId());
        }

        // The margins are negated, so the tooltip is pulled margin dp back over the highlight
        // toward the target. This is skipped when the target ends below the root's bottom.
        if (bounds.bottom <= decorView.getBottom()) {
            int topMargin = target.isAbove() ? 0 : AppUtils.dpToPx(getContext(), target.getMargin());
            int bottomMargin = target.isAbove() ? AppUtils.dpToPx(getContext(), target.getMargin()) : 0;
            params.setMargins(0, -topMargin, 0, -bottomMargin);
        }

        // LEFT aligns with the highlight's left edge, but RIGHT aligns with the overlay's right
        // edge, not the highlight's.
        switch (target.getAlignment()) {
            case LEFT: {
                params.addRule(RelativeLayout.ALIGN_LEFT, highlight.getId());
                break;
            }
            case CENTER: {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            }
            case RIGHT: {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            }
        }

        addView(tooltip, params);
    }

    /**
     * Works even if showIn never ran, because it first resolves the activity decor view so the
     * removal has a root. It unregisters the listener before detaching, and clears the children so
     * the next showIn starts from an empty layout.
     */
    public void dismiss() {
        if (decorView == null) {
            decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        }

        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        // The parent is the wrapper FrameLayout made in showIn; emptying it detaches this overlay
        // so a later showIn can add it to a new wrapper.
        FrameLayout parent = (FrameLayout) getParent();
        if (parent != null) {
            parent.removeAllViews();
            decorView.removeView(parent);
        }
        removeAllViews();
        shown = false;
    }

    public boolean isShowing() {
        return shown;
    }

    public void show() {
        showIn(null);
    }

    public GuideType getGuideType() {
        return this.guideType;
    }

    /**
     * Does nothing without targets. A null root means the activity's decor view, so the context
     * must be an Activity.
     */
    public void showIn(ViewGroup root) {
        if (targets == null || targets.size() == 0) {
            return;
        }

        if (root == null) {
            root = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        }

        this.decorView = root;

        decorView.getWindowVisibleDisplayFrame(windowRect = new Rect());

        Point navigationBarSize = AppUtils.getNavigationBarSize(getContext());
        int leftInset = 0;
        int rightInset = 0;
        // Treats a navigation bar narrower than it is tall, with a visible frame narrower than the
        // root, as a side bar. A frame starting at x 0 means the bar is on the right; e.g. bar
        // 48×1080 and frame left 48 gives leftInset 48.
        if (navigationBarSize.x < navigationBarSize.y && windowRect.width() < decorView.getWidth()) {
            if (windowRect.left == 0) {
                rightInset = navigationBarSize.x;
            } else {
                leftInset = navigationBarSize.x;
            }
        }

        // Targets without a view are skipped and get no highlight or tooltip.
        for (GuideTarget target : this.targets) {
            if (target.getView() == null) {
                continue;
            }
            showTarget(target, leftInset);
        }

        FrameLayout rootView = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(leftInset, 0, rightInset, 0);
        rootView.addView(this, params);
        root.addView(rootView);

        // The listener is removed before being added, so repeated showIn calls never register it
        // twice.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        shown = true;
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!isShowing()) {
                return;
            }

            Rect newBounds = new Rect();
            decorView.getWindowVisibleDisplayFrame(newBounds);
            if (!newBounds.equals(windowRect)) {
                // The 100 ms delay lets layout settle. The runnable checks shown again because a
                // touch may have dismissed the overlay in the meantime, and it rebuilds in the
                // same root.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!shown) {
                            return;
                        }
                        dismiss();
                        showIn(decorView);
                    }
                }, 100);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs for every touch event and returns false, leaving the event unconsumed. The
        // preference is keyed by guideType, which stays null unless setGuideType was called.
        AppPreferences.getInstance().setUiGuideShown(getContext(), guideType, true);
        dismiss();
        return false;
    }

    public void setGuideType(GuideType type) {
        this.guideType = type;
    }

    public void setTargetList(List<GuideTarget> targets) {
        this.targets = targets;
    }
}
