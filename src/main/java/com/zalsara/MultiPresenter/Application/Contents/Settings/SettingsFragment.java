package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.R;

public class SettingsFragment extends BaseFragment {
    public static String fragmentName = SettingsFragment.class.getName();

    // 변수
    private Size lastSize;

    // 위젯
    private MP_SettingCell aboutCell;
    private MP_SettingCell supportCell;
    private MP_SettingCell advancedCell;
    private MP_SettingCell websiteCell;
    private TextView versionView;

    // 스크롤 위젯
    private ScrollView scrollView;
    private View contentView, footerView;

    @Override
    public String getFragmentTag() {
        return fragmentName;
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    private void openProductInfo() {
        // 창 열기
        showDialog(UpdateCheckDialogFragment.newInstance());
    }

    private void openAbout(){
        // 페이지 열기
        navigateTo(AboutFragment.newInstance());
    }

    private void openHelp() {
        // 창 열기
        showDialog(WelcomeDialogFragment.newInstance(false));
    }

    private void openStoreLink() {
        // 연결상태 조사
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as not connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null) {
            if (ni.isConnected()) isConnected = true;
        }

        // 작동
        if (isConnected) {
            try {
                // Any failure to start the view intent, such as no app that can handle it, is
                // caught and only printed, so the tap then does nothing visible.
                Intent urlIntent = new Intent(Intent. ACTION_VIEW, Uri.parse(getString(R.string.mpp_store_url)));
                startActivity(urlIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Offline case: an alert with an empty title and one OK button whose null listener
            // just dismisses it. It can also be cancelled with back.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);
            builder.setTitle("");
            builder.setMessage(getString(R.string.error_msg_unconnected_network));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.setCancelable(true);

            AlertDialog alert = builder.create();
            DialogTracker.getInstance().show(alert);
        }
    }

    /**
     * Uses the same network check and alert as openStoreLink; only the URL resource differs.
     */
    private void openWebsiteLink() {
        // 연결상태 조사
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null) {
            if (ni.isConnected()) isConnected = true;
        }

        // 작동
        if (isConnected) {
            try {
                Intent urlIntent = new Intent(Intent. ACTION_VIEW, Uri.parse(getString(R.string.launch_website)));
                startActivity(urlIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);
            builder.setTitle("");
            builder.setMessage(getString(R.string.error_msg_unconnected_network));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.setCancelable(true);

            AlertDialog alert = builder.create();
            DialogTracker.getInstance().show(alert);
        }
    }

    private void updateVersionText() {
        // 버전 텍스트 수정
        int versionCode = 0;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Appends the name and then the code in parentheses, e.g. name 1.2 and code 34 give "
        // 1.2(34)" after the version label.
        String versionText = getString(R.string.version) + String.format(" %s(%d)", AppUtils.getAppVersionName(getActivity()), versionCode);
        versionView.setText(versionText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment 로드
        return inflater.inflate(R.layout.mp_setting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        // super
        super.onViewCreated(v, savedInstance);

        // 변수 및 위젯
        versionView = v.findViewById(R.id.versionView);
        // At first only the version name is shown. A tap on this view adds the version code
        // through updateVersionText.
        versionView.setText(getString(R.string.version) + String.format(" %s", AppUtils.getAppVersionName(getActivity())));
        versionView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // 클릭하면 버전 코드까지 표시
                updateVersionText();
            }
        });
        aboutCell = v.findViewById(R.id.aboutCell);
        aboutCell.setAccessory(MP_SettingCell.Accessory.Detail);
        aboutCell.setTitleText(getString(R.string.about));
        aboutCell.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                openAbout();
            }
        });
        supportCell = v.findViewById(R.id.supportCell);
        supportCell.setAccessory(MP_SettingCell.Accessory.Detail);
        supportCell.setTitleText(getString(R.string.quick_start_title));
        supportCell.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                openHelp();
            }
        });

        advancedCell = v.findViewById(R.id.advancedCell);
        advancedCell.setAccessory(MP_SettingCell.Accessory.Detail);
        advancedCell.setTitleText(getString(R.string.pro));
        advancedCell.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                openProductInfo();
            }
        });


        websiteCell = v.findViewById(R.id.websiteCell);
        websiteCell.setAccessory(MP_SettingCell.Accessory.Detail);
        websiteCell.setTitleText(getString(R.string.website_title));
        websiteCell.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                openWebsiteLink();
            }
        });

        // The advanced row is shown only when AppUtils.hasWdlSuffix returns true, and is otherwise
        // removed from the layout.
        if (AppUtils.hasWdlSuffix(getActivity())) {
            advancedCell.setVisibility(android.view.View.VISIBLE);
        }
        else {
            advancedCell.setVisibility(android.view.View.GONE);
        }


        // 구매 링크 버튼
        v.findViewById(R.id.buy_link_button).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                openStoreLink();
            }
        });

        //저작 정보
        TextView copyrightView = v.findViewById(R.id.copyright);
        copyrightView.setText(getString(R.string.copyright_reserved_short) + " / " + getString(R.string.copyright_company_title));
        // 로고
        ImageView logoImg = v.findViewById(R.id.logo_image);
        // The logo bitmap is decoded from a raw resource again each time the view is created.
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),  R.raw.company_logo);
        logoImg.setImageBitmap(logoBitmap);

        // 스크롤 하단 요소
        scrollView = v.findViewById(R.id.scrollView);
        contentView = v.findViewById(R.id.Contents);
        footerView = v.findViewById(R.id.flexible_footer_content);

        // 사이즈 처리
        lastSize = new Size(0, 0);
        // Starting lastSize at 0x0 means the first layout with a real size runs resizeContent.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Fires on every layout pass in the tree. Comparing against lastSize limits resizing to real
     * size changes. That matters because resizeContent sets new layout params, which causes
     * another layout pass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Size newSize = new Size(scrollView.getWidth(), scrollView.getHeight());
            if (!newSize.equals(lastSize)) {
                resizeContent();
                lastSize = newSize;
            }
        }
    };

    /**
     * Removes the listener before super while scrollView still refers to this view. The same final
     * field instance is passed because removal needs the object that was added.
     */
    @Override
    public void onDestroyView() {
        // 발동 취소
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        // super
        super.onDestroyView();
    }

    /**
     * Gives the content the scroll view's width and a minimum height of the scroll view's height
     * minus the footer's. For example, a 1200 px scroll view with a 300 px footer leaves content
     * at least 900 px tall.
     */
    public void resizeContent() {
        // Skips the work once the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            int startWidth = scrollView.getWidth();
            int startHeight = scrollView.getHeight() - footerView.getHeight();

            // These LinearLayout.LayoutParams require contentView's parent to be a LinearLayout.
            LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(startWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            contentView.setLayoutParams(contentLayoutParams);
            contentView.setMinimumHeight(startHeight);
        }
    }

    @Override public void onResume() {
        // super
        super.onResume();

        // 타이틀
        setTitle(getString(R.string.setting_title));
    }
}
