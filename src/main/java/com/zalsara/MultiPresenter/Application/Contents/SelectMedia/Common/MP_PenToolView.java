/*
 * Runs a pen and eraser tool panel. After inflation it finds its child views, wires the click and
 * seek bar handlers, and fills a horizontal palette list with sixteen fixed color options. The
 * view holds the mode, the pen and eraser sizes, the palette choice, the custom color flag and the
 * three color channels. User actions and most public setters store a value, call refreshToolState
 * to redraw the buttons and panels, then tell the PenToolListener. setPalletColor only stores the
 * choice and redraws the list. Views exist only after onFinishInflate, so setters that touch them
 * must not run before it.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.PenToolConstants.ColorOption;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.PenToolConstants.PenMode;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.PenToolConstants.PenSize;
import com.zalsara.MultiPresenter.R;

import java.util.ArrayList;

public class MP_PenToolView extends FrameLayout {
    /**
     * Callbacks sent to the owner of the panel. Each call is guarded by a null check, so until
     * setOnEventListener is called the events are dropped.
     */
    public interface PenToolListener {
        /**
         * 戻るボタンが押下された
         */
        void onBackClicked();

        /**
         * エディットカラーが変更された
         * @param rgba エディットカラー
         */
        void onEditColorChanged(int rgba);

        /**
         * ペンのモードが変更された
         * @param mode ペンのモード
         */
        void onPenModeChanged(PenMode mode);

        /**
         * ペンの太さが変更された
         * @param size ペンの太さ
         */
        void onPenSizeChanged(PenSize size);

        /**
         * 消しゴムの太さが変更された
         * @param size 消しゴムの太さ
         */
        void onEraserSizeChanged(PenSize size);

        /**
         * パレットのカラーが選択された
         * @param colorOption カラーオプション
         */
        void onPaletteColorSelected(ColorOption colorOption);
    }

    /**
     * Child views found by bindViews. They stay null until onFinishInflate has run.
     */
    private Button backButton;
    /**
     * The five size buttons serve both pen and eraser. Which size field a click writes depends on
     * penMode at the moment of the click.
     */
    private Button sizeButton1, sizeButton2, sizeButton3, sizeButton4, sizeButton5;
    private Button modeButton;
    /**
     * Shown only in Pen mode and hidden in any other mode, including a null mode.
     */
    private View penOptionsPanel;

    /**
     * colorPreview shows getEditColor. The custom and preset panels are never visible together;
     * customColorMode picks one.
     */
    private View colorPreview, customColorPanel, presetColorPanel;
    private RecyclerView paletteList;
    private SeekBar redSeekBar, greenSeekBar, blueSeekBar;

    private PaletteAdapter paletteAdapter;

    private Context context;
    private PenToolListener listener;

    /**
     * These start null. Until they are set, refreshToolState takes the eraser branch because null
     * is not Pen, and no size button is marked selected.
     */
    private PenMode penMode;
    private PenSize penSize;
    private PenSize eraserSize;

    /**
     * A null value means no swatch shows the selection marker.
     */
    private ColorOption paletteColor;
    private boolean customColorMode;
    /**
     * Custom color channels, each driven by one seek bar. They start at 0, so getEditColor starts
     * as opaque black.
     */
    private int editRed, editGreen, editBlue;


    /**
     * One listener shared by the three channel bars, which it tells apart by identity. The preview
     * updates on every progress change, including changes made by setProgress in setEditColor, but
     * the owner is told only when a drag ends.
     */
    private final SeekBar.OnSeekBarChangeListener
            seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.equals(redSeekBar))
                editRed = progress;
            else if (seekBar.equals(greenSeekBar))
                editGreen = progress;
            else if (seekBar.equals(blueSeekBar))
                editBlue = progress;
            updatePreviewColor();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports once per drag, with the final color, rather than once per step.
            if (listener != null)
                listener.onEditColorChanged(getEditColor());
        }
    };



    /**
     * Only keeps the context. The children do not exist yet, so binding waits for onFinishInflate.
     */
    public MP_PenToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * 選択中のパレットの色を選択する
     * @param colorOption パレットの色
     */
    private void selectPaletteColor(ColorOption colorOption) {
        // Unlike setPalletColor, this notifies the listener. Swatch taps use it.
        this.paletteColor = colorOption;
        if (listener != null)
            listener.onPaletteColorSelected(colorOption);
    }

    /**
     * カスタムカラーパネルを更新する
     */
    private void updateCustomPanel() {
        // Shows exactly one of the two color panels.
        if (customColorMode) {
            customColorPanel.setVisibility(VISIBLE);
            presetColorPanel.setVisibility(GONE);
        }
        else {
            customColorPanel.setVisibility(GONE);
            presetColorPanel.setVisibility(VISIBLE);
        }
    }

    private void updatePreviewColor() {
        colorPreview.setBackgroundColor(getEditColor());
    }

    /**
     * Finds the children by id and installs the handlers. It ends with refreshToolState, so the
     * controls match whatever mode and sizes are set at that moment. Calling it again replaces the
     * adapter and every handler.
     */
    public void bindViews() {
        backButton = findViewById(R.id.back_button);
        sizeButton1 = findViewById(R.id.size_button_1);
        sizeButton2 = findViewById(R.id.size_button_2);
        sizeButton3 = findViewById(R.id.size_button_3);
        sizeButton4 = findViewById(R.id.size_button_4);
        sizeButton5 = findViewById(R.id.size_button_5);
        modeButton = findViewById(R.id.mode_button);
        // Held as locals because only their click handlers are needed.
        View customButton = findViewById(R.id.custom_button);
        View presetButton = findViewById(R.id.preset_button);

        penOptionsPanel = findViewById(R.id.pen_options_panel);
        presetColorPanel = findViewById(R.id.pallet_color_panel);
        customColorPanel = findViewById(R.id.custom_color_panel);

        paletteList = findViewById(R.id.pallet_list);
        redSeekBar = findViewById(R.id.red_level_bar);
        greenSeekBar = findViewById(R.id.green_level_bar);
        blueSeekBar = findViewById(R.id.blue_level_bar);
        colorPreview = findViewById(R.id.custom_color_sample);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onBackClicked();
            }
        });

        sizeButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes by mode. In Pen mode Size1 goes to penSize; in Eraser mode, or with no
                // mode set, it goes to eraserSize.
                if (penMode == PenMode.Pen)
                    setPenSize(PenSize.Size1);
                else
                    setEraserSize(PenSize.Size1);
            }
        });

        sizeButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (penMode == PenMode.Pen)
                    setPenSize(PenSize.Size2);
                else
                    setEraserSize(PenSize.Size2);
            }
        });

        sizeButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (penMode == PenMode.Pen)
                    setPenSize(PenSize.Size3);
                else
                    setEraserSize(PenSize.Size3);
            }
        });

        sizeButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (penMode == PenMode.Pen)
                    setPenSize(PenSize.Size4);
                else
                    setEraserSize(PenSize.Size4);
            }
        });

        sizeButton5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (penMode == PenMode.Pen)
                    setPenSize(PenSize.Size5);
                else
                    setEraserSize(PenSize.Size5);
            }
        });

        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mode. A null mode is not Pen, so the first click sets Pen.
                setPenMode(penMode == PenMode.Pen ? PenMode.Eraser : PenMode.Pen);
            }
        });


        // カラーパレットセットアップ
        paletteList.setHasFixedSize(true);
        // Horizontal list, so the swatches scroll sideways.
        LinearLayoutManager colorPaletteLayoutManager = new LinearLayoutManager(getContext());
        colorPaletteLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        paletteList.setLayoutManager(colorPaletteLayoutManager);
        paletteAdapter = new PaletteAdapter(context);
        paletteList.setAdapter(paletteAdapter);


        // カスタムカラーセットアップ
        redSeekBar.setOnSeekBarChangeListener(seekBarListener);
        greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
        blueSeekBar.setOnSeekBarChangeListener(seekBarListener);

        customButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering custom mode reports the current edit color right away, without waiting
                // for a seek bar drag.
                customColorMode = true;
                updateCustomPanel();
                if (listener != null)
                    listener.onEditColorChanged(getEditColor());
            }
        });

        presetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the stored palette choice, which is still null if no swatch has been
                // picked.
                customColorMode = false;
                updateCustomPanel();
                if (listener != null)
                    listener.onPaletteColorSelected(paletteColor);
            }
        });

        refreshToolState();
    }

    /**
     * ツールの状態を更新の実行
     */
    public void refreshToolState() {
        // Redraws the controls from the fields alone and makes no listener calls. Example: with
        // mode Eraser and eraserSize Size3, only sizeButton3 is selected, all five buttons get
        // eraser images, and the pen options panel is hidden.
        if (penMode == PenMode.Pen) {
            sizeButton1.setSelected(penSize == PenSize.Size1);
            sizeButton2.setSelected(penSize == PenSize.Size2);
            sizeButton3.setSelected(penSize == PenSize.Size3);
            sizeButton4.setSelected(penSize == PenSize.Size4);
            sizeButton5.setSelected(penSize == PenSize.Size5);
            sizeButton1.setBackgroundResource(R.drawable.pen_size_1_on);
            sizeButton2.setBackgroundResource(R.drawable.pen_size_2_on);
            sizeButton3.setBackgroundResource(R.drawable.pen_size_3_on);
            sizeButton4.setBackgroundResource(R.drawable.pen_size_4_on);
            sizeButton5.setBackgroundResource(R.drawable.pen_size_5_on);
            modeButton.setBackgroundResource(R.drawable.pen_icon_on);
            penOptionsPanel.setVisibility(View.VISIBLE);
        }
        else {
            sizeButton1.setSelected(eraserSize == PenSize.Size1);
            sizeButton2.setSelected(eraserSize == PenSize.Size2);
            sizeButton3.setSelected(eraserSize == PenSize.Size3);
            sizeButton4.setSelected(eraserSize == PenSize.Size4);
            sizeButton5.setSelected(eraserSize == PenSize.Size5);
            sizeButton1.setBackgroundResource(R.drawable.eraser_size_1_off);
            sizeButton2.setBackgroundResource(R.drawable.eraser_size_2_off);
            sizeButton3.setBackgroundResource(R.drawable.eraser_size_3_off);
            sizeButton4.setBackgroundResource(R.drawable.eraser_size_4_off);
            sizeButton5.setBackgroundResource(R.drawable.eraser_size_5_off);
            modeButton.setBackgroundResource(R.drawable.eraser_icon_off);
            penOptionsPanel.setVisibility(View.GONE);
        }
        // Runs in both modes, so the color panels and the preview stay in step with the state.
        updateCustomPanel();
        updatePreviewColor();
    }

    /**
     * エディットカラーを取得する
     * @return エディットカラー
     */
    public int getEditColor() {
        // Color.rgb sets alpha to 255. For example, red 255, green 128 and blue 0 give 0xFFFF8000.
        return Color.rgb(editRed, editGreen, editBlue);
    }

    /**
     * 消しゴムのサイズを取得する
     * @return 消しゴムのサイズ
     */
    public PenSize getEraserSize() {
        return eraserSize;
    }

    /**
     * ペンのモードを取得する
     * @return ペンのモード
     */
    public PenMode getMode() {
        return penMode;
    }

    /**
     * 選択中のパレットカラーを取得する
     * @return 選択中のパレットカラー
     */
    public int getPalletColor() {
        // Resolves the stored option through PenToolConstants. getPalletColorIndex returns the
        // option itself.
        return PenToolConstants.getPaletteColor(context, paletteColor);
    }

    /**
     * 選択中のパレットカラーのインデックスを取得する
     * @return 選択中のパレットカラーのインデックス
     */
    public ColorOption getPalletColorIndex() {
        // Returns the stored option itself, not a number.
        return paletteColor;
    }

    /**
     * ペンのサイズを取得する
     * @return ペンのサイズ
     */
    public PenSize getPenSize() {
        return penSize;
    }

    /**
     * カスタムカラーモードかを返す
     * @return カスタムカラーモードか
     */
    public boolean isCustomColorMode() {
        return customColorMode;
    }

    /**
     * 指定した色をエディットカラーとして設定する
     * @param rgba 設定する色
     */
    public void setEditColor(int rgba) {
        // The alpha of the argument is dropped and only the three channels are kept. The
        // setProgress calls trigger seekBarListener, which writes the same channel values again,
        // and the single listener call comes at the end.
        editRed = Color.red(rgba);
        editGreen = Color.green(rgba);
        editBlue = Color.blue(rgba);
        redSeekBar.setProgress(editRed);
        greenSeekBar.setProgress(editGreen);
        blueSeekBar.setProgress(editBlue);
        updatePreviewColor();
        if (listener != null)
            listener.onEditColorChanged(getEditColor());
    }

    /**
     * 消しゴムのサイズを設定する
     * @param size 消しゴムのサイズ
     */
    public void setEraserSize(PenSize size) {
        // Stores, redraws, then notifies, even when the size is unchanged.
        eraserSize = size;
        refreshToolState();
        if (listener != null)
            listener.onEraserSizeChanged(eraserSize);
    }

    /**
     * リスナを設定する
     * @param listener リスナ
     */
    public void setOnEventListener(PenToolListener listener) {
        this.listener = listener;
    }

    /**
     * パレットのカラーを選択する
     * @param colorOption カラーオプション
     */
    public void setPalletColor(ColorOption colorOption) {
        // Does not notify the listener. The full rebind moves the selection marker.
        this.paletteColor = colorOption;
        paletteAdapter.notifyDataSetChanged();
    }

    /**
     * ペンのモードを設定する
     * @param mode ペンのモード
     */
    public void setPenMode(PenMode mode) {
        // The listener gets the new mode after the buttons have already been redrawn.
        penMode = mode;
        refreshToolState();
        if (listener != null)
            listener.onPenModeChanged(penMode);
    }

    /**
     * ペンのサイズを設定する
     * @param size ペンのサイズ
     */
    public void setPenSize(PenSize size) {
        // Same order as setEraserSize: store, refresh, notify.
        penSize = size;
        refreshToolState();
        if (listener != null)
            listener.onPenSizeChanged(penSize);
    }

    /**
     * パレットのアダプタ
     */
    private class PaletteAdapter extends RecyclerView.Adapter<PaletteAdapter.ColorViewHolder> {
        /**
         * Holds the swatch and its selection marker for one palette item.
         */
        class ColorViewHolder extends RecyclerView.ViewHolder {
            private View swatch;
            private ImageView selectedMarker;

            /**
             * コンストラクタ
             * @param v アイテムのビュー
             */
            public ColorViewHolder(View v) {
                super(v);
                swatch = v.findViewById(R.id.color_swatch);
                selectedMarker = v.findViewById(R.id.selected_marker);
            }
        }

        private LayoutInflater inflater;
        /**
         * Fixed order, so an adapter position maps directly to one option.
         */
        private ArrayList<ColorOption> colors = new ArrayList<>();
        private RecyclerView recyclerView;

        /**
         * コンストラクタ
         * @param context コンテキスト
         */
        public PaletteAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            colors.add(ColorOption.Color01);
            colors.add(ColorOption.Color02);
            colors.add(ColorOption.Color03);
            colors.add(ColorOption.Color04);
            colors.add(ColorOption.Color05);
            colors.add(ColorOption.Color06);
            colors.add(ColorOption.Color07);
            colors.add(ColorOption.Color08);
            colors.add(ColorOption.Color09);
            colors.add(ColorOption.Color10);
            colors.add(ColorOption.Color11);
            colors.add(ColorOption.Color12);
            colors.add(ColorOption.Color13);
            colors.add(ColorOption.Color14);
            colors.add(ColorOption.Color15);
            colors.add(ColorOption.Color16);
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, as RecyclerView adds the item itself.
            View v = inflater.inflate(R.layout.mp_pen_tool_pallet_grid_color_item,
                    parent, false);
            // Main Item
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // recyclerView is non-null only between onAttachedToRecyclerView and
                    // onDetachedFromRecyclerView. Clicks outside that window are ignored.
                    if (recyclerView == null)
                        return;
                    // The adapter position is NO_POSITION while an update is pending, and such
                    // clicks do nothing.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (position != RecyclerView.NO_POSITION) {
                        ColorOption colorOption = colors.get(position);
                        // Stores the choice and notifies the owner first, then the rebind moves
                        // the marker to the tapped item.
                        selectPaletteColor(colorOption);
                        notifyDataSetChanged();
                    }
                }
            });
            return new ColorViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            ColorOption colorOption = colors.get(position);
            // The swatch color is looked up on each bind rather than cached.
            int rgba = PenToolConstants.getPaletteColor(context, colorOption);
            holder.swatch.setBackgroundColor(rgba);
            // The marker shows only on the item equal to paletteColor, so a null choice shows no
            // marker.
            holder.selectedMarker.setVisibility(colorOption == paletteColor ?
                    View.VISIBLE : View.GONE);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            this.recyclerView = null;
        }
    }
}
