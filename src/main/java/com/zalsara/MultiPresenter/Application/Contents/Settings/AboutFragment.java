package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.R;

public class AboutFragment extends BaseFragment {
    public static String fragmentName = AboutFragment.class.getName();
    // 라이브러리 고지 or라이센스 등

    @Override
    public String getFragmentTag() {
        return fragmentName;
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment 로드
        return inflater.inflate(R.layout.mp_about_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        // super
        super.onViewCreated(v, savedInstance);

        // 라이브러리 정보 불러오기
        TextView tv = v.findViewById(R.id.libraryTextsView);
        // Each "\n\n" join leaves one blank line, so the three parts appear as separate
        // paragraphs.
        String tvText = getString(R.string.appver_mpp) + "\n\n" + getString(R.string.copyright_title) + "\n\n" + AppUtils.readRawResource(getActivity(), R.raw.open_sources);

        tv.setText(tvText);
    }
    @Override public void onResume() {
        // super
        super.onResume();

        // 타이틀
        setTitle(getString(R.string.about));
    }

}
