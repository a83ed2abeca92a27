/*
 * Hosts two child fragments behind a pair of tab views, an ImportFileFragment for import and a
 * GroupListFragment for selection, and swaps them in R.id.detailContent. onCreate builds both
 * fragments once and picks the starting tab: Import when a target file path came in the arguments,
 * otherwise the tab index saved in AppPreferences. onViewCreated maps each tab view, wires its
 * clicks and shows the starting tab. Every selectTab call marks the tab views, replaces the child
 * fragment and saves the tab's ordinal. The target path stays in the arguments for
 * ImportFileFragment to read and then remove.
 */
package com.zalsara.MultiPresenter.Application.device.connection;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;

import java.util.HashMap;

public class ImportSourceFragment extends BaseFragment {
    public enum Tab {
        Import,
        Select
    }

    public static String tag = ImportSourceFragment.class.getName();

    private HashMap<Tab, View> tabViews = new HashMap<>();
    private HashMap<Tab, BaseFragment> tabFragments = new HashMap<>();

    private Tab currentTab;
    /**
     * Path from newInstanceWithTargetFile; null when the fragment was made with newInstance.
     */
    private String targetFile;

    public static ImportSourceFragment newInstance() {
        return new ImportSourceFragment();
    }

    public static ImportSourceFragment newInstanceWithTargetFile(String targetFile) {
        ImportSourceFragment frag = new ImportSourceFragment();
        Bundle args = new Bundle();
        args.putString("targetFile", targetFile);
        frag.setArguments(args);
        return frag;
    }

    private void bindTabClicks() {
        for (final Tab tab : tabViews.keySet()) {
            View view = tabViews.get(tab);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(tab);
                }
            });
        }
    }

    private void updateTabSelection() {
        for (Tab tab : tabViews.keySet()) {
            // Only the current tab's view ends up selected; the others are cleared.
            tabViews.get(tab).setSelected(tab.equals(currentTab));
        }
    }

    public BaseFragment getCurrentFragment() {
        return tabFragments.get(currentTab);
    }

    public void selectTab(Tab tab) {
        currentTab = tab;
        updateTabSelection();

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The same fragment objects are reused on every switch, so each tab keeps one instance
        // while this fragment lives.
        transaction.replace(R.id.detailContent, getCurrentFragment());
        transaction.commit();

        // The ordinal is stored, so enum order is what onCreate reads back: Import is 0 and Select
        // is 1.
        int index = currentTab.ordinal();
        AppPreferences.getInstance().setClTabIndex(getActivity(), index);
    }

    @Override
    public String getFragmentTag() {
        return tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            targetFile = getArguments().getString("targetFile");
        }

        tabFragments.put(Tab.Import, ImportFileFragment.newInstance());
        tabFragments.put(Tab.Select, GroupListFragment.newInstance());

        if (targetFile != null) {
            // A target file forces the Import tab, which offers that file for import, and the
            // saved tab is ignored.
            currentTab = Tab.Import;
        } else {
            int index = AppPreferences.getInstance().getClTabIndex(getActivity());
            currentTab = Tab.values()[index];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_fragment_connection, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.mp_string_connection_list));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabViews.put(Tab.Import, view.findViewById(R.id.importTab));
        tabViews.put(Tab.Select, view.findViewById(R.id.selectConnectionTab));

        bindTabClicks();
        selectTab(currentTab);
    }
}
