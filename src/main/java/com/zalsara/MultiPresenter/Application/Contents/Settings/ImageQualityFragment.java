/*
 * Shows and edits the image quality and upscaling settings held by the IEU_ITS shared instance.
 * onViewCreated registers the listeners first and then loads the stored values into the widgets.
 * Moving the quality bar stores the new value at once and updates its label, and the switch stores
 * the scaling flag. A second bar shows the default quality and is disabled, so it is display only.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrolor.ieulite.IEU_ITS;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;

public class ImageQualityFragment extends BaseFragment {
    public static String fragmentName = ImageQualityFragment.class.getName();

    // 위젯
    private TextView valueView;
    private SeekBar qualitySeek, defaultQualitySeek;
    private MP_SettingCell scalingCell;

    @Override
    public String getFragmentTag() {
        return fragmentName;
    }

    public static ImageQualityFragment newInstance() {
        return new ImageQualityFragment();
    }

    private void loadQuality() {
        // 수치
        int minValue = 0;
        int curValue = IEU_ITS.sharedITS().imageQuality();

        // 처리
        int seekValue = (int)(((float)(curValue - minValue) / 100.0f) * 100.0f);
        // The quality listener is already registered, so this call can run saveQuality. That
        // method stores nothing when the value matches what is already stored.
        qualitySeek.setProgress(seekValue);
        valueView.setText(String.valueOf(curValue));

        int defaultValue = IEU_ITS.sharedITS().defaultImageQuality();
        seekValue = (int)(((float)(defaultValue - minValue) / 100.0f) * 100.0f);
        defaultQualitySeek.setProgress(seekValue);
    }

    private void loadScaling() {
        boolean isChecked = IEU_ITS.sharedITS().scalingUp();
        scalingCell.setSwitchOn(isChecked);
    }

    private void saveQuality() {
        int minValue = 0, maxValue = 100;

        // 수치
        int seekValue = qualitySeek.getProgress();
        // Reverses loadQuality's mapping, e.g. progress 40 gives 40 * (100 - 0) / 100 + 0 = 40.
        int curValue = (seekValue * (maxValue - minValue)) / 100 + minValue;

        // 변동 있으면 수정 & 저장
        if (curValue != IEU_ITS.sharedITS().imageQuality()) {
            IEU_ITS.sharedITS().setImageQuality(curValue);
        }

        // 텍스트 처리
        valueView.setText(String.valueOf(curValue));
    }

    private void saveScaling() {
        // 변동 여부 처리
        boolean isEnabled = scalingCell.isSwitchOn();
        // Stores only on a real change, so the setSwitchOn call made during loading does not write
        // the same value back.
        if (isEnabled != IEU_ITS.sharedITS().scalingUp()) IEU_ITS.sharedITS().setScalingUp(isEnabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment 로드
        return inflater.inflate(R.layout.mp_image_quality_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        // super
        super.onViewCreated(v, savedInstance);

        // 변수
        valueView = v.findViewById(R.id.valueView);
        qualitySeek = v.findViewById(R.id.qualitySeek);
        defaultQualitySeek = v.findViewById(R.id.defaultQualitySeek);
        scalingCell = v.findViewById(R.id.scalingCell);

        // 현재 품질
        qualitySeek.setMax(100);
        qualitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saveQuality();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // 무시
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // 무시
            }
        });

        // 기본 품질
        defaultQualitySeek.setMax(100);
        // Disabled so the user cannot drag it; it only shows the default quality.
        defaultQualitySeek.setEnabled(false);

        // 스케일링
        scalingCell.setTitleText(getString(R.string.image_scaling));
        scalingCell.setAccessory(MP_SettingCell.Accessory.Switch);
        scalingCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveScaling();
            }
        });

        // 설정 불러오기
        loadQuality();
        // Loading runs after the listeners are set, so the initial values also pass through
        // saveQuality and saveScaling, which skip values that have not changed.
        loadScaling();
    }

    @Override public void onResume() {
        // super
        super.onResume();

        // 타이틀
        setTitle(getString(R.string.image_quality));
    }
}
