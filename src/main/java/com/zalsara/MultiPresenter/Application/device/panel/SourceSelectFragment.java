/*
 * Lists one device's input sources and sends the one the user picks. The device is resolved once
 * in onCreate from the index in the arguments, and SourceListAdapter reads names, count and the
 * selected index straight from it. Broadcasts either redraw the list or call
 * updateConnectionState, which shows an overlay when the device can't be controlled and pops back
 * once when the manager no longer has it.
 */
package com.zalsara.MultiPresenter.Application.device.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolor.ieulite.IEU_Device;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

public class SourceSelectFragment extends BaseFragment {

	public static String className = SourceSelectFragment.class.getName();
	
	public static SourceSelectFragment newInstanceWithIndex(int deviceIndex) {
		SourceSelectFragment f = new SourceSelectFragment();
		Bundle args = new Bundle();
		// The key must match the one read in onCreate.
		args.putInt("selectedDeviceIndex", deviceIndex);
		f.setArguments(args);
		return f;
	}

	@Override
	public String getFragmentTag() {
		return className;
	}
	

	private ListView sourceList;
	private SourceListAdapter sourceAdapter;
	
	private IEU_Device device;
	/**
	 * Set after the first pop so that later state checks do not pop again.
	 */
	private boolean popped;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		// Expects creation through newInstanceWithIndex. An absent key reads as 0 through
		// Bundle.getInt.
		int selectedDeviceIndex = arguments.getInt("selectedDeviceIndex");
		device = ProjectorManager.getInstance().getProjector(selectedDeviceIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_device_source, container, false);
	}
	
	@Override
	public void onPause() {
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		hideOverlay();
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		setTitle(getString(R.string.source_title));
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MP_IEUManagerDidDisConnectToAllProjectors");
		intentFilter.addAction("MP_IEUManagerDidDeviceChangedCaps");
		intentFilter.addAction("MP_IEUManagerNeedUpdateSourcesList");
		intentFilter.addAction("MP_IEUManagerNeedUpdateControlUI");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);
		
		// The list is redrawn before the connection check, which may clear device and pop the
		// fragment.
		notifySourcesChanged();
		updateConnectionState();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		sourceList = view.findViewById(R.id.list_items);
		sourceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		sourceAdapter = new SourceListAdapter(getActivity());
		sourceList.setAdapter(sourceAdapter);
		sourceList.setOnItemClickListener(sourceAdapter);
	}
	

	/*
	 * Public methods
	 */

	public void updateConnectionState() {
		// When the device is gone, this pops back once. popped stops repeated broadcasts from
		// popping further fragments.
		if (device != null && ProjectorManager.getInstance().containsDevice(device)) {
			// The overlay appears only when some projector is connected but this one can't be
			// controlled right now.
			if (ProjectorManager.getInstance().hasConnectedProjectors() && ProjectorManager.getInstance().canControlProjector(device) == false) {
				showOverlay();
			} else {
				hideOverlay();
			}
		} else {
			device = null;
			if (popped == false) {
				popFragment();
				popped = true;
			}
		}
	}

	public void notifySourcesChanged() {
		sourceAdapter.notifyDataSetChanged();
	}
	
	
	/*
	 * Private methods
	 */

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The empty branches fall through to updateConnectionState. A sources-list update only
			// redraws the list.
			if (intent.getAction().equals("MP_IEUManagerDidDisConnectToAllProjectors")) {
				 
			} else if (intent.getAction().equals("MP_IEUManagerDidDeviceChangedCaps")) {
				
			} else if (intent.getAction().equals("MP_IEUManagerNeedUpdateSourcesList")) {
				notifySourcesChanged();
				return;
			} else if (intent.getAction().equals("MP_IEUManagerNeedUpdateControlUI")) {
				
			} else {
				return;
			}
			
			updateConnectionState();
		}
	};
	
	
	/*
	 * Internal classes
	 */

	private class SourceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private LayoutInflater inflater;
		
		public SourceListAdapter(Context context) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public String getItem(int position) {
			// A null device gives a count of 0, so the list asks for no items.
			return device!=null?device.sourceNameAtIndex(position):null;
		}
		
		@Override
		public int getCount() {
			return device!=null?device.countOfSources():0;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SourceViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_check_text, null);
				viewHolder = new SourceViewHolder();
				viewHolder.nameText = convertView.findViewById(R.id.text_item_device_name);
				viewHolder.checkIcon = convertView.findViewById(R.id.icon_device_scan_status);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (SourceViewHolder)convertView.getTag();
			}
			
			viewHolder.nameText.setText(getItem(position));
			// The check mark goes on the row whose position equals the device's selected source
			// index.
			viewHolder.checkIcon.setVisibility(device!=null && position==device.indexOfSelectedSource()?View.VISIBLE:View.INVISIBLE);
			
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (device != null) {
				// The list position is translated into a source type, and the type, not the
				// position, is what gets sent.
				int sourceType = device.sourceTypeAtIndex(position);
				// On success the connection state is checked again. On failure the list is
				// redrawn, so the check mark shows the device's reported source again rather than
				// the tapped row.
				if (ProjectorManager.getInstance().sendSelectSource(sourceType, device)) {
					updateConnectionState();
				} else {
					notifySourcesChanged();
				}
			}
		}
		
		
		class SourceViewHolder {
			TextView nameText;
			ImageView checkIcon;
		}
	}
}
