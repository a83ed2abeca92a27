package com.zalsara.MultiPresenter.Application.tabs.fragments;

import android.content.Context;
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
import com.zenrolor.ieulite.IEU_DeviceType;
import com.zalsara.MultiPresenter.Application.device.pin.DeviceSelectBaseFragment;
import com.zalsara.MultiPresenter.Common.ListTouchListener;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

/** Fragment to allow user to add or remove projectors from the devices we can connect to */
public class DeviceListFragment extends DeviceSelectBaseFragment
{
	public static String TAG = DeviceListFragment.class.getName();

	private ListView deviceList;
	private DeviceListAdapter adapter;
	/**
	 * Reset to 0x0 in onViewCreated, so the first layout with a real size triggers
	 * updateListLayout.
	 */
	private Size lastListSize;

	// If we need to reset the view when it is shown
	private boolean needsRefresh;

	// Listener for global layout changes
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
		public void onGlobalLayout()
		{
			// Setting layout params causes another layout pass. Comparing sizes stops that from
			// repeating once the size settles.
			Size listSize = new Size(deviceList.getWidth(), deviceList.getHeight());
			// If size has changed since last run, update layout
			if(!listSize.equals(lastListSize))
			{
				// Update selected layout
				updateListLayout();
				lastListSize = listSize;
			}
		}
	};

	/** Returns a fragment view to be shown */
	public static DeviceListFragment newInstance()
	{
		return new DeviceListFragment();
	}

	/** Displays the projector details dialog when user has selected a projector.
	 *
	 * @param device was selected
	 */
	private void showDeviceInfo(IEU_Device device)
	{
		// Create a fragment for device details
		DeviceInfoDialog dialog = DeviceInfoDialog.newInstance(device);
		// The dialog receives the device, which it finds again among the connected ones by address.
		showDialog(dialog);
	}

	/** Toggle the favorite flag for a device
	 *
	 * @param device to toggle favorite setting for
	 */
	private void toggleFavorite(IEU_Device device)
	{
		// Favorite device
		if(!device.isFavorite())
		{
			// Flips the stored flag; the adapter refresh below redraws the favorite state of the
			// visible rows.
			device.addFavorite();
		} else
		{
			device.removeFavorite();
		}

		// Updates lists to show new values
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setPanelHeight(int panelHeight)
	{
		// super runs first so that updateListLayout reads the new panelHeight.
		super.setPanelHeight(panelHeight);
		// Change layout to account for change in selection area
		updateListLayout();

	}

	/** Changes the layout of the list based on the size of the selection list and orientation of the device */
	public void updateListLayout()
	{
		// Only when attached to an activity
		if(getActivity() != null)
		{
			Configuration config = getResources().getConfiguration();

			// Portrait mode so list is full size of display
			if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				// In portrait mode panelHeight is ignored.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT);
				deviceList.setLayoutParams(params);
			}
			// Landscape mode needs to account for font size changes and size of the selection area
			else
			{
				int entryHeight = (int) getResources().getDimension(R.dimen.project_device_entry_list_entry_height);
				int rowCount = 3;
				int minimumListHeight = entryHeight * rowCount;

				// In landscape the height is at least three rows, and panelHeight is used as
				// a height in pixels. Example: with 60px rows the minimum is 180, so 120 yields
				// 180 and 400 yields 400.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, Math.max(minimumListHeight, panelHeight));
				deviceList.setLayoutParams(params);
			}
		}
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.fragment_project_device_list, container, false);

		return fragmentView;
	}

	@Override
	public void onDestroyView()
	{
		// Remove layout listener
		getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

		// Removed while getView() still returns the view the listener was added to.
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refresh if flagged by onContentResume
		if(needsRefresh)
		{
			// If no projectors are connected, close the device info dialog
			if(!ProjectorManager.getInstance().hasConnectedProjectors())
			{
				dismissDialogByTag(DeviceInfoDialog.TAG);
			}

			needsRefresh = false;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Setup widgets in view
		deviceList = view.findViewById(R.id.project_list_listview);
		adapter = new DeviceListAdapter(getActivity());
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(adapter);
		// Attach touch listener to the list
		deviceList.setOnTouchListener(new ListTouchListener());

		lastListSize = new Size(0, 0);
		// Added on every view creation and removed in onDestroyView, so each view holds one
		// registration.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void onContentResume()
	{
		super.onContentResume();
		// Flag the list to be refreshed next time the view is shown
		needsRefresh = true;
	}

	/** Adapter for device list */
	private class DeviceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		private LayoutInflater inflater;

		public DeviceListAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public IEU_Device getItem(int position)
		{
			// Get the device at the requested position from the manager
			return ProjectorManager.getInstance().getProjector(position);
		}

		/**
		 * The list length follows getConnectedCount, and positions index into getProjector.
		 */
		@Override
		public int getCount()
		{
			// Get device count from the manager
			return ProjectorManager.getInstance().getConnectedCount();
		}

		/**
		 * IDs follow positions, so they are not stable when the device list changes.
		 */
		@Override
		public long getItemId(int position)
		{
			// Position is used as ID
			return position;
		}

		/** Callback to fill contents of the view for each row of the list */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;

			// Create a new row object, if required
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_item_projector, null);
				viewHolder = new ViewHolder();
				// Link widgets in layout to view holder for later lookup
				viewHolder.typeIcon = convertView.findViewById(R.id.project_item_type_image);
				viewHolder.statusIcon = convertView.findViewById(R.id.project_item_status_image);
				viewHolder.nameText = convertView.findViewById(R.id.project_item_name_text);
				viewHolder.addressText = convertView.findViewById(R.id.project_item_address_text);
				viewHolder.resolutionText = convertView.findViewById(R.id.project_item_resolution_string);
				viewHolder.statusText = convertView.findViewById(R.id.project_item_status_text);
				viewHolder.modeText = convertView.findViewById(R.id.project_item_mode_text);
				viewHolder.favoriteButton = convertView.findViewById(R.id.project_item_favorites_button_bg);
				viewHolder.favoriteArea = convertView.findViewById(R.id.project_item_favorites_button);
				// The holder is kept in the tag so recycled rows skip the lookups.
				convertView.setTag(viewHolder);
			} else
			{
				// Otherwise, just reuse previous row object
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Update values in the row based on items from the projector array
			final IEU_Device device = getItem(position);
			// Rows are recycled, so every widget is set again for each position.
			if(device != null)
			{
				viewHolder.typeIcon.setVisibility(View.VISIBLE);
				viewHolder.favoriteButton.setVisibility(View.VISIBLE);
				viewHolder.statusIcon.setVisibility(View.GONE);

				viewHolder.modeText.setVisibility(View.GONE);
				viewHolder.statusText.setVisibility(View.INVISIBLE);
				viewHolder.nameText.setText(device.name());
				viewHolder.addressText.setText(device.ipV4AddrStr());
				viewHolder.resolutionText.setText(device.strResolution());

				// Set favorite marked state in the view
				viewHolder.favoriteButton.setSelected(device.isFavorite());

				// Allow user to toggle the favorite flag for each device
				viewHolder.favoriteArea.setOnClickListener(new View.OnClickListener()
				{
					// A new listener on each bind captures this position's device, not the one the
					// recycled row showed before.
					@Override
					public void onClick(View view)
					{
						// Make changes to the mark favorite status
						toggleFavorite(device);
					}
				});

				// Determine the device type and display the appropriate image
				if(device.deviceType() == IEU_DeviceType.PROJECTOR)
				{
					viewHolder.typeIcon.setImageResource(R.drawable.icon_projector);
				} else if(device.deviceType() == IEU_DeviceType.DISPLAY)
				{
					viewHolder.typeIcon.setImageResource(R.drawable.icon_display);
				} else if(device.deviceType() == IEU_DeviceType.MPSTICK)
				{
					viewHolder.typeIcon.setImageResource(R.drawable.icon_mpstick);
				} else
				{
					// Any other device type gets the icon_armv7 image.
					viewHolder.typeIcon.setImageResource(R.drawable.icon_armv7);
				}
			}

			return convertView;
		}

		/** Callback when the user has clicked on a single item of the list */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Show the details of the device
			IEU_Device device = getItem(position);
			showDeviceInfo(device);
		}

		// Holds the widgets of each row
		class ViewHolder
		{
			ImageView typeIcon;
			ImageView statusIcon;
			TextView nameText;
			TextView addressText;
			TextView resolutionText;
			TextView statusText;
			TextView modeText;
			Button favoriteButton;
			View favoriteArea;
		}
	}
}
