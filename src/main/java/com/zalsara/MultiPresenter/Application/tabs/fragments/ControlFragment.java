/*
 * Runs the connect screen: four tabs, each backed by a device-selection child fragment, and a
 * projector-control panel that replaces all of them whenever ProjectorManager reports connected
 * projectors. Tab selection, edit mode, the panel on screen and the button row are recomputed
 * together by updateTabState, showCurrentPanel, updateEditButton and updateButtons. That happens
 * on resume and whenever a local broadcast from the search or projector managers arrives while
 * resumed. Child fragments are created once in onCreate but views are found in onViewCreated, so
 * the update methods need onViewCreated to have run. A global-layout listener sizes the panel
 * frame to the space left by the footer and bottom bar, and the chosen tab is saved as its enum
 * ordinal.
 */
package com.zalsara.MultiPresenter.Application.tabs.fragments;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_ITS;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.AppCommon.base.BaseActivity;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideOverlay;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideTarget;
import com.zalsara.MultiPresenter.Application.device.pin.DeviceSelectBaseFragment;
import com.zalsara.MultiPresenter.Application.pairing.WifiPinFragment;
import com.zalsara.MultiPresenter.Application.settings.DeviceListFragment;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.manager.SearchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ControlFragment extends BaseFragment {
    public static String TAG = ControlFragment.class.getName();
    /**
     * Added to both the scroll view's and the footer's tree observers. It compares the current
     * sizes with the last ones seen, so updateLayoutSizes runs only when a size really changes.
     * Without that check, the layout params set there would request another layout and call back
     * here on every pass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
            /* re-layout the panel area when the scroll view or footer size changes */
                    Size scrollSize = new Size(scrollView.getWidth(), scrollView.getHeight());
                    // If both sizes change in one pass, updateLayoutSizes runs twice; the second
                    // run reads the same sizes and gives the same result.
                    if (!scrollSize.equals(lastScrollSize)) {
                        updateLayoutSizes();
                        lastScrollSize = scrollSize;

                    }

                    Size footerSize = new Size(footerView.getWidth(), footerView.getHeight());
                    if (!footerSize.equals(lastFooterSize)) {
                        updateLayoutSizes();
                        lastFooterSize = footerSize;
                    }
                }
            };
    /**
     * Tab header views, filled in onViewCreated under the same keys that tabFragments uses.
     */
    private HashMap<ControlTab, View> tabViews = new HashMap<ControlTab, View>();
    /**
     * One selection panel per tab, created in onCreate and kept for the fragment's life, so
     * switching back to a tab reuses the same instance.
     */
    private HashMap<ControlTab, DeviceSelectBaseFragment> tabFragments =
            new HashMap<ControlTab, DeviceSelectBaseFragment>();
    private Button connectButton;
    private Button disconnectButton;
    private Button editButton;
    private Button searchButton;
    private Switch initialMuteSwitch;
    private TextView deviceNameText;
    private View tabDivider;
    private View bottomPanel;
    private Button helpButton;
    private ScrollView scrollView;
    private View footerView;
    private View contentContainer;
    private View bottomBar;
    /**
     * True while panels are in multi-select mode. The connect button and its count show only then,
     * and selectTab turns it off.
     */
    private boolean editMode;
    /**
     * Restored from preferences by ordinal in onCreate and written back in selectTab.
     */
    private ControlTab selectedTab;
    /**
     * Shown instead of any tab panel while projectors are connected; getCurrentPanel and
     * showCurrentPanel both give it precedence.
     */
    private DeviceSelectBaseFragment projectorControl;
    /**
     * Last sizes seen by layoutListener; onViewCreated resets both to 0x0.
     */
    private Size lastScrollSize;
    private Size lastFooterSize;
    /**
     * Panel last passed to showPanel; onContentResume forwards to it and skips it while it is
     * null.
     */
    private BaseFragment currentPage;
    /**
     * Registered only between onResume and onPause, so these refreshes happen only while the page
     * is resumed.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MP_SearchManagerDidStartSearchDevices")) {
                startSearchAnimation();
            }

            if (intent.getAction().equals("MP_SearchManagerDidFinishAllSearchDevices")) {
                stopSearchAnimation();
            }

            if (intent.getAction().equals("MP_SearchManagerDidChangeSelect")) {
                updateButtons();
            }

            // After a full disconnect, the tabs are re-enabled and the selected tab's panel comes
            // back in place of the control panel.
            if (intent.getAction().equals("MP_IEUManagerDidDisConnectToAllProjectors")) {
                updateButtons();
                updateTabState();
                showCurrentPanel();
            }

            // This request refreshes only when something is connected; with nothing connected the
            // UI is left as it is.
            if (intent.getAction().equals("MP_IEUManagerNeedUpdateControlUI")) {
                if (ProjectorManager.getInstance().hasConnectedProjectors()) {
                    updateButtons();
                    updateTabState();
                    showCurrentPanel();
                }
            }
        }
    };

    /**
     * The loading dialog and keep-screen-on happen only when prepareDevices returns true; on false
     * nothing on screen changes.
     */
    private void connectSelectedDevices() {
        ArrayList<IEU_Device> selectedDevices = SearchManager.getInstance().getSelectedDevices();
        if (ProjectorManager.getInstance().prepareDevices(selectedDevices)) {
            showLoadingDialog(getString(R.string.MP_Connecting), true);
            ((BaseActivity) this.getActivity()).keepScreenOn();
        }
    }

    private void showNameEdit() {
        navigateTo(NameEditFragment.newInstance());
    }

    /**
     * Uses the same precedence as showCurrentPanel, so toggleEditMode, updateEditButton and
     * onDialogResult act on the panel that showCurrentPanel would choose. With nothing connected
     * it looks up the selected tab's panel in tabFragments.
     */
    private DeviceSelectBaseFragment getCurrentPanel() {
        if (ProjectorManager.getInstance().hasConnectedProjectors()) {
            return projectorControl;
        }

        return tabFragments.get(selectedTab);
    }

    public static ControlFragment newInstance() {
        ControlFragment fragment = new ControlFragment();
        return fragment;
    }

    /**
     * Clicking the tab that is already selected does nothing. A switch leaves edit mode, refreshes
     * the tab row, swaps the panel and only then calls updateEditButton, so setEditMode(false)
     * reaches the new panel and not the old one. The ordinal is saved for onCreate to restore,
     * e.g. History saves 3.
     */
    private void selectTab(ControlTab tab) {
        if (selectedTab != tab) {
            selectedTab = tab;
            editMode = false;
            updateTabState();
            showCurrentPanel();
            updateEditButton();
            updateButtons();

            int index = selectedTab.ordinal();
            AppPreferences.getInstance().setConnectTabIndex(this.getActivity(), index);
        }
    }

    /**
     * The search itself is left to the panel's onReset. The icon spins only when the search
     * manager broadcasts that a search has started.
     */
    private void startSearch() {
        getCurrentPanel().onReset();
    }

    /**
     * Each listener captures its own final tab, so a click always selects the tab whose view it
     * was set on.
     */
    private void setTabClickListeners() {
        for (final ControlTab tab : tabViews.keySet()) {
            View tabView = tabViews.get(tab);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
    }

    /**
     * executePendingTransactions runs the replace at once, so the panel is attached and its view
     * exists before showCurrentPanel goes on to queue the tutorial.
     */
    private void showPanel(DeviceSelectBaseFragment fragment) {
        currentPage = fragment;
        FragmentManager fm = this.getChildFragmentManager();

        FragmentTransaction tran = fm.beginTransaction();
        tran.replace(R.id.panelFrame, currentPage);
        tran.commit();
        fm.executePendingTransactions();
    }

    /**
     * Pivots on the button's centre in its own pixels, e.g. a 48x48 button turns about (24, 24).
     * One turn takes 1000 ms and it repeats until stopSearchAnimation clears it.
     */
    private void startSearchAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360, searchButton.getWidth() / 2, searchButton.getHeight() / 2);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        searchButton.startAnimation(rotateAnimation);
    }

    private void stopSearchAnimation() {
        searchButton.clearAnimation();
    }

    /**
     * Order matters: updateEditButton pushes the new mode to the current panel before
     * updateButtons shows the connect count. The panel's clearSelection runs on every toggle, in
     * both directions.
     */
    private void toggleEditMode() {
        editMode = !editMode;
        // updateTabState runs first, so the bottom panel turns invisible as soon as edit mode
        // turns on.
        updateTabState();
        updateEditButton();
        updateButtons();

        getCurrentPanel().clearSelection();
    }

    /**
     * In edit mode the connect label carries the selection count, e.g. three selected devices give
     * the Connect text followed by "(3)". With zero selected the button is disabled. Disconnect
     * shows only while projectors are connected.
     */
    private void updateButtons() {
        if (editMode) {
            connectButton.setVisibility(View.VISIBLE);
            // getString needs an attached fragment, so the label is refreshed only when isAdded;
            // the enabled state below is updated either way.
            if (this.isAdded()) {
                connectButton.setText(getString(R.string.MP_Connect) +
                        String.format("(%d)", SearchManager.getInstance().getSelectedDevices().size()));
            }
            boolean enable = SearchManager.getInstance().getSelectedDevices().size() > 0;
            connectButton.setEnabled(enable);
        } else {
            connectButton.setVisibility(View.GONE);
        }

        if (ProjectorManager.getInstance().hasConnectedProjectors()) {
            disconnectButton.setVisibility(View.VISIBLE);
        } else {
            disconnectButton.setVisibility(View.GONE);
        }

        // The initial-mute switch is locked while any projector is connected.
        if (ProjectorManager.getInstance().hasConnectedProjectors()) {
            initialMuteSwitch.setEnabled(false);
        } else {
            initialMuteSwitch.setEnabled(true);
        }
    }

    /**
     * While projectors are connected, the control panel is shown and no tutorial is queued.
     */
    private void showCurrentPanel() {
        if (ProjectorManager.getInstance().hasConnectedProjectors()) {
            showPanel(projectorControl);
        } else {
            showPanel(tabFragments.get(selectedTab));

            // Show tutorial after panel shown.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            // The page may be torn down before the layout pass arrives; both
                            // checks return without removing the listener or showing anything.
                            if (getView() == null) return;
                            if (getView().getViewTreeObserver() == null) return;
                            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            getView().post(new Runnable() {
                                @Override public void run() {
                                    showTutorial(false);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * The selected state and the Done or Edit label both follow editMode. The mode is then pushed
     * to whichever panel getCurrentPanel returns.
     */
    private void updateEditButton() {
        if (editMode) {
            editButton.setSelected(true);
            editButton.setText(getString(R.string.MP_Done));
        } else {
            editButton.setSelected(false);
            editButton.setText(getString(R.string.MP_Edit));
        }

        DeviceSelectBaseFragment panelFragment = getCurrentPanel();
        // Panels follow the tab's edit mode.
        panelFragment.setEditMode(editMode);
    }

    /**
     * While connected, every tab is disabled because the control panel replaces them. The divider
     * shows only on a tab other than PINCode with nothing connected. The bottom panel turns
     * INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void updateTabState() {
        for (ControlTab tab : tabViews.keySet()) {
            View tabView = tabViews.get(tab);
            if (tab.equals(selectedTab)) {
                tabView.setSelected(true);
            } else {
                tabView.setSelected(false);
            }
            tabView.setEnabled(!ProjectorManager.getInstance().hasConnectedProjectors());
        }

        if (selectedTab != ControlTab.PINCode && !ProjectorManager.getInstance().hasConnectedProjectors()) {
            tabDivider.setVisibility(View.VISIBLE);
        } else {
            tabDivider.setVisibility(View.GONE);
        }

        if (!ProjectorManager.getInstance().hasConnectedProjectors() && !editMode) {
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            bottomPanel.setVisibility(View.INVISIBLE);
        }

        // Help is offered only on the two tabs that showTutorial has guides for.
        boolean helpVisible = selectedTab == ControlTab.PINCode || selectedTab == ControlTab.Select;
        helpButton.setVisibility(helpVisible ? View.VISIBLE : View.GONE);
    }

    private void updateDeviceName() {
        deviceNameText.setText(ProjectorManager.getInstance().getUserName());
    }

    @Override public String getFragmentTag() {
        return TAG;
    }

    /**
     * The help button passes force = true, which skips the already-shown check. With false, each
     * guide appears only until AppPreferences records it as shown. Only PINCode and Select have
     * guides; any other tab returns without doing anything. Guide targets are looked up inside the
     * child fragments' views, so those views must already exist.
     */
    public void showTutorial(boolean force) {
        final List<GuideTarget> guides;
        if (selectedTab == ControlTab.PINCode) {
            if (AppPreferences.getInstance().isUiGuideShown(getActivity(), GuideOverlay.GuideType.PIN_CODE) && !force) return;
            // The cast relies on onCreate storing a WifiPinFragment under PINCode.
            WifiPinFragment wifiFragment = (WifiPinFragment) tabFragments.get(ControlTab.PINCode);
            View wifiView = wifiFragment.getView();
            wifiView = wifiView.findViewById(R.id.wifiPanelBody);
            View selectTabView = tabViews.get(ControlTab.Select);
            guides = Arrays.asList(
                    new GuideTarget(selectTabView, getString(R.string.MP_UI_Guide_Select_Project),
                            GuideTarget.Alignment.CENTER, false, 80, 5),
                    new GuideTarget(wifiView,
                            getString(R.string.MP_UI_Guide_Connect_Preset),
                            GuideTarget.Alignment.CENTER, false, -1, 10)
            );
            // The page is scrolled to the top first and the guide is posted, so the overlay
            // measures its targets after the scroll has been applied.
            scrollView.scrollTo(0, 0);
            scrollView.post(new Runnable() {
                @Override public void run() {
                    showGuide(guides, GuideOverlay.GuideType.PIN_CODE);
                }
            });
        } else
        if (selectedTab == ControlTab.Select) {
            if (AppPreferences.getInstance().isUiGuideShown(getActivity(), GuideOverlay.GuideType.SELECT_DEVICE) && !force) return;
            DeviceListFragment selectFragment = (DeviceListFragment) tabFragments.get(ControlTab.Select);
            // The list is scrolled to its top as well as the outer scroll view, so both of the
            // list's buttons are measured from their top positions.
            selectFragment.scrollToTop();
            View selectView = selectFragment.getView();
            // These locals hide the searchButton and connectButton fields; they are buttons inside
            // the list fragment's own layout.
            View searchButton = selectView.findViewById(R.id.searchDeviceButton);
            View connectButton = selectView.findViewById(R.id.connectDeviceButton);
            guides = Arrays.asList(
                    new GuideTarget(searchButton, getString(R.string.MP_UI_Guide_Search_Device), GuideTarget.Alignment.CENTER, true, 50, 10),
                    new GuideTarget(connectButton, getString(R.string.MP_UI_Guide_Connect_Device), GuideTarget.Alignment.CENTER, false, 50, 10)
            );
            scrollView.scrollTo(0, 0);
            scrollView.post(new Runnable() {
                @Override public void run() {
                    showGuide(guides, GuideOverlay.GuideType.SELECT_DEVICE);
                }
            });
        }
    }

    /**
     * Fragments made here outlive the view, so onViewCreated and onResume may run several times
     * against the same panel instances.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabFragments.put(ControlTab.PINCode, WifiPinFragment.newInstance());
        tabFragments.put(ControlTab.Select, DeviceListFragment.newInstance());

        // These come from different packages, which is why their names are fully qualified.
        tabFragments.put(ControlTab.Favorite, com.zalsara.MultiPresenter.Application.device.setting.search.favorite.DeviceListFragment.newInstance());
        tabFragments.put(ControlTab.History, com.zalsara.MultiPresenter.Application.search.DeviceListFragment.newInstance());

        projectorControl = com.zalsara.MultiPresenter.Application.tabs.fragments.DeviceListFragment.newInstance();

        // The stored index is an ordinal into ControlTab, e.g. 1 selects Select.
        int tabIndex = AppPreferences.getInstance().getConnectTabIndex(getActivity());
        selectedTab = ControlTab.values()[tabIndex];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.control_fragment, container, false);
    }

    /**
     * Undoes the two registrations at the end of onViewCreated before the view hierarchy goes
     * away.
     */
    @Override public void onDestroyView() {
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        footerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    /**
     * Paired with the registration in onResume; broadcasts sent while paused are not seen here.
     */
    @Override public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(statusReceiver);
    }

    /**
     * The receiver is registered first, and then the whole screen is refreshed, because any
     * broadcasts sent while paused were not received.
     */
    @Override public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("MP_SearchManagerDidStartSearchDevices");
        filter.addAction("MP_SearchManagerDidFinishAllSearchDevices");
        filter.addAction("MP_SearchManagerDidChangeSelect");
        filter.addAction("MP_IEUManagerDidStartConnectToAllProjectors");
        filter.addAction("MP_IEUManagerDidDisConnectToAllProjectors");
        filter.addAction("MP_IEUManagerNeedUpdateControlUI");

        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(statusReceiver, filter);

        updateTabState();
        showCurrentPanel();
        updateButtons();
        updateDeviceName();
        // Runs after showCurrentPanel, so the edit mode is pushed to the panel that was just
        // shown.
        updateEditButton();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        connectButton = view.findViewById(R.id.connectButton);
        disconnectButton = view.findViewById(R.id.disconnectButton);

        tabViews.put(ControlTab.PINCode, view.findViewById(R.id.wifiTabView));
        tabViews.put(ControlTab.Select, view.findViewById(R.id.selectTabView));

        tabViews.put(ControlTab.Favorite, view.findViewById(R.id.favoriteTabView));
        tabViews.put(ControlTab.History, view.findViewById(R.id.historyTabView));
        // The initial-mute switch is the view found under autoConnectSwitch.
        initialMuteSwitch = view.findViewById(R.id.autoConnectSwitch);
        editButton = view.findViewById(R.id.editButton);
        searchButton = view.findViewById(R.id.searchButton);
        View deviceNameLayout = view.findViewById(R.id.deviceNameLayout);
        deviceNameText = view.findViewById(R.id.deviceNameText);
        tabDivider = view.findViewById(R.id.tabDivider);
        bottomPanel = view.findViewById(R.id.bottomPanel);
        scrollView = view.findViewById(R.id.scrollView);
        footerView = view.findViewById(R.id.footerView);
        contentContainer = view.findViewById(R.id.panelFrame);
        bottomBar = view.findViewById(R.id.bottomBar);
        helpButton = view.findViewById(R.id.helpButton);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleEditMode();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startSearch();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                connectSelectedDevices();
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ProjectorManager.getInstance().disconnectAll();
            }
        });

        // The switch starts from isInitialMute, and every toggle is written back through
        // setInitialMute.
        initialMuteSwitch.setChecked(ProjectorManager.getInstance().isInitialMute());
        initialMuteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ProjectorManager.getInstance().setInitialMute(checked);
            }
        });

        // Opens the name editor. The name row is refreshed by updateDeviceName in onResume when
        // the page comes back.
        deviceNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showNameEdit();
            }
        });

        setTabClickListeners();
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showTutorial(true);
            }
        });

        // Resetting to 0x0 makes the first layout of a newly created view trigger a resize, even
        // when its sizes match those of an earlier view.
        lastScrollSize = new Size(0, 0);
        lastFooterSize = new Size(0, 0);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        footerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The panel area gets the scroll view height minus the footer and bottom bar, e.g. 1200 - 200
     * - 100 = 1000 px. In portrait the frame is fixed at that height; in landscape it wraps its
     * content with that height as a minimum, so it can grow and scroll.
     */
    public void updateLayoutSizes() {
        // getResources needs an attached fragment, so a layout pass after detaching changes
        // nothing.
        if (getActivity() == null) {
            return;
        }

        int scrollWidth = scrollView.getWidth();
        int scrollHeight = scrollView.getHeight();
        int contentHeight = scrollHeight - footerView.getHeight() - bottomBar.getHeight();
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            contentContainer.setLayoutParams(new LinearLayout.LayoutParams(scrollWidth, contentHeight));
        } else {
            contentContainer.setLayoutParams(new LinearLayout.LayoutParams(scrollWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            contentContainer.setMinimumHeight(contentHeight);
        }

        // Every tab panel gets the height, including those not on screen, and so does the control
        // panel.
        for (ControlTab tab : tabFragments.keySet()) {
            DeviceSelectBaseFragment fragment = tabFragments.get(tab);
            fragment.setPanelHeight(contentHeight);
        }

        projectorControl.setPanelHeight(contentHeight);
    }

    @Override public void onDialogResult(BaseDialogFragment fragment, int result) {
        super.onDialogResult(fragment, result);

        // Every result goes to the current panel before this fragment's own handling below.
        if (getCurrentPanel() != null) {
            getCurrentPanel().onDialogResult(fragment, result);
        }

        // A positive answer from MessageDialogFragment stops the device preparation that
        // connectSelectedDevices started.
        if (fragment.getDialogTag().equals(MessageDialogFragment.TAG)) {
            if (result == Dialog.BUTTON_POSITIVE) {
                // stop preparing the devices
                IEU_ITS.sharedITS().stopPrepareDevices();
            }
        }
    }

    @Override
    public void onContentResume() {
        super.onContentResume();
        if (currentPage != null) {
            currentPage.onContentResume();
        }
    }

    /**
     * Ordinals are saved as the connect tab index, so the order of the constants is part of the
     * saved value.
     */
    private enum ControlTab {
        PINCode,
        Select,
        Favorite,
        History
    }
}
