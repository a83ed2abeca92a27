/*
 * Turns a keypad of twelve buttons into integer key events. setup tags each button with a number
 * and gives all of them one shared click handler, which passes the clicked button's tag to a
 * PadKeyListener. Digit buttons carry their own digit 0-9, the back-space button carries 11, and
 * the float button carries either 12 (shown as ".") or 10, chosen by setup's argument. setup must
 * run after the buttons are inflated and before taps are expected.
 */
package com.zalsara.MultiPresenter.AppCommon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalsara.MultiPresenter.R;

public class MP_NumberPad extends FrameLayout {
    public interface PadKeyListener {
        void onKeyPressed(int key);
    }

    private MP_NumberPad.PadKeyListener keyListener;

    /**
     * One handler serves every key; it unboxes the view's Integer tag, so it works only for views
     * that setup has tagged.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer actionCode = (Integer)v.getTag();
            if (keyListener != null) keyListener.onKeyPressed(actionCode);
        }
    };

    public MP_NumberPad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until a listener is set, or after null is set, taps are dropped.
     */
    public void setOnPadKeyListener(MP_NumberPad.PadKeyListener listener) { keyListener = listener; }

    public void setup(boolean float_value) {
        this.findViewById(R.id.mp_number_0).setTag(0);
        this.findViewById(R.id.mp_number_0).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_1).setTag(1);
        this.findViewById(R.id.mp_number_1).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_2).setTag(2);
        this.findViewById(R.id.mp_number_2).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_3).setTag(3);
        this.findViewById(R.id.mp_number_3).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_4).setTag(4);
        this.findViewById(R.id.mp_number_4).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_5).setTag(5);
        this.findViewById(R.id.mp_number_5).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_6).setTag(6);
        this.findViewById(R.id.mp_number_6).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_7).setTag(7);
        this.findViewById(R.id.mp_number_7).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_8).setTag(8);
        this.findViewById(R.id.mp_number_8).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_9).setTag(9);
        this.findViewById(R.id.mp_number_9).setOnClickListener(clickListener);

        // With float_value true, the key is relabelled "." and reports 12; otherwise it keeps its
        // label from the layout and reports 10.
        if (float_value) {
            this.findViewById(R.id.mp_number_float).setTag(12);
            ((Button)this.findViewById(R.id.mp_number_float)).setText(".");
        }
        else {
            this.findViewById(R.id.mp_number_float).setTag(10);
        }

        this.findViewById(R.id.mp_number_float).setOnClickListener(clickListener);

        this.findViewById(R.id.mp_number_back_space).setTag(11);
        this.findViewById(R.id.mp_number_back_space).setOnClickListener(clickListener);
    }
}
