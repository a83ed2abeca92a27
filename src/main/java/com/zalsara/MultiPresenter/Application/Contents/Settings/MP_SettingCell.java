/*
 * Drives a settings row whose child views come from its inflated layout: title and detail text,
 * three accessory indicators, a check icon, a selection icon, a left check box and a switch. Child
 * references are looked up in onFinishInflate, so every getter and setter needs inflation to have
 * finished first. Fragments build each row through setAccessory, setTitleText and the switch
 * methods.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsara.MultiPresenter.R;

public class MP_SettingCell extends FrameLayout {
    // 위젯
    private TextView titleView, detailView;
    private View switchIndicator, checkIndicator, detailIndicator, leftCheckBox;
    private ImageView checkedIcon, selectedIcon;
    private Switch toggleSwitch;

    public MP_SettingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSwitchOn() {
        return toggleSwitch.isChecked();
    }

    public String getDetailText() {
        return (String)detailView.getText();
    }

    public String getTitleText() {
        return (String)titleView.getText();
    }

    @Override protected void onFinishInflate() {
        // super
        super.onFinishInflate();

        // 위젯 처리
        titleView = findViewById(R.id.titleView);
        detailIndicator = findViewById(R.id.detailIndicator);
        checkIndicator = findViewById(R.id.checkIndicator);
        switchIndicator = findViewById(R.id.switchIndicator);
        detailView = findViewById(R.id.detailView);
        checkedIcon = findViewById(R.id.checkedIcon);
        toggleSwitch = findViewById(R.id.toggleSwitch);
        leftCheckBox = findViewById(R.id.left_check_box);
        selectedIcon = findViewById(R.id.selectedIcon);
    }

    public void setAccessory(Accessory accessoryType) {
        // 종류에 따라 처리
        detailIndicator.setVisibility(accessoryType == Accessory.Detail ? VISIBLE : GONE);
        switchIndicator.setVisibility(accessoryType == Accessory.Switch ? VISIBLE : GONE);
        checkIndicator.setVisibility(accessoryType == Accessory.Check ? VISIBLE : GONE);
    }

    public void setChecked(boolean checked) {
        // 체크 처리
        checkedIcon.setVisibility(checked? VISIBLE : INVISIBLE);
        selectedIcon.setSelected(checked);
    }

    public void setDetailText(String text) {
        // 부제 처리
        detailView.setText(text);
    }

    public void setLeftCheckMode(boolean leftCheck) {
        // 왼쪽 체크박스 여부 처리
        leftCheckBox.setVisibility(leftCheck ? VISIBLE : GONE);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // 스위치 여부 처리
        toggleSwitch.setOnCheckedChangeListener(listener);
    }

    public void setSwitchOn(boolean on) {
        // 스위치 처리
        toggleSwitch.setChecked(on);
    }

    public void setTitleText(String text) {
        // 제목 처리
        titleView.setText(text);
    }

    public enum Accessory {
        None, Detail, Check, Switch
    }
}
