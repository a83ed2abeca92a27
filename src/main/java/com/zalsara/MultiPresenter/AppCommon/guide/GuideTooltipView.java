/*
 * A tooltip bubble inflated from layout_ui_guide_popup, holding a text view and two arrow images.
 * setArrowPosition keeps exactly one arrow visible, and setArrowLeft places both arrows the same
 * way, so the arrow stays aligned whichever one is shown. density converts dp offsets to pixels.
 */
package com.zalsara.MultiPresenter.AppCommon.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsara.MultiPresenter.R;

public class GuideTooltipView extends RelativeLayout {

    private TextView textView;

    private ImageView arrowUp;

    private ImageView arrowDown;

    private float density;

    public GuideTooltipView(Context context) {
        this(context, null);
    }

    public GuideTooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View layout = LayoutInflater.from(context).inflate(R.layout.layout_ui_guide_popup, this);

        density = context.getResources().getDisplayMetrics().density;

        textView = layout.findViewById(R.id.textview);
        arrowUp = layout.findViewById(R.id.arrow_up);
        arrowDown = layout.findViewById(R.id.arrow_down);
    }

    /**
     * -1 centers both arrows. Any other value is dp, multiplied by density and truncated; e.g. 24
     * at density 2.75 gives a 66 px left margin. Both params objects are set again so the change
     * takes effect.
     */
    public void setArrowLeft(int leftMargin) {
        RelativeLayout.LayoutParams paramsUp = (RelativeLayout.LayoutParams) arrowUp.getLayoutParams();
        RelativeLayout.LayoutParams paramsDown = (RelativeLayout.LayoutParams) arrowDown.getLayoutParams();

        if (leftMargin == -1) {
            paramsUp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsDown.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            paramsUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsUp.leftMargin = (int) (leftMargin * density);

            paramsDown.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsDown.leftMargin = (int) (leftMargin * density);
        }

        arrowUp.setLayoutParams(paramsUp);
        arrowDown.setLayoutParams(paramsDown);
    }

    public void setArrowPosition(boolean showUp) {
        // The hidden arrow is GONE rather than INVISIBLE, so it takes no space in the measured
        // height.
        arrowUp.setVisibility(showUp ? View.VISIBLE : View.GONE);
        arrowDown.setVisibility(showUp ? View.GONE : View.VISIBLE);
    }

    public void setText(String text) {
        // The check leaves setText without effect if the inflated layout had no textview id.
        if (textView == null) {
            return;
        }
        textView.setText(text);
    }
}
