/*
 * Shows, read-only, the connection items of one connection group in a dialog list. onCreate
 * fetches the group the host activity holds under "selectedGroup". onConfigureDialog then uses
 * that group for the header title and hands it to an inner adapter, which copies the group's items
 * into its own list once, when the adapter is built. Each row shows an item's name, IPv4 address
 * string and comment below a fixed header row. The header's cancel button simply dismisses the
 * dialog.
 */
package com.zalsara.MultiPresenter.Application.device.connection;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolor.ieulite.IEU_ConnectionGroup;
import com.zenrolor.ieulite.IEU_ConnectionItem;
import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ConnectionListDialog extends BaseDialogFragment {
    /**
     * Returned by getDialogTag, so a dialog result can be matched to this dialog by comparing
     * tags.
     */
    public static String tag = ConnectionListDialog.class.getName();

    private MP_DialogHeaderView headerView;
    private ListView listView;

    private IEU_ConnectionGroup group;

    public static ConnectionListDialog newInstance() {
        return new ConnectionListDialog();
    }

    @Override
    public String getDialogTag() {
        return tag;
    }

    @Override
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated without a parent; the child views are found later through the Dialog in
        // onConfigureDialog, not through this returned view.
        return inflater.inflate(R.layout.dialog_fragment_connection_list, null, false);
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        super.onConfigureDialog(dialog);

        headerView = dialog.findViewById(R.id.dialogHeaderView);

        listView = dialog.findViewById(R.id.listView);

        // Relies on onCreate having already set group, which runs before the dialog is configured.
        headerView.setTitle(group.name());
        // With the done button hidden, cancel (which only dismisses) is the sole header action.
        headerView.setHiddenDoneButton(true);
        headerView.setCancelButtonTitle(getString(R.string.mp_string_cancel));
        headerView.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {
            @Override
            public void onCancel() {
                dismiss();
            }
        });

        // The adapter loads the group's items in its constructor, so the list has its rows as soon
        // as it is attached.
        ConnectionAdapter adapter = new ConnectionAdapter(getActivity());
        listView.setAdapter(adapter);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Added as a list header, so it sits above the first connection row and scrolls with the
        // list without being one of the adapter's items.
        View header = inflater.inflate(R.layout.view_item_connection_header, null, false);
        listView.addHeaderView(header);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onConfigureDialog reads it; the adapter treats a null group as an
        // empty list.
        group = (IEU_ConnectionGroup) queryActivity("selectedGroup");
    }

    private class ConnectionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * A copy of the group's item references; changes to the group are not reflected until
         * reloadItems runs again.
         */
        private ArrayList<IEU_ConnectionItem> items = new ArrayList<>();

        public ConnectionAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            reloadItems();
        }

        private void reloadItems() {
            // Clearing first makes a repeated call replace the rows instead of appending
            // duplicates.
            items.clear();

            if (group != null) {
                items.addAll(Arrays.asList(group.connectionItems()));
            }

            notifyDataSetChanged();
        }

        @Override
        public IEU_ConnectionItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are just row positions; the items supply no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates a new row only
            // otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_item_connection_list, null);
            }

            TextView nameView = convertView.findViewById(R.id.nameLabel);
            TextView ipAddrView = convertView.findViewById(R.id.ipAddrLabel);
            TextView commentView = convertView.findViewById(R.id.commentLabel);

            IEU_ConnectionItem item = getItem(position);

            nameView.setText(item.name());
            ipAddrView.setText(item.ipv4AddrStr());
            commentView.setText(item.comment());

            return convertView;
        }
    }
}
