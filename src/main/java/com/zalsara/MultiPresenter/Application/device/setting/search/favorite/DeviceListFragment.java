/*
 * Lists the devices that SearchManager reports as favourites and lets the user mark rows for
 * removal from favourites. Marks are held in markedDevices and applied, calling removeFavorite on
 * each marked device, when the fragment pauses, is reset or is cancelled. Tapping an available row
 * toggles it in the selection in edit mode, or otherwise selects it. While the fragment is
 * resumed, a local broadcast receiver rebuilds the rows on search or selection updates and runs a
 * reset after a failed connection. The scroll position is saved on pause and restored on resume. A
 * global layout listener reapplies the list height when the list's size changes.
 */
package com.zalsara.MultiPresenter.Application.device.setting.search.favorite;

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
import com.zalsara.MultiPresenter.Application.device.pin.DeviceSelectBaseFragment;
import com.zalsara.MultiPresenter.Common.ListTouchListener;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.SearchManager;

import java.util.ArrayList;

public class DeviceListFragment extends DeviceSelectBaseFragment {

    private ListView deviceList;

    private DeviceAdapter adapter;
    public static String TAG = DeviceListFragment.class.getName();

    /**
     * Holds the list's size at the last layout pass. It starts at 0x0 in onViewCreated, so the
     * first layout with a non-zero size triggers updateListLayout.
     */
    private Size lastSize;
    // Devices whose favorite entry is removed on reset or pause
    private ArrayList<IEU_Device> markedDevices = new ArrayList<>();
    /**
     * This bundle is reused between pause and resume. On the first resume it is still empty, so
     * both getInt calls return 0 and the list starts at the top.
     */
    private Bundle scrollState = new Bundle();

    private boolean isMarked(IEU_Device device){
        return markedDevices.contains(device);
    }

    private class DeviceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        private ArrayList<IEU_Device> devices;

        private LayoutInflater inflater;

        public DeviceAdapter(Context context)
        {
            super();

            this.devices = new ArrayList<>();

            this.inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public IEU_Device getItem(int i) {
            return devices.get(i);
        }

        public void refreshDevices()
        {
            devices.clear();
            // Replaces the whole list with the current favourites, so any rows for devices no
            // longer returned disappear.
            devices.addAll(SearchManager.getInstance().findFavoriteDevices());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            View view = convertView;

            // Child views are looked up once per inflated row and kept in the view's tag, so
            // recycled rows skip the findViewById calls.
            DeviceViewHolder holder;
            if(view == null){
                view = inflater.inflate(R.layout.list_item_device_setting, null);

                holder = new DeviceViewHolder();

                holder.container = view.findViewById(R.id.container);
                holder.thumbnail = view.findViewById(R.id.thumbnailImageView);
                holder.statusIcon = view.findViewById(R.id.status_imageview);
                holder.nameText = view.findViewById(R.id.nameTextView);
                holder.addressText = view.findViewById(R.id.idTextView);
                holder.resolutionText = view.findViewById(R.id.resolutionTextView);
                holder.stateText = view.findViewById(R.id.stateTextView);
                holder.extraText = view.findViewById(R.id.extraTextView);
                holder.actionButton = view.findViewById(R.id.connect_button);
                holder.clickArea = view.findViewById(R.id.item_button);

                view.setTag(holder);
            }else{
                holder = (DeviceViewHolder) view.getTag();
            }

            IEU_Device device = getItem(i);
            // A null item leaves a recycled row showing whatever it was last bound to.
            if(device != null) {
                holder.thumbnail.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
                holder.extraText.setVisibility(View.GONE);

                holder.nameText.setText(device.name());
                holder.addressText.setText(device.ipV4AddrStr());
                holder.resolutionText.setText(device.strResolution());
                holder.stateText.setText(device.searchStateStr());
                // The action button is selected while the device is not marked. Marking a device
                // through clickArea clears that selected state.
                holder.actionButton.setSelected(!isMarked(device));

                final IEU_Device finalDevice = device;
                holder.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMark(finalDevice);
                    }
                });
                // Selected and pressed both mirror SearchManager's selection, and the container is
                // disabled while the device is unavailable.
                holder.container.setSelected(SearchManager.getInstance().isSelected(device));
                holder.container.setPressed(SearchManager.getInstance().isSelected(device));
                holder.container.setEnabled(device.isAvailable());
                holder.statusIcon.setEnabled(isEnabled(i));
                holder.statusIcon.setSelected(SearchManager.getInstance().isSelected(device));

                view.setEnabled(device.isAvailable());
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Null and unavailable items report disabled, so the ListView does not deliver item
            // clicks for them.
            if(getItem(position) != null)
            {
                return getItem(position).isAvailable();
            }
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            final IEU_Device device = getItem(position);
            // Taps on unavailable devices are ignored.
            if(device.isAvailable()){
                // In edit mode, a tap toggles the device in the selection;
                // otherwise it selects the device, which connects it.
                if(isEditMode())
                {
                    toggleSelection(device);
                }else{
                    selectDevice(device);
                }
            }
        }

        class DeviceViewHolder{
            View container;
            ImageView thumbnail;
            ImageView statusIcon;
            TextView nameText;
            TextView addressText;
            TextView resolutionText;
            TextView stateText;
            TextView extraText;
            Button actionButton;
            View clickArea;
        }

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Search and selection updates only rebuild the rows. A failed connection runs
            // onReset, which applies the marks and restarts the favourites search.
            if(intent.getAction().equals("MP_SearchManagerDidUpdateFoundDevices") ||
                    intent.getAction().equals("MP_SearchManagerDidChangeSelect")) {
                // The adapter is null until onViewCreated has run.
                if(adapter != null)
                {
                    adapter.refreshDevices();
                }
            }else if(intent.getAction().equals("MP_IEUManagerDidEndConnectFailed")) {
                onReset();
            }

        }
    };
    private void restoreScrollState(Bundle scrollState){
        if(scrollState != null)
        {
            int position = scrollState.getInt("firstVisiblePosition");
            int offset = scrollState.getInt("offset");
            // For example, position 5 with offset -30 places item 5 thirty pixels above the list's
            // top, which restores a partly scrolled row.
            deviceList.setSelectionFromTop(position, offset);
        }
    }
    private void saveScrollState(Bundle scrollState){
        if(scrollState != null)
        {
            int position = deviceList.getFirstVisiblePosition();
            // The first child's top is zero or negative when it is partly scrolled off, and an
            // empty list stores 0.
            int offset = (deviceList.getChildCount() > 0) ? deviceList.getChildAt(0).getTop() : 0;
            scrollState.putInt("firstVisiblePosition", position);
            scrollState.putInt("offset", offset);

        }
    }
    protected void toggleMark(IEU_Device device){
        if(isMarked(device)){
            markedDevices.remove(device);
        }else{
            markedDevices.add(device);
        }
        // The redraw updates the row's action button to match its new mark.
        adapter.notifyDataSetChanged();
    }
    private void removeMarkedFavorites() {
        for (IEU_Device device : markedDevices) {
            device.removeFavorite();
        }

        // The marks are cleared after being applied, so a second call, such as onPause after
        // onReset, removes nothing again.
        markedDevices.clear();
    }
    @Override
    public void onCancelled(){
        super.onCancelled();

        onReset();
    }

    @Override
    public void onReset(){
        super.onReset();

        // Marks are applied before the search restarts and the rows are refreshed.
        removeMarkedFavorites();

        SearchManager.getInstance().startSearchByFavorites();

        adapter.refreshDevices();
    }

    @Override
    public void clearSelection(){
        super.clearSelection();
        adapter.refreshDevices();
    }

    @Override
    public void setPanelHeight(final int height){
        super.setPanelHeight(height);
        // The layout is rebuilt so the new panelHeight takes effect in landscape.
        updateListLayout();
    }

    public static DeviceListFragment newInstance()
    {
        DeviceListFragment fragment = new DeviceListFragment();
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void updateListLayout()
    {
        // Fragment.getResources() throws when the fragment is not attached, and
        // setPanelHeight can call this at any time.
        if (getActivity() == null)
            return;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            // In portrait the list fills its parent and panelHeight is ignored.
            deviceList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }else{
            // The cast applies before the multiply. With a 48.5 px dimen the minimum is 48 * 3 =
            // 144 px. A larger panelHeight becomes the height instead.
            int minimumHeight = (int) getResources().getDimension(R.dimen.list_item_default_height) * 3;
            deviceList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(minimumHeight, panelHeight)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_list, container, false);
    }

    @Override
    public void onDestroyView(){
        // The listener was added to this view's observer in onViewCreated. It is removed here
        // while getView still returns the view, before super.onDestroyView runs.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        // Marks are applied on every pause, so they do not survive leaving the screen.
        removeMarkedFavorites();

        // Broadcasts sent while the fragment is paused are not received, which is why onResume
        // refreshes the rows before registering the receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        saveScrollState(scrollState);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        adapter.refreshDevices();

        // The restore runs after refreshDevices, so the saved position refers to the freshly
        // loaded rows.
        restoreScrollState(scrollState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("MP_SearchManagerDidUpdateFoundDevices");
        filter.addAction("MP_SearchManagerDidChangeSelect");
        filter.addAction("MP_IEUManagerDidEndConnectFailed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        SearchManager.getInstance().startSearchByFavorites();
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // updateListLayout sets new layout params, which causes another layout pass.
                    // Comparing against lastSize stops the repeat once the size is unchanged.
                    final Size size = new Size(deviceList.getWidth(), deviceList.getHeight());
                    if (!size.equals(lastSize)) {
                        updateListLayout();
                        lastSize = size;
                    }
                }
            };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        deviceList = view.findViewById(R.id.listView);

        adapter = new DeviceAdapter(getActivity());
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(adapter);

        deviceList.setOnTouchListener(new ListTouchListener());

        lastSize = new Size(0,0);
        // This pairs with the removal in onDestroyView.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

}
