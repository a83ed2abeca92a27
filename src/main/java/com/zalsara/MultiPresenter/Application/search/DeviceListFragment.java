/*
 * Lists devices from the connection history, lets the user connect to one, and in edit mode lets
 * them mark several. On each refresh the adapter copies SearchManager.findHistoryDevices into its
 * own list. Refresh runs on resume, on reset, on clearing the selection, and on local broadcasts
 * about found devices, selection changes and failed connects. The receiver is registered in
 * onResume and removed in onPause, so updates arrive only while the fragment is resumed, and each
 * resume restarts the history search. The list height is recomputed when the view size changes or
 * the panel height is set.
 */
package com.zalsara.MultiPresenter.Application.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrolor.ieulite.IEU_Device;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Application.device.pin.DeviceSelectBaseFragment;
import com.zalsara.MultiPresenter.Common.ListTouchListener;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.SearchManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 接続履歴フラグメント
 */
public class DeviceListFragment extends DeviceSelectBaseFragment {
    public static String TAG = DeviceListFragment.class.getName();

    private ListView listView;
    private DeviceListAdapter adapter;
    /**
     * Kept in memory, not in saved instance state. It carries the scroll position from onPause to
     * the next onResume of this same instance.
     */
    private Bundle scrollState = new Bundle();
    private Size lastSize;
    /**
     * Runs on every layout pass of the fragment view. Comparing with lastSize limits
     * updateListLayout to real size changes, because that method sets new layout params, which
     * cause further layout passes.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Size size = new Size(listView.getWidth(), listView.getHeight());

            if (!size.equals(lastSize)) {
                updateListLayout();
                lastSize = size;
            }
        }
    };

    /**
     * ブロードキャストレシーバー
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Found-device updates and selection changes only need a redraw. A failed connect
            // resets the screen, which also restarts the history search.
            if (intent.getAction().equals("MP_SearchManagerDidUpdateFoundDevices")
                    || intent.getAction().equals("MP_SearchManagerDidChangeSelect")) {
                // 取得データの更新完了
                if (adapter != null) adapter.refresh();

            } else if (intent.getAction().equals("MP_IEUManagerDidEndConnectFailed")) {
                onReset();
            }
        }
    };

    public static DeviceListFragment newInstance() {
        return new DeviceListFragment();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * 画面の初期化を行います
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle 保存データ
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_list, container, false);
    }

    /**
     * ビューの初期化処理
     *
     * @param view View
     * @param savedInstanceState Bundle 保存データ
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.listView);
        // The adapter exists only after the view is created. onResume, onReset and clearSelection
        // use it without a null check, so they rely on this having run.
        adapter = new DeviceListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        listView.setOnTouchListener(new ListTouchListener());
        // A zero size makes the first measured layout, say 1080x600, count as a change and run
        // updateListLayout once.
        lastSize = new Size(0, 0);
        // Added on the root view and removed in onDestroyView with the same listener object.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDestroyView() {
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Unregistered first, so no broadcast refreshes the adapter while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        saveScrollPosition(scrollState);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh runs before the scroll restore, so the adapter already holds the rows the saved
        // position refers to. On the first resume the bundle is empty, getInt returns 0 for both
        // keys, and the list starts at the top.
        adapter.refresh();
        restoreScrollPosition(scrollState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("MP_SearchManagerDidUpdateFoundDevices");
        filter.addAction("MP_SearchManagerDidChangeSelect");
        filter.addAction("MP_IEUManagerDidEndConnectFailed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        // MEMO: 一覧の更新を行う
        SearchManager.getInstance().startSearchByHistory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancelled() {
        super.onCancelled();

        // MEMO: 表示の初期化
        onReset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReset() {
        super.onReset();

        // MEMO: 更新処理の再開
        SearchManager.getInstance().startSearchByHistory();
        // Restarting the search and then refreshing brings the list back to the current history
        // after a cancel or a failed connect.
        adapter.refresh();
    }

    /**
     * 選択を解除します
     */
    @Override
    public void clearSelection() {
        super.clearSelection();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Rows are redrawn because each getView reads the selected state from
        // SearchManager.isSelected.
        adapter.refresh();
    }

    private void saveScrollPosition(Bundle state) {
        if(state != null) {
            state.putInt("firstVisiblePosition", listView.getFirstVisiblePosition());
            // The offset is the top of the first visible child, which is negative when that row is
            // partly scrolled off. An empty list stores 0. For example, row 5 with 40 pixels
            // hidden saves 5 and -40, and setSelectionFromTop puts it back the same way.
            state.putInt("offset", listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0);
        }
    }

    private void restoreScrollPosition(Bundle state) {
        if(state != null) {
            int firstVisiblePosition = state.getInt("firstVisiblePosition");
            int offset = state.getInt("offset");
            listView.setSelectionFromTop(firstVisiblePosition, offset);
        }
    }

    @Override
    public void setPanelHeight(int height) {
        super.setPanelHeight(height);
        // The landscape list height depends on panelHeight, so the layout is recomputed on
        // every change.
        updateListLayout();
    }

    /**
     * Unlike the pin dialog's holder, this one also keeps the container, whose selected and
     * enabled states are set per row.
     */
    class ViewHolder {
        View container;
        ImageView checkIcon;
        ImageView selectIcon;
        TextView nameText;
        TextView ipText;
        TextView resolutionText;
        TextView stateText;
        TextView dateText;
        Button connectButton;
    }

    /**
     * リストの表示サイズを更新します
     */
    public void updateListLayout() {
        // MEMO: 選択時のレイアウト変更を行う

        if(getActivity() != null) {
            // Needs an attached activity, since getResources depends on it. In portrait the list
            // simply fills its parent.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                int rowHeight = (int) getResources().getDimension(R.dimen.default_device_info_height);

                int minHeight = 3 * rowHeight;

                // The landscape height is the larger of three rows and the panel height. With
                // 80-pixel rows, a panel of 200 gives 240 and a panel of 500 gives 500.
                listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(minHeight, panelHeight)));
            }
        }

    }

    /**
     * 接続履歴デバイスのリスト表示アダプター
     * 
     */
    private class DeviceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;
        /**
         * Positions, counts and clicks all index into this list, which only refresh replaces.
         */
        private ArrayList<IEU_Device> devices = new ArrayList<IEU_Device>();

        public DeviceListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * リストの更新を行います
         */
        public void refresh() {
            // Clear then addAll keeps the same list object. notifyDataSetChanged then tells the
            // ListView that every position may have changed.
            devices.clear();
            devices.addAll(SearchManager.getInstance().findHistoryDevices());

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public IEU_Device getItem(int position) {
            return devices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.cell_device, null);
                holder = new ViewHolder();

                holder.container = row.findViewById(R.id.container);
                holder.checkIcon = row.findViewById(R.id.checkIcon);
                holder.selectIcon = row.findViewById(R.id.selectIcon);
                holder.nameText = row.findViewById(R.id.nameText);
                holder.ipText  = row.findViewById(R.id.ipText);
                holder.resolutionText = row.findViewById(R.id.resolutionText);
                holder.stateText = row.findViewById(R.id.stateText);
                holder.dateText = row.findViewById(R.id.dateText);
                holder.connectButton = row.findViewById(R.id.connectButton);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            IEU_Device data = getItem(position);
            if (data != null) {
                holder.checkIcon.setVisibility(View.GONE);
                holder.connectButton.setVisibility(View.GONE);
                // The select icon appears only in edit mode.
                holder.selectIcon.setVisibility((isEditMode() ? View.VISIBLE : View.GONE));

                holder.nameText.setText(data.name());
                holder.ipText.setText(data.ipV4AddrStr());
                holder.resolutionText.setText(data.strResolution());
                holder.stateText.setText(data.searchStateStr());

                // A connection from the same day shows only the time. An older one shows the date
                // in year/month/day form.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy/MM/dd");

                if (AppUtils.isSameDay(data.lastConnectedDate())) {
                    holder.dateText.setText(format.format(data.lastConnectedDate()));
                } else {
                    holder.dateText.setText(fullFormat.format(data.lastConnectedDate()));
                }

                // Unavailable devices stay listed but are shown disabled on the row, the select
                // icon and the container.
                row.setEnabled(data.isAvailable());

                // Selection comes from SearchManager, not from the ListView choice state, so the
                // highlight follows SearchManager after each refresh.
                holder.selectIcon.setSelected(SearchManager.getInstance().isSelected(data));
                holder.selectIcon.setEnabled(isEnabled(position));

                holder.container.setSelected(SearchManager.getInstance().isSelected(data));
                holder.container.setEnabled(data.isAvailable());
            }
            return row;
        }

        @Override
        public boolean isEnabled(int position) {
            // Null or unavailable devices are disabled, so ListView passes none of their taps to
            // onItemClick, in either mode.
            if (getItem(position) != null) {
                return getItem(position).isAvailable();
            }
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode a tap toggles the device in the selection. Otherwise it
            // selects the device, which connects it.
            if (isEditMode()) {
                toggleSelection(getItem(position));
            } else {
                selectDevice(getItem(position));
            }
        }
    }
}
