package com.zalsara.MultiPresenter.Application.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.tabs.fragments.ControlFragment;
import com.zalsara.MultiPresenter.Application.device.panel.DeviceControlFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

import java.util.HashMap;

/**
 * Hosts two tabs whose fragments are created once in onCreate and swapped into R.id.tab_content.
 * The selected tab is stored in app preferences.
 */
public class MainTabFragment extends BaseFragment
{
	public static String TAG = MainTabFragment.class.getName();

	// Enum describing tabs on the navigation bar
	private enum Tab
	{
		Connection,
		DeviceControl
	}

	private HashMap<Tab, View> tabViews = new HashMap<>();
	private HashMap<Tab, BaseFragment> tabFragments = new HashMap<>();
	private Tab selectedTab;
	private boolean needsTabReset;
	private BaseFragment activeFragment;

	/** Returns a fragment view to be shown */
	public static MainTabFragment newInstance()
	{
		return new MainTabFragment();
	}

	/** Shortcut for selecting the tab and activating the tab contents */
	private void selectTab(Tab tab)
	{
		this.selectedTab = tab;
		updateTabSelection();

		// show the selected fragment
		activeFragment = getActiveFragment();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// The same fragment instance is reused each time its tab is selected.
		transaction.replace(R.id.tab_content, activeFragment);
		transaction.commit();

		// Save the tab selection in app preferences
		int tabIndex = selectedTab.ordinal();
		// The ordinal is what gets stored, so reordering Tab changes which tab a saved value
		// restores.
		AppPreferences.getInstance().setTdFunctionTabIndex(getActivity(), tabIndex);
	}

	/** Sets up the item click handlers */
	private void bindTabClicks()
	{
		for(final Tab tab : tabViews.keySet())
		{
			View tabView = tabViews.get(tab);
			// tab is final, so each listener keeps its own tab.
			tabView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Activate the selected tab
					selectTab(tab);
				}
			});
		}
	}

	/** Sets the selected state of the tab elements */
	private void updateTabSelection()
	{
		// Activate the navigation elements
		for(Tab tab : tabViews.keySet())
		{
				View tabView = tabViews.get(tab);
			// Only the view of selectedTab ends up selected.
			tabView.setSelected(tab.equals(selectedTab));
		}
	}

	/** Returns reference to the fragment for the tab currently selected */
	public BaseFragment getActiveFragment()
	{
		return tabFragments.get(selectedTab);
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Prepare tabs
		tabFragments.put(Tab.Connection, ControlFragment.newInstance());
		tabFragments.put(Tab.DeviceControl, DeviceControlFragment.newInstance());

		// Restore last selected tab from app preferences
		int savedTabIndex = AppPreferences.getInstance().getTdFunctionTabIndex(getActivity());
		// The saved value must be a valid Tab ordinal; an out-of-range value throws here.
		selectedTab = Tab.values()[savedTabIndex];

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.fragment_main_tab, container, false);

		return fragmentView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Set title for page
		setTitle(getString(R.string.main_menu_title));

		// Reset selected tab
		if(needsTabReset)
		{
			// If there are no projectors, want to head to the connection page
			if(!ProjectorManager.getInstance().hasConnectedProjectors())
			{
				// While projectors are still connected, the current tab is kept.
				selectTab(Tab.Connection);
			}

			needsTabReset = false;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Prepare tab item view map
		tabViews.put(Tab.Connection, view.findViewById(R.id.main_menu_item_connection));
		tabViews.put(Tab.DeviceControl, view.findViewById(R.id.main_menu_item_td_function));

		// Setup navigation bar
		bindTabClicks();
		// Restore the last selected tab
		selectTab(selectedTab);
	}

	@Override
	public void onDialogResult(BaseDialogFragment dialogFragment, int resultCode)
	{
		// Pass dialog results on to the active tab fragment as well
		super.onDialogResult(dialogFragment, resultCode);
		if(getActiveFragment() != null)
			getActiveFragment().onDialogResult(dialogFragment, resultCode);
	}

	@Override
	public void onContentResume()
	{
		super.onContentResume();

		// Forward to the active tab fragment
		if(activeFragment != null)
		{
			// activeFragment stays null until selectTab first runs.
			activeFragment.onContentResume();
		}

		// Flag the active tab to be reset next time the view is shown
		needsTabReset = true;
	}

}
