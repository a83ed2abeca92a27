/*
 * Shows the pairing PIN and a list of found devices so the user can pick one to pair with.
 * newInstance stores the PIN in the fragment arguments. onCreate reads the PIN back and takes the
 * device list from the activity under "found_devices". onConfigureDialog builds the header, the
 * PIN text and the list. The dialog closes in one of two ways: cancel stops the network change in
 * SearchManager and sets result code -1, and a tap on an available device stores it as
 * "select_device" with result code 0.
 */
package com.zalsara.MultiPresenter.Application.pairing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolor.ieulite.IEU_Device;
import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.Common.ListTouchListener;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.SearchManager;

import java.util.ArrayList;

public class PinCodeDialog extends BaseDialogFragment {
    public static String TAG = PinCodeDialog.class.getName();

    private FoundDeviceAdapter adapter;
    private ListView listView;
    private String pinCode;
    /**
     * The adapter keeps no list of its own and reads this one for every count and row, so its
     * contents decide the rows shown.
     */
    private ArrayList<IEU_Device> foundDevices;

    public static PinCodeDialog newInstance(String pinCode) {
        PinCodeDialog fragment = new PinCodeDialog();

        Bundle args = new Bundle();
        // The PIN travels in the arguments Bundle, which Android restores when it recreates the
        // fragment, and onCreate reads it back under the same key.
        args.putString("pinCode", pinCode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pinCode = getArguments().getString("pinCode");
        // Unchecked cast: the activity must answer "found_devices" with an ArrayList of
        // IEU_Device, since getCount calls size() on it.
        foundDevices = (ArrayList<IEU_Device>) queryActivity("found_devices");
    }

    @Override
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_pin_code, null);
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        super.onConfigureDialog(dialog);

        MP_DialogHeaderView header = dialog.findViewById(R.id.dialogHeader);
        header.setTitle(getActivity().getString(R.string.pin_code_title));
        header.setCancelButtonTitle(getString(R.string.cancel));
        header.setHiddenDoneButton(true);
        header.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {
            @Override
            public void onCancel() {
                cancelPairing();
            }
        });

        TextView pinText = dialog.findViewById(R.id.pinText);
        // Builds three lines: the explanation, the PIN in parentheses, then the device hint. A PIN
        // of "1234" shows as "(1234)" on the middle line.
        pinText.setText(getString(R.string.dlg_explain_pin) + "\n" + String.format("(%s)", pinCode) + "\n" + getString(R.string.dlg_explain_pin_device));

        listView = dialog.findViewById(R.id.listView);
        adapter = new FoundDeviceAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        listView.setOnTouchListener(new ListTouchListener());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is created in onConfigureDialog, which must run before this point. refresh
        // only notifies the list, because the data lives in foundDevices.
        adapter.refresh();
    }

    private void cancelPairing() {
        SearchManager.getInstance().cancelChangeNetwork();
        // -1 marks a cancel, while selectDevice uses 0 for a chosen device.
        setResultCode(-1);
        dismiss();
    }

    protected void selectDevice(IEU_Device device) {
        setResult("select_device", device);
        setResultCode(0);
        dismiss();
    }

    /**
     * PIN コード入力のためのアダプター
     *
     */
    private class FoundDeviceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;

        /**
         * 画面の表示状態を保持
         *
         */
        private class ViewHolder {
            /**
             * Caches a row's views in the row tag, so findViewById runs only when a row is first
             * inflated.
             */
            ImageView checkIcon, selectIcon;
            TextView nameText, ipText, resolutionText, stateText, dateText;
            Button connectButton;
        }

        public FoundDeviceAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * 画面の更新を行います
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return foundDevices.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public IEU_Device getItem(int position) {
            return foundDevices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            // A recycled row already carries its ViewHolder in its tag, so only new rows are
            // inflated and looked up.
            if (row == null) {
                row = inflater.inflate(R.layout.cell_device, null);
                holder = new ViewHolder();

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
            if(data != null){
                // The cell layout is shared with the history list. Here the check icon, connect
                // button, select icon and date are always hidden.
                holder.checkIcon.setVisibility(View.GONE);
                holder.connectButton.setVisibility(View.GONE);
                holder.selectIcon.setVisibility(View.GONE);
                holder.dateText.setVisibility(View.GONE);

                // Resolution appears only for available devices, and setEnabled greys out the row
                // of an unavailable one.
                holder.resolutionText.setVisibility((data.isAvailable() ? View.VISIBLE : View.GONE));

                holder.nameText.setText(data.name());
                holder.ipText.setText(data.ipV4AddrStr());
                holder.resolutionText.setText(data.strResolution());
                holder.stateText.setText(data.searchStateStr());

                row.setEnabled(data.isAvailable());
            }
            return row;
        }

        @Override
        public boolean isEnabled(int position) {
            // Null or unavailable devices report disabled, so ListView does not pass their taps to
            // onItemClick.
            if (getItem(position) != null) {
                return getItem(position).isAvailable();
            }

            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only enabled positions reach here, so the device passed on is non-null and
            // available.
            selectDevice(getItem(position));
        }
    }
}
