/*
 * Shows a pointer picker made of a horizontal list of the items from PointerResources.getPointers
 * and a seek bar for display scale. Each item is drawn with on and off images that switch with its
 * selected state. Views are bound in onFinishInflate. Tapping an item stores it as
 * selectedPointer, tells the PointerSelectionListener and rebinds the list so the highlight moves.
 * The seek bar maps progress 0 to 100 onto a scale of 0 to 2, and setPointerScale applies the
 * inverse. Because setting progress fires the seek bar callback, setPointerScale also reaches the
 * listener, while setPointerIndex changes only the highlight.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.PointerResources;

import java.util.ArrayList;

public class MP_PointerToolView extends FrameLayout {
    /**
     * Callbacks for the owner. Each call is skipped while no listener is set.
     */
    public interface PointerSelectionListener {
        /**
         * ポインタが選択された
         * @param pointer ポインタ
         */
        void onPointerSelected(PointerItem pointer);

        /**
         * カーソルの表示サイズが変更された
         *
         * @param scale カーソル表示サイズ
         */
        void onPointerScaleChanged(float scale);
    }

    private SeekBar sizeSeekBar;
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Null until bindViews runs, and indexOfPointer, pointerAt and setPointerIndex all go through
     * it.
     */
    private PointerAdapter adapter;
    private PointerSelectionListener listener;
    /**
     * Compared by identity when items are bound, so it must be one of the list's own instances to
     * be highlighted.
     */
    private PointerItem selectedPointer;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性値
     */
    public MP_PointerToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only stores the context. Binding waits until the children are inflated.
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * 指定したPointerを選択する
     * @param pointer Pointer
     */
    private void selectPointer(PointerItem pointer) {
        // Tap path: store the pointer, then notify. The caller rebinds the list afterwards.
        selectedPointer = pointer;
        if (listener != null)
            listener.onPointerSelected(pointer);
    }

    /**
     * 指定したアイテムのインデックスを取得する
     * @param pointer 指定アイテム
     * @return インデックス
     */
    public int indexOfPointer(PointerItem pointer) {
        // Returns -1 when the item is not in the list.
        return adapter.indexOf(pointer);
    }

    /**
     * 指定したインデックスのアイテムを取得する
     * @param index インデックス
     * @return アイテム
     */
    public PointerItem pointerAt(int index) {
        // An index outside 0 to size minus 1 throws IndexOutOfBoundsException.
        return adapter.getPointer(index);
    }

    /**
     * ビューをバインドする
     */
    public void bindViews() {
        sizeSeekBar = findViewById(R.id.pointer_size_bar);
        recyclerView = findViewById(R.id.pointer_list);

        // Fixes the range to 0 to 100, which the scale formulas below assume.
        sizeSeekBar.setMax(100);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress onto 0 to 2: 50 gives 1.0 and 100 gives 2.0. Programmatic
                // setProgress calls also land here.
                float scale = progress * 2.0f /100;
                if (listener != null)
                    listener.onPointerScaleChanged(scale);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps the list it receives as is, without copying it.
        adapter = new PointerAdapter(context, PointerResources.getPointers());
        recyclerView.setAdapter(adapter);
    }

    /**
     * リスナを設定する
     * @param listener リスナ
     */
    public void setOnEventListener(PointerSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * 指定のポインタを選択する
     * @param position インデックス
     */
    public void setPointerIndex(int position) {
        // Changes the highlight without calling the listener. An out-of-range position throws
        // before anything changes.
        selectedPointer = adapter.getPointer(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Pointerの表示サイズを設定する
     * @param scale 表示サイズ
     */
    public void setPointerScale(float scale) {
        // Inverse of the seek bar mapping, truncated. For example, 1.0 gives 50 and 0.75 gives 37.
        // SeekBar clamps values above 2 to the max of 100.
        int value = (int) (scale * 100.0f / 2.0f);
        sizeSeekBar.setProgress(value);
    }

    /**
     * ポインタのアダプタ
     */
    private class PointerAdapter extends RecyclerView.Adapter<PointerAdapter.PointerViewHolder> {
        class PointerViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;

            /**
             * コンストラクタ
             * @param v アイテムのビュー
             */
            public PointerViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.pointer_item_image);
            }
        }

        private LayoutInflater inflater;
        /**
         * The list held by this adapter, which the view's index lookups also use.
         */
        private ArrayList<PointerItem> pointers;
        private RecyclerView recyclerView;

        /**
         * コンストラクタ
         * @param context コンテキスト
         */
        public PointerAdapter(Context context, ArrayList<PointerItem> pointers) {
            this.inflater = LayoutInflater.from(context);
            this.pointers = pointers;
        }

        @Override
        public PointerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.mp_pointer_tool_pointer_item, parent, false);
            // Main Item
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recyclerView != null) {
                        // The list never changes, so the position shown is the item's, also while
                        // a refresh waits for the next layout.
                        int position = recyclerView.getChildLayoutPosition(v);
                        PointerItem pointer = pointers.get(position);
                        selectPointer(pointer);
                        // A full rebind is needed because both the old and the new item change
                        // their selected state.
                        notifyDataSetChanged();
                    }
                }
            });
            return new PointerViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PointerViewHolder holder, int position) {
            PointerItem pointer = pointers.get(position);
            // Built fresh on each bind. The selected state shows the pointer's on image and any
            // other state its off image, both found by pointer name.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(PointerResources.getButtonOnId(context, pointer.name)));
            drawable.addState(new int [] { -android.R.attr.state_selected }, getResources().getDrawable(PointerResources.getButtonOffId(context, pointer.name)));
            holder.icon.setImageDrawable(drawable);
            // Identity check against the view's current selection drives which image the drawable
            // shows.
            holder.icon.setSelected(pointer == selectedPointer);
        }

        @Override
        public int getItemCount() {
            return pointers.size();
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

        /**
         * 指定したアイテムのインデックスを取得する
         * @param pointer 指定アイテム
         * @return インデックス
         */
        public int indexOf(PointerItem pointer) {
            // Relies on ArrayList.indexOf, which compares with equals and returns -1 when absent.
            return pointers.indexOf(pointer);
        }

        /**
         * 指定したインデックスのアイテムを取得する
         * @param index インデックス
         * @return アイテム
         */
        public PointerItem getPointer(int index) {
            return pointers.get(index);
        }
    }
}
