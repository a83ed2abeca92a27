/*
 * Lists the devices that SearchManager has found, with a header holding a manual-address button
 * and a scan button, and lets the user pick one device or, in edit mode, toggle several.
 * DeviceAdapter keeps its own copy of SearchManager.findDevices(), so each change reaches the
 * screen only through reloadDevices(). That happens on resume, reset and clearSelection, and on
 * the local broadcasts for found devices or a changed selection. A failed-connection broadcast
 * runs onReset, which restarts the search. onViewCreated must run before the other callbacks
 * because it creates deviceList, headerView and adapter. The receiver is active only between
 * onResume and onPause.
 */
package com.zalsara.MultiPresenter.Application.settings;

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

import com.zenrolor.ieulite.IEU_Device;
import com.zalsara.MultiPresenter.Application.tabs.MainTabFragment;
import com.zalsara.MultiPresenter.Application.device.connection.ImportSourceFragment;
import com.zalsara.MultiPresenter.Application.device.pin.DeviceSelectBaseFragment;
import com.zalsara.MultiPresenter.Common.ListTouchListener;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.SearchManager;

import java.util.ArrayList;

public class DeviceListFragment extends DeviceSelectBaseFragment  {


    /**
     * Assigned in onViewCreated; only scrollToTop checks it for null, and every other method
     * assumes the view already exists.
     */
    private ListView deviceList;
    private View headerView;
    private View manualEntryButton;
    private View scanButton;

    private DeviceAdapter adapter;
    /**
     * Last width and height seen by layoutListener, so a resize happens only when the list's size
     * really changes.
     */
    private Size lastSize;
    /**
     * Held by the fragment rather than the saved instance state, so the scroll position lasts
     * across pause and resume only while this instance lives.
     */
    private Bundle scrollState = new Bundle();


    public static DeviceListFragment newInstance() {
        DeviceListFragment deviceListFragment = new DeviceListFragment();
        return deviceListFragment;
    }

    /**
     * On the first resume the bundle is still empty, getInt returns 0 for both keys, and the list
     * is placed at the top.
     */
    private void restoreScroll(Bundle bundle) {
        if (bundle != null) {
            int position = bundle.getInt("firstVisiblePosition");
            int offset = bundle.getInt("offset");
            deviceList.setSelectionFromTop(position, offset);
        }
    }



    private void saveScroll(Bundle bundle) {
        if (bundle != null) {
            bundle.putInt("firstVisiblePosition", deviceList.getFirstVisiblePosition());
            // The first child's top is negative when that row is partly scrolled off, e.g. -20 for
            // a row moved 20 px up, and setSelectionFromTop(position, -20) puts it back. An empty
            // list stores 0.
            int offset = deviceList.getChildCount() > 0 ? deviceList.getChildAt(0).getTop() : 0;
            bundle.putInt("offset", offset);

        }
    }
    private void showScanScreen(){
        navigateTo(ImportSourceFragment.newInstance());

    }

    private void showManualEntry() {
        showDialog( IpAddressDialog.newInstance());

    }

    @Override
    public void onCancelled() {
        // Cancelling gets the same treatment as a reset, so the search restarts and the rows are
        // rebuilt.
        super.onCancelled();
        this.onReset();
    }

    @Override
    public void onReset() {
        super.onReset();
        // The search is restarted before the reload, so the adapter reads findDevices() after the
        // new search has been started.
        SearchManager.getInstance().startSelectSearch();
        adapter.reloadDevices();

    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        adapter.reloadDevices();
    }

    @Override
    public void setPanelHeight(int panelHeight) {
        super.setPanelHeight(panelHeight);
        // panelHeight feeds the landscape height, so the size is recomputed.
        this.updateListSize();
    }

    /**
     * The null check lets this run before the view exists. Position 0 is the header, because
     * header views count as list positions.
     */
    public void scrollToTop() {
        if (deviceList != null) {
            deviceList.setSelection(0);
        }
    }

    @Override
    public String getFragmentTag() {
        return MainTabFragment.TAG;
    }

    /**
     * Portrait fills the parent. In landscape the cast applies to rowHeight before multiplying: a
     * row of 60.5 and a header of 80 give 60 × 3 + 80 = 260. The height is never below
     * panelHeight.
     */
    public void updateListSize() {
        // Resources are read only while attached, because setPanelHeight can reach this method
        // when the fragment has no activity.
        if (getActivity() != null) {
            int orientation = this.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                deviceList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            } else {
                // In landscape the list is sized to the header plus three rows
                float rowHeight = getResources().getDimension(R.dimen.device_select_list_row_height);
                int rowTotal = 3;

                // The header's height is 0 until it has been laid out, so an early call gives only
                // the rows. layoutListener calls this again once the size settles.
                int listHeight = (int) rowHeight * rowTotal + headerView.getHeight();
                deviceList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(listHeight, this.panelHeight)));

            }
        }

    }

    /**
     * Compares against lastSize to stop a loop. Size A differs from 0x0, so the list is resized
     * and lastSize becomes A. The new params give size B, which runs one more resize. The next
     * pass sees B again and does nothing.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Size newSize = new Size(deviceList.getWidth(), deviceList.getHeight());
            if (!newSize.equals(lastSize)) {
                updateListSize();
                lastSize = newSize;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_device_tab, container, false);
    }


    @Override
    public void onDestroyView() {
        // Removes the listener from the same root observer that onViewCreated added it to, so it
        // cannot fire on a list that is gone.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Unregistered in onPause to pair with the registration in onResume, so no reload runs
        // while the fragment is in the background.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        saveScroll(scrollState);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded before the scroll is restored, so setSelectionFromTop has rows to position
        // against.
        adapter.reloadDevices();

        restoreScroll(scrollState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MP_SearchManagerDidUpdateFoundDevices");
        intentFilter.addAction("MP_SearchManagerDidChangeSelect");
        intentFilter.addAction("MP_IEUManagerDidEndConnectFailed");


        // The three actions are the ones connectionReceiver handles. Anything else reaching it
        // would match no branch.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, intentFilter);
        SearchManager.getInstance().startSelectSearch();


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deviceList = view.findViewById(R.id.device_list);

        // Added before setAdapter; ListView requires that order below API 19.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.view_device_list_header, null);
        deviceList.addHeaderView(headerView);
        manualEntryButton = headerView.findViewById(R.id.manual_entry_button);
        scanButton = headerView.findViewById(R.id.scan_button);

        adapter = new DeviceAdapter(getActivity());
        deviceList.setAdapter(adapter);
        // The adapter is also the click listener, so a click is mapped to the same devices list it
        // renders.
        deviceList.setOnItemClickListener(adapter);
        deviceList.setOnTouchListener(new ListTouchListener());
        manualEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualEntry();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanScreen();

            }
        });


        // Reset to 0x0 so the first real layout always counts as a change and sizes the list.
        lastSize = new Size(0, 0);
        getView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    /**
     * Adapter positions here exclude the header, because ListView wraps this adapter with its
     * header views. Only onItemClick has to subtract the header count.
     */
    private class DeviceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {


        private LayoutInflater inflater;
        /**
         * Replaced in whole by reloadDevices and never edited in place.
         */
        private ArrayList<IEU_Device> devices = new ArrayList<>();


        public DeviceAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public IEU_Device getItem(int position) {
            return devices.get(position);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it does not follow a device across reloads.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // ListView ignores clicks on disabled rows, so unavailable devices and null entries
            // cannot be selected or toggled.
            if (getItem(position) != null) {
                return getItem(position).isAvailable();
            } else {
                return false;
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // Inflated rows cache their child views in a ViewHolder tag, and recycled rows reuse
            // it instead of calling findViewById again.
            if (convertView == null) {
                view = inflater.inflate(R.layout.view_device_select_list_row, null);
                holder = new ViewHolder();
                holder.rowView = view.findViewById(R.id.item_container);
                holder.leftIcon = view.findViewById(R.id.left_icon);
                holder.rightIcon = view.findViewById(R.id.select_icon);
                holder.nameText = view.findViewById(R.id.name_text);
                holder.ipText = view.findViewById(R.id.ip_text);
                holder.resolutionText = view.findViewById(R.id.resolution_text);
                holder.stateText = view.findViewById(R.id.state_text);
                holder.extraText = view.findViewById(R.id.extra_text);
                holder.actionButton = view.findViewById(R.id.action_button);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            IEU_Device device = getItem(position);
            if (device != null) {
                holder.leftIcon.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.GONE);
                // The selection icon appears only in edit mode. The resolution appears only for
                // available devices.
                boolean showIcon = isEditMode();
                holder.rightIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                holder.extraText.setVisibility(View.GONE);
                holder.resolutionText.setVisibility(device.isAvailable() ? View.VISIBLE : View.GONE);
                holder.nameText.setText(device.name());
                holder.ipText.setText(device.ipV4AddrStr());
                holder.resolutionText.setText(device.strResolution());
                holder.stateText.setText(device.searchStateStr());
                // Selected and pressed both follow SearchManager's selection, so a chosen row
                // stays highlighted after the touch ends.
                holder.rowView.setSelected(SearchManager.getInstance().isSelected(device));
                holder.rowView.setPressed(SearchManager.getInstance().isSelected(device));
                holder.rowView.setEnabled(device.isAvailable());
                holder.rightIcon.setEnabled(device.isAvailable());
                holder.rightIcon.setSelected(SearchManager.getInstance().isSelected(device));
                view.setEnabled(device.isAvailable());

            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position includes the header rows
            int index = position - deviceList.getHeaderViewsCount();
            // With one header, a tap on list position 3 gives index 2, the third device.
            if (isEditMode()) {
                toggleSelection(getItem(index));
            } else {
                DeviceListFragment.this.selectDevice((getItem(index)));
            }
        }

        public void reloadDevices() {
            // Clearing and copying are followed by notifyDataSetChanged, so the ListView never
            // works from a stale count.
            devices.clear();
            devices.addAll(SearchManager.getInstance().findDevices());
            notifyDataSetChanged();
        }

        class ViewHolder {
            View rowView;
            ImageView leftIcon;
            ImageView rightIcon;
            TextView nameText;
            TextView ipText;
            TextView resolutionText;
            TextView stateText;
            TextView extraText;
            Button actionButton;

        }
    }

    /**
     * Found-device and selection broadcasts only rebuild the rows. A failed connection goes
     * through onReset, which also restarts the search.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MP_SearchManagerDidUpdateFoundDevices") ||
                    intent.getAction().equals("MP_SearchManagerDidChangeSelect")) {
                // Guards against a broadcast that arrives before onViewCreated has created the
                // adapter.
                if (adapter != null) {
                    adapter.reloadDevices();
                }

            } else if (intent.getAction().equals("MP_IEUManagerDidEndConnectFailed")) {
              onReset();
            }

        }
    };
}
