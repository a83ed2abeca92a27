/*
 * A layout-inflated tile that finds its thumbnail, title, caption and switch children once
 * inflation finishes and offers setters for them. The title, caption and thumbnail setters
 * dereference their views directly, so they need onFinishInflate to have run and the ids to exist
 * in the layout. The switch setters skip the work when no button_switch child is found.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsara.MultiPresenter.R;

public class MP_SelectMediaButton extends RelativeLayout {

    private Switch switchView;
    private TextView captionView;
    private TextView titleView;
    private ImageView thumbnailView;

    public MP_SelectMediaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbnailView = findViewById(R.id.button_thumbnail);
        titleView = findViewById(R.id.button_title);
        captionView = findViewById(R.id.button_caption);
        switchView = findViewById(R.id.button_switch);
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
    }

    /**
     * GONE removes the switch from the layout so it takes no space.
     */
    public void setHiddenSwitch(boolean hidden) {
        if (switchView != null) {
            switchView.setVisibility(hidden ? View.GONE : View.VISIBLE);

        }
    }

    public void setOn(boolean on) {
        if (switchView != null) {
            switchView.setChecked(on);
        }
    }

    public void setThumbnail(int resId) {
        thumbnailView.setBackgroundResource(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
