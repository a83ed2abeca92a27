/*
 * Shows the QR bitmap from IEU_EasyConnection's connectedWiFiQR, but only in portrait. The bitmap
 * is rebuilt on every resume. Visibility is set when the view is created and again on
 * configuration changes.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrolor.ieulite.IEU_EasyConnection;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;

public class WifiQrFragment extends BaseFragment {
    public static String fragmentName = WifiQrFragment.class.getName();

    // 위젯
    private ImageView qrView;
    private View qrContainer;

    @Override
    public String getFragmentTag() {
        return fragmentName;
    }

    public static WifiQrFragment newInstance() {
        return new WifiQrFragment();
    }

    private void loadQrCode() {
        // The edge length comes from a dimension resource already converted to pixels, so it
        // follows screen density.
        int size = getResources().getDimensionPixelSize(R.dimen.qr_image_size);
        Bitmap qrcode = IEU_EasyConnection.sharedEasyConnection().connectedWiFiQR(size);
        qrView.setImageBitmap(qrcode);
    }

    private void updateQrVisibility() {
        // Landscape hides the container with GONE, giving its space to the rest of the layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) qrContainer.setVisibility(android.view.View.VISIBLE);
        else qrContainer.setVisibility(android.view.View.GONE);
    }

    //---- 인터페이스 ----//

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // super
        super.onConfigurationChanged(newConfig);

        // QR코드 표시 여부
        updateQrVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment 로드
        return inflater.inflate(R.layout.mp_wifi_qr_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        // super
        super.onViewCreated(v, savedInstance);

        // 변수
        qrView = v.findViewById(R.id.qrView);
        qrContainer = v.findViewById(R.id.qrContainer);
        // Applies the orientation rule once at creation, because onConfigurationChanged is only
        // delivered for changes the activity handles itself.
        updateQrVisibility();
    }

    /**
     * Regenerates the QR bitmap on each resume, so coming back to the screen shows what
     * connectedWiFiQR returns at that moment.
     */
    @Override public void onResume() {
        // super
        super.onResume();

        // 타이틀
        setTitle(getString(R.string.wifi_qr_scan_label));

        // QR코드 불러오기
        loadQrCode();
    }
}
