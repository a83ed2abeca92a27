/*
 * Drives an app bar that shows a title, back and menu buttons, and a connectivity area made of
 * status, secondary and warning icons plus a signal view. initViews must run first: it finds the
 * children, wires taps to a HeaderItemListener and watches the connectivity view's size.
 * updateConnectivity sets the icons from connection flags and signal values, then re-captures the
 * connectivity area as a bitmap; a size change of that area does the same. After each capture a
 * ConnectivityImageListener is told, and it can fetch the bitmap through getConnectivityImage.
 */
package com.zalsara.MultiPresenter.AppCommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.zenrolor.ieulite.IEU_ITS;
import com.zalsara.MultiPresenter.Logger;
import com.zalsara.MultiPresenter.R;

public class MP_HeaderView extends AppBarLayout {
    public interface HeaderItemListener {
        void onBackClick();
        void onMenuClick();
        void onConnectivityClick();
    }

    public interface ConnectivityImageListener {
        void onConnectivityImageChanged();
    }

    private TextView titleView;
    private View menuButton;
    private View backButton;
    private View connectivityView;
    private View signalView;
    private ImageView secondaryIcon;
    private ImageView warningIcon;
    private ImageView statusIcon;
    private Toolbar toolbar;
    /**
     * Last captured picture of connectivityView, or the round fallback drawable when the view had
     * no width; replaced on each capture and null until the first one.
     */
    private Bitmap connectivityImage;
    /**
     * Size at the last layout change of connectivityView; it is null until the first layout, so
     * that first layout always counts as a change.
     */
    private Size lastSize;

    private MP_HeaderView.HeaderItemListener itemListener;
    private MP_HeaderView.ConnectivityImageListener connectivityImageListener;

    public MP_HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Copies the view's drawing cache into a new bitmap before disabling the cache, because
     * turning the cache off discards the cached bitmap. A view with zero width, for example before
     * its first layout, has nothing to draw, so the round placeholder is decoded instead. It reads
     * connectivityView without a null check, so initViews must have run.
     */
    private void updateConnectivityImage() {
        Logger.logFormat("updateConnectivityImage");

        if (connectivityView.getWidth() > 0) {
            connectivityView.setDrawingCacheEnabled(true);
            connectivityImage = Bitmap.createBitmap(connectivityView.getDrawingCache());
            connectivityView.setDrawingCacheEnabled(false);
        } else {
            connectivityImage = BitmapFactory.decodeResource(getResources(), R.drawable.image_round);
        }

        if (connectivityImageListener != null) {
            connectivityImageListener.onConnectivityImageChanged();
        }
    }

    public void updateConnectivity(
            boolean isConnected,
            boolean isRemote,
            boolean isLocked,
            boolean isReadOnly,
            boolean isMuted,
            boolean isFreezed,
            boolean isEntry,
            int signal,
            IEU_ITS.ITS_ConnectionState connectionState,
            int linkQuality,
            boolean hiddenSignalState)
    {
        // Status icon: the remote or laptop drawable when connected, the round placeholder when
        // not. The null checks make these icon updates no-ops before initViews.
        if (statusIcon != null)
            statusIcon.setBackgroundResource(isConnected ?
                    (isRemote ? R.drawable.ic_remote_status : R.drawable.ic_laptop_status) :
                    R.drawable.image_round);

        if (secondaryIcon != null) {
            if (isConnected) secondaryIcon.setVisibility(VISIBLE);
            else secondaryIcon.setVisibility(GONE);

            if (isEntry) secondaryIcon.setBackgroundResource(R.drawable.ic_entry);
            else secondaryIcon.setBackground(null);
        }

        // The warning shows only for an entry that is not muted.
        if (warningIcon != null) {
            if (isEntry && !isMuted) warningIcon.setVisibility(VISIBLE);
            else warningIcon.setVisibility(GONE);
        }

        if (signalView != null) {
            if (hiddenSignalState) {
                signalView.setBackground(null);
            } else if (connectionState == IEU_ITS.ITS_ConnectionState.ITS_CONNECTION_STATE_WIRELESS) {

                // A link quality of 5 or less picks the s drawables; above 5 picks the r
                // drawables.
                boolean hasShadow = linkQuality <= 5;

                // Signal is bucketed in quarters of 0..100: 0-24, 25-49, 50-74 and 75-100.
                // Example: signal 60 with linkQuality 3 gives ic_connectivitys3. A value below 0
                // or above 100 matches no branch and leaves the previous background in place.
                if (signal >= 0 && signal < 25)
                    signalView.setBackgroundResource(hasShadow ? R.drawable.ic_connectivitys1 : R.drawable.ic_connectivityr1);
                else if (signal >= 25 && signal < 50)
                    signalView.setBackgroundResource(hasShadow ? R.drawable.ic_connectivitys2 : R.drawable.ic_connectivityr2);
                else if (signal >= 50 && signal < 75)
                    signalView.setBackgroundResource(hasShadow ? R.drawable.ic_connectivitys3 : R.drawable.ic_connectivityr3);
                else if (signal >= 75 && signal <= 100)
                    signalView.setBackgroundResource(hasShadow ? R.drawable.ic_connectivitys4 : R.drawable.ic_connectivityr4);

            } else signalView.setBackground(null);
        }

        // Always re-captures, so the bitmap reflects the icons just set; this needs
        // connectivityView to have been found already.
        updateConnectivityImage();
    }

    public void setTitleWithEllipsize(CharSequence value, TextUtils.TruncateAt ellipsize) {
        if (titleView != null) {
            titleView.setEllipsize(ellipsize);
            titleView.setText(value);
        }
    }

    public void initViews() {
        toolbar             = findViewById(R.id.mp_toolbar);
        titleView           = findViewById(R.id.mp_title);
        menuButton          = findViewById(R.id.mp_menu_button);
        backButton          = findViewById(R.id.mp_back_button);
        connectivityView    = findViewById(R.id.mp_connection_view);
        signalView          = findViewById(R.id.mp_signal_view);
        secondaryIcon       = findViewById(R.id.mp_icon_right);
        statusIcon          = findViewById(R.id.mp_icon_left);
        warningIcon         = findViewById(R.id.mp_icon_mid);

        menuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (itemListener != null) itemListener.onMenuClick();
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (itemListener != null) itemListener.onBackClick();
            }
        });

        // The connectivity area and the signal view both report the same onConnectivityClick.
        connectivityView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (itemListener != null) itemListener.onConnectivityClick();
            }
        });
        signalView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (itemListener != null) itemListener.onConnectivityClick();
            }
        });

        titleView.setEllipsize(TextUtils.TruncateAt.END);

        // Re-captures only when the width or height actually changed; a pure move keeps the same
        // Size and is skipped. The stored size is updated after the capture.
        connectivityView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Size currentSize = new Size(right - left, bottom - top);
                if (!currentSize.equals(lastSize)) {
                    updateConnectivityImage();
                    lastSize = currentSize;
                }
            }
        });
    }

    public Bitmap getConnectivityImage() { return connectivityImage; }

    public Toolbar getToolbar() { return toolbar; }

    /**
     * The hide setters use GONE, so a hidden view frees its space; before initViews they do
     * nothing because the fields are still null.
     */
    public void setHiddenBackButton(boolean value) {
        if (backButton != null)
            backButton.setVisibility(value ? GONE : VISIBLE);
    }

    public void setHiddenConnectivity(boolean value) {
        if (connectivityView != null)
            connectivityView.setVisibility(value ? GONE : VISIBLE);
    }

    public void setHiddenMenuButton(boolean value) {
        if (menuButton != null)
            menuButton.setVisibility(value ? GONE : VISIBLE);
    }

    public void setOnConnectivityImageChangeListener(ConnectivityImageListener listener) {
        connectivityImageListener = listener;
    }

    public void setOnItemClickListener(MP_HeaderView.HeaderItemListener listener) {
        itemListener = listener;
    }

    /**
     * Plain setTitle always resets the ellipsize mode to END, replacing any mode set earlier
     * through setTitleWithEllipsize.
     */
    public void setTitle(CharSequence value) {
        setTitleWithEllipsize(value, TextUtils.TruncateAt.END);
    }
}
