/*
 * Shows a centred row of page dots and lets a tap move one page left or right. onFinishInflate
 * adds the row container, setMaxPage rebuilds the dots, and setPage clamps the index, marks the
 * matching dot selected and notifies a PageChangeListener when the page changes. setMaxPage needs
 * onFinishInflate to have run, because it uses the container.
 */
package com.zalsara.MultiPresenter.AppCommon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalsara.MultiPresenter.R;

import java.util.ArrayList;

public class MP_PageControl extends RelativeLayout {
    public interface PageChangeListener {
        void onPageChanged(int pageIndex);
    }

    private LinearLayout container;
    private ArrayList<View> pageViews;
    /**
     * Index of the selected dot; kept within 0..count-1, or 0 when there are no dots.
     */
    private int currentPage;

    private MP_PageControl.PageChangeListener listener;

    public MP_PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        pageViews   = new ArrayList<View>();
        currentPage = 0;
    }

    /**
     * Exactly one dot is selected while currentPage is in range; with no dots, none is.
     */
    private void updateSelection() {
        for (int i = 0; i < pageViews.size(); i++) {
            pageViews.get(i).setSelected(i == currentPage);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(container, params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                // With no dots there is no page to change to.
                if (pageViews.isEmpty()) break;
                View page = pageViews.get(currentPage);

                // page.getX() is relative to the container, so the container's x is added before
                // comparing with the touch x in this view. Example: a container at 100 and a
                // 16-wide dot at 80 give a centre of 188, so a tap at 150 calls
                // setPage(currentPage - 1). Steps past either end are clamped by setPage.
                setPage(x < container.getX() + page.getX() + page.getWidth() / 2 ? currentPage - 1 : currentPage + 1);
                break;
            }
        }
        // Returns true for every event, so this view keeps receiving the touch stream after
        // ACTION_DOWN.
        return true;
    }

    public void setMaxPage(int max) {
        container.removeAllViews();
        // Rebuilds all dots. If currentPage is past the new count, the last dot (or page 0 with
        // none) becomes the current one.
        pageViews.clear();
        if (currentPage > max - 1) currentPage = Math.max(max - 1, 0);

        for (int i = 0; i < max; i++) {
            View pageView = new View(getContext());
            pageView.setBackgroundResource(R.drawable.selector_show_boarding_content);

            // Dots are 8dp square with an 8dp gap on each side; at density 2.0 that makes 16 px
            // squares with 16 px margins.
            float scale = getResources().getDisplayMetrics().density;
            int size = (int)(8.0f * scale);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size, 0, size, 0);
            container.addView(pageView, params);

            pageViews.add(pageView);
        }

        // Clamping currentPage here does not call the listener; only setPage does.
        updateSelection();
    }

    public void setOnPageEventListener(MP_PageControl.PageChangeListener listener) {
        this.listener = listener;
    }

    public void setPage(int index) {
        // Clamps to 0..size-1. With no dots, the lower bound wins and the index stays 0.
        if (index > pageViews.size() - 1) index = pageViews.size() - 1;
        if (index < 0) index = 0;

        if (currentPage != index) {
            currentPage = index;
            updateSelection();

            if (listener != null) listener.onPageChanged(currentPage);
        }
    }
}
