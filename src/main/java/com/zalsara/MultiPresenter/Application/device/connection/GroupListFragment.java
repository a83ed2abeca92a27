/*
 * Shows each connection group from the shared connection list as a row that is tinted and indented
 * by its layer, with a status image selected when the group's search is enabled. The adapter
 * copies the groups once when it is built; later redraws re-read each group's name, layer and
 * search flag but not the list itself. Tapping a row toggles that group's search flag. The row's
 * item button stores the group under "selectedGroup" and opens ConnectionListDialog, and that
 * extra is removed when the dialog reports a result. The enable and disable buttons set the flag
 * on the root group and then redraw every row.
 */
package com.zalsara.MultiPresenter.Application.device.connection;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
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

import com.zenrolor.ieulite.IEU_ConnectionGroup;
import com.zenrolor.ieulite.IEU_ConnectionList;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupListFragment extends BaseFragment {

    private ListView groupList;
    private Button enableButton;
    private Button disableButton;

    public static String TAG = GroupListFragment.class.getName();

    private GroupAdapter groupAdapter;

    /**
     * Serves both as the list's data source and as its item click listener, both attached in
     * onViewCreated. A tap on the row body toggles search, while a tap on the row's item button
     * opens the group instead.
     */
    private class GroupAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private ArrayList<IEU_ConnectionGroup> groups;
        private LayoutInflater inflater;
        private Context context;

        public GroupAdapter(Context context) {
            super();

            groups = new ArrayList<>();

            this.context = context;
            this.inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Groups are loaded only here, so groups added to the connection list later do not
            // appear until a new adapter is created.
            loadGroups();
        }

        private void loadGroups() {
            groups.clear();
            // allConnectionGroups returns an array, which is wrapped by Arrays.asList so it can be
            // appended to the list.
            groups.addAll(Arrays.asList(IEU_ConnectionList.sharedConnectionList().allConnectionGroups()));

            notifyDataSetChanged();
        }

        @Override
        public IEU_ConnectionGroup getItem(int i) {
            return groups.get(i);
        }

        /**
         * Both branches pass true as the second argument and differ only in the new flag value.
         * The redraw afterwards lets the row's status image pick up the new state.
         */
        public void toggleSearch(IEU_ConnectionGroup group)
        {
            if(group.enabledSearch()){
                group.setEnabledSearch(false, true);
            }else{
                group.setEnabledSearch(true, true);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the ID, so IDs are not stable if the group list is reloaded.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_connection_group_setting, null);
            }

            final TextView groupNameText = view.findViewById(R.id.groupNameTextView);
            ImageView searchStateImage = view.findViewById(R.id.status_imageview);

            final IEU_ConnectionGroup connectionGroup = getItem(i);
            groupNameText.setText(connectionGroup.name());

            // A layer outside 0 to 5 matches no case, leaving background 0, which makes a fully
            // transparent ColorDrawable. A recycled view in that case also keeps whatever padding
            // it had before.
            int background = 0;
            float padding = 0;

            // Rows are tinted and indented according to the group's nesting layer
            float dpScale = getResources().getDisplayMetrics().density;
            switch(connectionGroup.layer()){
                case 0:
                    background = context.getResources().getColor(R.color.deviceSettingLevel0Background);
                    view.setPadding(0,0,0,0);
                    break;
                case 1:
                    background = this.context.getResources().getColor(R.color.deviceSettingLevel1Background);
                    padding = 10;
                    // The padding is given in dp and converted to pixels. For example, layer 1 on
                    // a screen with density 2.0 gives 10 * 2.0 = 20 px of left padding.
                    view.setPadding((int)(padding * dpScale),0,0,0);
                    break;
                case 2:
                    background = this.context.getResources().getColor(R.color.deviceSettingLevel2Background);
                    padding = 20;
                    view.setPadding((int)(padding * dpScale),0,0,0);
                    break;
                case 3:
                    background = this.context.getResources().getColor(R.color.deviceSettingLevel3Background);
                    padding = 30;
                    view.setPadding((int)(padding * dpScale),0,0,0);
                    break;
                case 4:
                    background = this.context.getResources().getColor(R.color.deviceSettingLevel4Background);
                    padding = 40;
                    view.setPadding((int)(padding * dpScale),0,0,0);
                    break;
                case 5:
                    background = this.context.getResources().getColor(R.color.deviceSettingLevel5Background);
                    padding = 50;
                    view.setPadding((int)(padding * dpScale),0,0,0);
                    break;
            }

            // A new selector is built for each bind. It shows the layer colour while the row is
            // not pressed and colorPrimaryDark while it is pressed.
            StateListDrawable selector = new StateListDrawable();

            ColorDrawable unpressed = new ColorDrawable(background);
            ColorDrawable pressed = new ColorDrawable(this.context.getResources().getColor(R.color.colorPrimaryDark));
            selector.addState(new int[] {-android.R.attr.state_pressed} , unpressed);
            selector.addState(new int[] {android.R.attr.state_pressed} , pressed);
            view.setBackground(selector);

            searchStateImage.setSelected(connectionGroup.enabledSearch());

            // The listener is replaced on every bind, so a recycled row opens the group it
            // currently shows rather than the one it first showed.
            view.findViewById(R.id.item_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroup(connectionGroup);
                }
            });

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            final IEU_ConnectionGroup group = getItem(position);
            toggleSearch(group);
        }
    }

    public static GroupListFragment newInstance()
    {
        GroupListFragment fragment = new GroupListFragment();
        return fragment;
    }

    private void openGroup(IEU_ConnectionGroup group)
    {
        // The group is stored before the dialog is shown. onDialogResult removes it again when
        // ConnectionListDialog finishes.
        this.putExtra("selectedGroup", group);
        this.showDialog(ConnectionListDialog.newInstance());
    }

    public void disableSearch()
    {
        // Only the root group is changed here. groupAdapter is created in onViewCreated, so
        // calling this before the view exists fails with a null reference.
        IEU_ConnectionList.sharedConnectionList().rootGroup().setEnabledSearch(false, true);
        groupAdapter.notifyDataSetChanged();
    }

    public void enableSearch()
    {
        IEU_ConnectionList.sharedConnectionList().rootGroup().setEnabledSearch(true, true);
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        groupList = view.findViewById(R.id.listView);
        enableButton = view.findViewById(R.id.enableButton);
        disableButton = view.findViewById(R.id.disableButton);

        // The activity context supplies the adapter's inflater and the row colours.
        groupAdapter = new GroupAdapter(getActivity());
        groupList.setAdapter(groupAdapter);
        groupList.setOnItemClickListener(groupAdapter);

        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableSearch();
            }
        });

        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableSearch();
            }
        });
    }

    @Override
    public void onDialogResult(BaseDialogFragment dialog, int result) {
        super.onDialogResult(dialog, result);

        // Results from any other dialog leave the "selectedGroup" extra in place.
        if(dialog.getDialogTag().equals(ConnectionListDialog.tag))
        {
            removeExtra("selectedGroup");
        }
    }
}
