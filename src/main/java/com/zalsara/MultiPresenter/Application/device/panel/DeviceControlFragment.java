/*
 * Shows a control panel for the connected projectors: a list of devices taken from
 * ProjectorManager, and picture, sound, volume, source, power-off, disconnect and web-admin
 * controls that act on the one selected device. The selection lives in the field device, which
 * selectDevice, updateDeviceSelection and the broadcast receiver change. updateControls enables a
 * control only when the manager allows control of that device and the device reports the matching
 * capability. onResume registers for local broadcasts and redraws everything, and onPause
 * unregisters. The sourceSelectOpened flag keeps the selection across a visit to
 * SourceSelectFragment, which receives the device's list index.
 */
package com.zalsara.MultiPresenter.Application.device.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_DeviceCapability;
import com.zenrolor.ieulite.IEU_DeviceType;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Common.ListTouchListener;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

public class DeviceControlFragment extends BaseFragment {

	/**
	 * Returned by getFragmentTag as this fragment's tag.
	 */
	public static String className = DeviceControlFragment.class.getName();
	
	public static DeviceControlFragment newInstance() {
		return new DeviceControlFragment();
	}

	@Override
	public String getFragmentTag() {
		return className;
	}
	
	private ListView deviceList;
	private View webAdminButton;
	private TextView sourceNameText;

	private DeviceListAdapter deviceAdapter;

	private View connectedView, disconnectedView;
	private View pictureMuteButton, pictureFreezeButton, pictureResumeButton;
	private View soundMuteButton, soundResumeButton;
	private Button volumeDownButton, volumeUpButton;
	private TextView volumeText;
	private SeekBar volumeSeekBar;
	private View sourceRow;
	private View powerOffView, disconnectButton;
	private Button refreshButton;
	
	/**
	 * The selected device, or null when no projector is connected. Every send call, capability
	 * check and volume or source display reads it.
	 */
	private IEU_Device device;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_device_control, container, false);
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so no broadcast touches the views while the
		// fragment is paused.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		hideOverlay();
		
		super.onPause();
	}

	/**
	 * Set just before opening the source screen. The next onResume then keeps the current device
	 * instead of clearing it, and resets the flag.
	 */
	private boolean sourceSelectOpened;
	@Override
	public void onResume() {
		super.onResume();
		
		// On an ordinary resume the selection is cleared, so updateDeviceSelection below falls
		// back to projector 0, and fresh device info is requested.
		if (!sourceSelectOpened) {
			device = null;
			refreshIfConnected();
		}
		sourceSelectOpened = false;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MP_IEUManagerDidDisConnectToAllProjectors");
		intentFilter.addAction("MP_IEUManagerDidDeviceChangedCaps");
		intentFilter.addAction("MP_IEUManagerNeedUpdateDevicesList");
		intentFilter.addAction("MP_IEUManagerNeedUpdateSourcesList");
		intentFilter.addAction("kMP_IEUManagerNeedUpdateSoundUI");
		intentFilter.addAction("MP_IEUManagerNeedUpdateControlUI");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);

		// The selection is settled first so that the source name, volume and controls read the
		// device that was just chosen.
		updateDeviceSelection();
		updateSourceName();
		updateVolume();
		updateControls();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		connectedView = view.findViewById(R.id.layout_device_control_connected);
		disconnectedView = view.findViewById(R.id.layout_device_control_disconnected);

		deviceList = view.findViewById(R.id.list_items);
		
		deviceAdapter = new DeviceListAdapter(getActivity());
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(deviceAdapter);
		deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		deviceList.setOnTouchListener(new ListTouchListener());
		LinearLayout.LayoutParams deviceListLayout = (LinearLayout.LayoutParams)deviceList.getLayoutParams();
		// The cast binds before the multiplication, so the list is exactly three rows of the
		// truncated dimension high: a 48.7px dimension gives 48 * 3 = 144px.
		deviceListLayout.height = (int)getResources().getDimension(R.dimen.list_device_control)*3;
		deviceList.setLayoutParams(deviceListLayout);
		
		
		pictureMuteButton = view.findViewById(R.id.button_device_control_picture_1);
		pictureMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProjectorManager.getInstance().sendMutePicture(device)) {
					updateControls();
				}
			}
		});
		
		pictureFreezeButton = view.findViewById(R.id.button_device_control_picture_2);
		pictureFreezeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProjectorManager.getInstance().sendFreezePicture(device)) {
					updateControls();
				}
			}
		});
		
		pictureResumeButton = view.findViewById(R.id.button_device_control_picture_3);
		pictureResumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProjectorManager.getInstance().sendResumePicture(device)) {
					updateControls();
				}
			}
		});
		
		soundMuteButton = view.findViewById(R.id.button_device_control_sound_1);
		soundMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProjectorManager.getInstance().sendMuteSound(device)) {
					updateControls();
				}
			}
		});
		
		soundResumeButton = view.findViewById(R.id.button_device_control_sound_2);
		soundResumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProjectorManager.getInstance().sendResumeSound(device)) {
					updateControls();
				}
			}
		});
		
		volumeUpButton = view.findViewById(R.id.button_device_control_sound_4);
		volumeUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProjectorManager.getInstance().sendIncVolume(device)) {
					updateControls();
				}
			}
		});
		
		volumeDownButton = view.findViewById(R.id.button_device_control_sound_3);
		volumeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ProjectorManager.getInstance().sendDecVolume(device)) {
					updateControls();
				}
			}
		});
		
		volumeText = view.findViewById(R.id.text_device_control_value_sound);
		
		volumeSeekBar = view.findViewById(R.id.seek_device_control_sound);
		// The bar works in percent of the device's volume range. onStopTrackingTouch maps it to a
		// device value and updateVolume maps it back.
		volumeSeekBar.setMax(100);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The volume is sent only when the thumb is released; onProgressChanged is empty,
				// so dragging sends nothing.
				int progress = seekBar.getProgress();
				if (device != null) {
					// Linear map of the percentage into the range from minimum to maximum, with
					// integer division truncating: minimum 0, maximum 30 and progress 55 give 55 *
					// 30 / 100 = 16.
					int volume = progress * (device.maximumVolume()-device.minimumVolume()) / 100 + device.minimumVolume();
					if (ProjectorManager.getInstance().sendSetVolume(volume, device)) {
						updateControls();
					}
				}
			}
		});

		sourceRow = view.findViewById(R.id.row_device_control_source);
		sourceRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 means the device is no longer known to the manager; nothing opens then, and the
				// flag stays down.
				int selected = ProjectorManager.getInstance().indexOfDevice(device);
				if (selected != -1) {
					sourceSelectOpened = true;
					navigateTo(SourceSelectFragment.newInstanceWithIndex(selected));
				}
			}
		});
		((TextView)sourceRow.findViewById(R.id.text_button_1)).setText(getString(R.string.source_title));
		// The row is reused as a labelled button: the title, the accessory view and the value text
		// showing the current source name are filled in here.
		sourceRow.findViewById(R.id.accessory_button_1).setVisibility(View.VISIBLE);
		sourceNameText = sourceRow.findViewById(R.id.text_button_value_1);
		
		powerOffView = view.findViewById(R.id.button_device_control_power_off);
		powerOffView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (device != null) {
					// The result of the power-off send is ignored, and the controls are redrawn
					// either way.
					ProjectorManager.getInstance().sendPowerOff(device);
					updateControls();
				}
			}
		});
	
		
		disconnectButton = view.findViewById(R.id.button_device_control_mute);
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (device != null) {
					// Despite its layout id, this button disconnects the selected device.
					ProjectorManager.getInstance().disconnectDevice(device);
					updateControls();
				}
			}
		});
		
		webAdminButton = view.findViewById(R.id.button_device_control_web_admin);
		webAdminButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (device != null) {
					// Opens the device's IPv4 address over http in whatever app handles
					// ACTION_VIEW.
					Uri uri = Uri.parse(String.format("http://%s", device.ipV4AddrStr()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});
		
		refreshButton = view.findViewById(R.id.button_device_control_device_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Controls are redrawn only when the manager reports that the info request went
				// out. The spinning refresh icon then follows isPjcRunning in updateControls.
				refreshIfConnected();
			}
		});
		
		updateControls();
	}
	
	
	/*
	 * Private methods
	 */

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Branches that return skip updateSourceName. For disconnect-all, the controls are
			// redrawn while device still holds the old value, and only then is the selection
			// cleared and rebuilt.
			if (intent.getAction().equals("MP_IEUManagerDidDisConnectToAllProjectors")) {
				updateControls();
				device = null;
				
				updateDeviceSelection();
			} else if (intent.getAction().equals("MP_IEUManagerDidDeviceChangedCaps")) {
				updateControls();
				return;
			} else  if (intent.getAction().equals("MP_IEUManagerNeedUpdateDevicesList")) {
				updateDeviceSelection();
				return;
			} else if (intent.getAction().equals("MP_IEUManagerNeedUpdateSourcesList")) {
				// only the source name needs refreshing
			} else if (intent.getAction().equals("kMP_IEUManagerNeedUpdateSoundUI")) {
				updateVolume();
				return;
			} else if (intent.getAction().equals("MP_IEUManagerNeedUpdateControlUI")) {
				updateControls();
				
				return;
			} else {
				return;
			}
			
			// Reached only for the disconnect-all and sources-list actions.
			updateSourceName();
		}
	};
	
	/**
	 * Called from a list click. It notifies the adapter so that getView marks the newly selected
	 * row.
	 */
	private void selectDevice(IEU_Device device) {
		this.device = device;
		
		updateSourceName();
		updateControls();
		updateVolume();
		deviceAdapter.notifyDataSetChanged();
	}
	
	private void refreshIfConnected() {
		if (ProjectorManager.getInstance().requestDeviceInfo()) {
			updateControls();
		}
	}
	
	private void startRotation() {
		// The pivot needs a measured size. Before layout, for example during the updateControls
		// call in onViewCreated, width and height are 0 and no animation starts. A 100x60 button
		// spins about (50, 30), in absolute pixels.
		if (refreshButton.getWidth() > 0 && refreshButton.getHeight() > 0) {
			RotateAnimation rotate = new RotateAnimation(0.0f, 360, refreshButton.getWidth()/2, refreshButton.getHeight()/2);
			rotate.setDuration(1000);
			rotate.setRepeatCount(RotateAnimation.INFINITE);
			refreshButton.startAnimation(rotate);
		}
	}
	
	private void stopRotation() {
		refreshButton.clearAnimation();
	}
	
	private void updateControls() {
		// Only one of the two panels is visible, depending on whether any projector is connected.
		if (ProjectorManager.getInstance().hasConnectedProjectors()) {
			connectedView.setVisibility(View.VISIBLE);
			disconnectedView.setVisibility(View.GONE);
		} else {
			connectedView.setVisibility(View.GONE);
			disconnectedView.setVisibility(View.VISIBLE);
		}
		
		// While isPjcRunning holds, an overlay covers the screen, the refresh button spins, and
		// refresh, disconnect and web admin are disabled through enableDeviceList.
		if (ProjectorManager.getInstance().isPjcRunning()) {
			showOverlay();
			startRotation();
		} else {
			hideOverlay();
			stopRotation();
		}
		
		boolean enableDeviceList = !ProjectorManager.getInstance().isPjcRunning();
		
		// Picture, sound, power-off and source share the one canControlProjector check, and each
		// also needs its own capability. A null device fails every capability check, so those
		// controls turn off.
		boolean enablePictureControl = ProjectorManager.getInstance().canControlProjector(device);
		boolean enablePictureCapability = device != null && device.isEnabledCapability(IEU_DeviceCapability.PICTURE);
		
		boolean enableSoundControl = enablePictureControl;
		boolean enableSoundCapability = device != null && device.isEnabledCapability(IEU_DeviceCapability.SOUND);
		
		boolean enablePowerOffControl = enablePictureControl;
		boolean enablePowerOffCapability = device != null && device.isEnabledCapability(IEU_DeviceCapability.POWEROFF);
		
		boolean enableDisconnect = enableDeviceList;
		
		boolean enableWebAdminControl = enableDeviceList;
		boolean enableWebAdminCap = device != null && device.isEnabledCapability(IEU_DeviceCapability.SERVER);
		
		boolean enableSourceControl = enablePictureControl;
		boolean enableSourceCap = device != null && device.isEnabledCapability(IEU_DeviceCapability.SOURCE);
		
		refreshButton.setEnabled(enableDeviceList);
		
		pictureMuteButton.setEnabled(enablePictureControl && enablePictureCapability);
		pictureFreezeButton.setEnabled(enablePictureControl && enablePictureCapability);
		pictureResumeButton.setEnabled(enablePictureControl && enablePictureCapability);
		
		soundMuteButton.setEnabled(enableSoundControl && enableSoundCapability);
		soundResumeButton.setEnabled(enableSoundControl && enableSoundCapability);
		volumeDownButton.setEnabled(enableSoundControl && enableSoundCapability);
		volumeUpButton.setEnabled(enableSoundControl && enableSoundCapability);
		volumeSeekBar.setEnabled(enableSoundControl && enableSoundCapability);
		volumeText.setEnabled(enableSoundControl && enableSoundCapability);
		
		powerOffView.setEnabled(enablePowerOffControl && enablePowerOffCapability);
		
		disconnectButton.setEnabled(enableDisconnect);
		
		webAdminButton.setEnabled(enableWebAdminControl && enableWebAdminCap);
		
		sourceRow.setEnabled(enableSourceControl && enableSourceCap);
	}
	
	/**
	 * Keeps the current device while the manager still lists it, and otherwise falls back to index
	 * 0. For example, if the device at index 2 drops out, indexOfDevice returns -1 and projector 0
	 * becomes both the checked row and the device. With no connected projectors the selection
	 * becomes null.
	 */
	private void updateDeviceSelection() {
		deviceAdapter.notifyDataSetChanged();
		
		if (ProjectorManager.getInstance().hasConnectedProjectors()) {
			if (device == null) {
				device = ProjectorManager.getInstance().getProjector(0);
			}
			
			int selected = ProjectorManager.getInstance().indexOfDevice(device);
			if (selected == -1 || ProjectorManager.getInstance().containsDevice(device) == false) {
				selected = 0;
				
				device = ProjectorManager.getInstance().getProjector(0);
			}
			
			deviceList.setItemChecked(selected, true);
		} else {
			device = null;
		}
	}
	
	private void updateVolume() {
		if (device != null) {
			// Inverse of the seek mapping, using float division and then truncation: volume 16 in
			// the range 0 to 30 gives 16 / 30 * 100 = 53.3, shown as 53. With equal minimum and
			// maximum the division yields NaN or infinity, which the cast turns into 0 or
			// Integer.MAX_VALUE, and setProgress clamps that to 0..100.
			int progress = (int)((float)(device.volume()-device.minimumVolume())/(float)(device.maximumVolume()-device.minimumVolume())*100);
			volumeSeekBar.setProgress(progress);
			volumeText.setText(String.valueOf(device.volume()));
		}
	}
	
	private void updateSourceName() {
		if (device != null) {
			// Without the source capability the text is cleared. With a null device it keeps
			// whatever it showed before.
			sourceNameText.setText(device.isEnabledCapability(IEU_DeviceCapability.SOURCE)?device.selectedSourceName():null);
		}
	}
	
	
	/*
	 * Internal classes
	 */
	
	private class DeviceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private LayoutInflater inflater;
		
		public DeviceListAdapter(Context context) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public IEU_Device getItem(int position) {
			// Positions mirror the manager's projector order, which is why list indices and
			// indexOfDevice agree.
			return ProjectorManager.getInstance().getProjector(position);
		}
		
		@Override
		public int getCount() {
			return ProjectorManager.getInstance().getConnectedCount();
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions, so they move when the device list changes.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceViewHolder viewHolder = null;
			if (convertView == null) {
				// Rows are inflated once and their views cached in the tag, so recycled rows skip
				// findViewById.
				convertView = inflater.inflate(R.layout.item_device_scan_list, null);
				viewHolder = new DeviceViewHolder();
				viewHolder.row = convertView.findViewById(R.id.layout_device_scan_row);
				viewHolder.typeIcon = convertView.findViewById(R.id.icon_device_scan_type);
				viewHolder.statusIcon = convertView.findViewById(R.id.icon_device_scan_status);
				viewHolder.nameText = convertView.findViewById(R.id.text_device_scan_name);
				viewHolder.addressText = convertView.findViewById(R.id.text_device_scan_address);
				viewHolder.resolutionText = convertView.findViewById(R.id.text_device_scan_resolution);
				viewHolder.signalText = convertView.findViewById(R.id.text_device_scan_signal);
				viewHolder.modeText = convertView.findViewById(R.id.text_device_scan_mode);
				viewHolder.menuButton = convertView.findViewById(R.id.button_device_scan_menu);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DeviceViewHolder)convertView.getTag();
			}

			IEU_Device device = getItem(position);
			// For a null device a recycled row keeps the content it last showed.
			if (device != null) {
				viewHolder.typeIcon.setVisibility(View.VISIBLE);
				viewHolder.menuButton.setVisibility(View.GONE);
				viewHolder.statusIcon.setVisibility(View.GONE);
				viewHolder.modeText.setVisibility(View.GONE);
				// INVISIBLE, unlike the GONE fields above, keeps the signal text's space in the
				// row.
				viewHolder.signalText.setVisibility(View.INVISIBLE);
				
				viewHolder.nameText.setText(device.name());
				viewHolder.addressText.setText(device.ipV4AddrStr());
				viewHolder.resolutionText.setText(device.strResolution());
				
				
				if (device.deviceType() == IEU_DeviceType.PROJECTOR) {
					viewHolder.typeIcon.setImageResource(R.drawable.projector_icon);
				} else if (device.deviceType() == IEU_DeviceType.DISPLAY) {
					viewHolder.typeIcon.setImageResource(R.drawable.display_icon);
				} else if (device.deviceType() == IEU_DeviceType.MPSTICK) {
					viewHolder.typeIcon.setImageResource(R.drawable.mpstick_icon);
				} else {
					viewHolder.typeIcon.setImageResource(R.drawable.device_icon);
				}
				
				// Highlights the row whose device equals the fragment's selected device, so
				// notifyDataSetChanged after a selection moves the highlight.
				viewHolder.row.setSelected(device.equals(DeviceControlFragment.this.device));
			}
			
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectDevice(getItem(position));
		}
		
		
		class DeviceViewHolder {
			View row;
			ImageView typeIcon, statusIcon;
			TextView nameText, addressText, resolutionText;
			TextView signalText, modeText;
			Button menuButton;
		}
	}
}
