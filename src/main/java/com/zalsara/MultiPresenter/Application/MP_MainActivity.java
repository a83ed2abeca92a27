/*
 * Runs the app's one main screen: a header bar, a left drawer menu and a content area whose
 * fragment stack is handled by the base activity. Connection and network events arrive as local
 * broadcasts while the activity is resumed, and most of them end in updateHeader and updateMenu,
 * which rebuild the header icons and the whole drawer list from ProjectorManager state. Files
 * shared or opened from other apps are copied into the app and routed to the photo, PDF or import
 * screen once startup, the welcome dialog and storage permissions allow it. A set of boolean flags
 * links the reconnect dialogs to the later broadcasts, and startingUp holds back version checks
 * and the automatic return to the main tab until the splash fragment reports it has finished.
 */
package com.zalsara.MultiPresenter.Application;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrolor.ieulite.IEU_Device;
import com.zenrolor.ieulite.IEU_DeviceType;
import com.zenrolor.ieulite.IEU_EasyConnection;
import com.zenrolor.ieulite.IEU_ITS;
import com.zalsara.MultiPresenter.AppCommon.MP_HeaderView;
import com.zalsara.MultiPresenter.AppCommon.base.BaseActivity;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideOverlay;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideTarget;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MediaBaseFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo.AlbumListFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo.PhotoFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.SelectMediaFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Camera.CameraPhotoFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.FileBrowser.FileBrowserFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.FileBrowser.PdfPageFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.picker.MediaSelectFragment;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.picker.WebPageFragment;
import com.zalsara.MultiPresenter.Application.Contents.Settings.DisplayModeFragment;
import com.zalsara.MultiPresenter.Application.Contents.Settings.SettingsMenuFragment;
import com.zalsara.MultiPresenter.Application.Contents.Settings.WelcomeDialogFragment;
import com.zalsara.MultiPresenter.Application.Contents.Settings.WifiQrFragment;
import com.zalsara.MultiPresenter.Application.capture.ImageCaptureManager;
import com.zalsara.MultiPresenter.Application.menu.MenuId;
import com.zalsara.MultiPresenter.Application.menu.MenuItem;
import com.zalsara.MultiPresenter.Application.menu.MenuItemAdapter;
import com.zalsara.MultiPresenter.Application.startup.SplashFragment;
import com.zalsara.MultiPresenter.Application.tabs.MainTabFragment;
import com.zalsara.MultiPresenter.Application.tabs.fragments.MessageDialogFragment;
import com.zalsara.MultiPresenter.Application.device.connection.ImportSourceFragment;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.Commands;
import com.zalsara.MultiPresenter.Logger;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.ProjectorManager;
import com.zalsara.MultiPresenter.manager.ProjectorManager.UiState;
import com.zalsara.MultiPresenter.manager.VersionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the header's menu, back and connectivity taps through HeaderItemListener, and receives
 * fragment events through onEvent and dialog results through notifyDialogResult from the base
 * class.
 */
public class MP_MainActivity extends BaseActivity implements MP_HeaderView.HeaderItemListener {

    private DrawerLayout drawerLayout;
    private ListView menuList;
    private Button menuButton;
    private MenuItemAdapter menuAdapter;
    private MP_HeaderView headerView;
    private Toast toast;
    /**
     * Rebuilt only when the devices-list broadcast reports at least one connection, so after every
     * device drops it still holds the types that were connected, and the lost-devices dialog can
     * name them.
     */
    private ArrayList<IEU_DeviceType> connectedDeviceTypes = new ArrayList<>();

    /**
     * Created in startRefreshTimer on the thread that calls it, which is the main thread when the
     * broadcast receiver starts the timer; the timer thread posts each tick through it so header
     * updates run on that thread.
     */
    private Handler handler;
    private Timer refreshTimer;
    private TimerTask refreshTask;

    /**
     * Last connection state seen by updateHeader; comparing against it makes the loading-dialog
     * dismissal, the jump to media selection and the keep-screen-on change run once per transition
     * rather than on every refresh.
     */
    private boolean projectorConnected;
    /**
     * Set while a VersionChecker request is in flight and cleared in its listener, so checks
     * triggered by onStart, onResume and onEvent in quick succession do not overlap.
     */
    private boolean versionCheckRunning;

    /**
     * Set when reconnectToLostDevices has started preparing devices; the connect-start broadcast
     * turns it into reconnectedOnce, and the connect-failed broadcast uses it to pick the
     * network-reconnect dialog instead of the plain failure dialog.
     */
    private boolean reconnectPending;
    /**
     * True when the most recent connection start followed a reconnect; updateHeader then leaves
     * the current screen alone instead of opening media selection.
     */
    private boolean reconnectedOnce;
    /**
     * Set when reconnectNetwork has started a network change; only while it is set do the
     * search-manager change and failure broadcasts continue the reconnect flow.
     */
    private boolean networkChangePending;
    /**
     * True from showSplash until the splash finish event, during which resumeTopFragment does not
     * force the main tab and onStart and onResume skip the automatic version check.
     */
    private boolean startingUp;
    /**
     * Keeps at most one unsupported-file dialog on screen; both the Close button and cancelling
     * the dialog reset it.
     */
    private boolean unsupportedFileDialogShown = false;

    /**
     * Starts at 0, so the first layout that gives the header a nonzero height triggers
     * updateLayout.
     */
    private int lastHeaderHeight;

    /**
     * Holds an intent delivered through onNewIntent until onStart or onResume processes it, after
     * which it is set back to null.
     */
    private Intent pendingIntent;

    /**
     * The toolbar's own title is turned off in onCreate, so titles set on the activity are
     * forwarded to the header view, which draws its own.
     */
    @Override
    public void setTitle(CharSequence title) {
        headerView.setTitle(title);
    }

    public void setTitleEllipsized(CharSequence title, TextUtils.TruncateAt truncateAt) {
        headerView.setTitleWithEllipsize(title, truncateAt);
    }

    /**
     * The support action bar is the header's toolbar (set in onCreate), so this shows or hides the
     * whole header bar.
     */
    public void showContentBar() {
        getSupportActionBar().show();
    }

    public void hideContentBar() {
        getSupportActionBar().hide();
    }

    /**
     * Clears the stack and pushes the media selection root before the browser, so the back button
     * returns to media selection; showPhoto, showPdf, showCamera, showWebPicker and
     * showPhotoAlbums build their stacks the same way.
     */
    public void showFiles() {
        popAllFragments();
        replaceContent(SelectMediaFragment.newInstance());
        Bundle args = new Bundle();
        args.putString("ARGUMENT_PATH", FileBrowserFragment.externalRoot);
        FileBrowserFragment fragment = FileBrowserFragment.newInstance();
        fragment.setArguments(args);
        replaceContent(fragment);
    }

    public void showSelectMedia() {
        popAllFragments();
        replaceContent(SelectMediaFragment.newInstance());
    }

    /**
     * itemId and bucketId are MediaStore row values; handleIntent passes 0 for both when its query
     * finds no row.
     */
    public void showPhoto(int itemId, int bucketId) {
        popAllFragments();
        replaceContent(SelectMediaFragment.newInstance());
        replaceContent(PhotoFragment.newInstanceForAlbum(itemId, bucketId));
    }

    public void showPdf(String path) {
        popAllFragments();
        replaceContent(SelectMediaFragment.newInstance());
        replaceContent(PdfPageFragment.newInstance(path));
    }

    /**
     * Unlocking the drawer lets a swipe open it again; hideMenuButton locks it closed so neither
     * the button nor a swipe can open it.
     */
    public void showMenuButton() {
        headerView.setHiddenMenuButton(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void hideMenuButton() {
        headerView.setHiddenMenuButton(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Without camera permission this only asks for it; the result for this request code comes back
     * to onRequestPermissionsResult, which calls showCamera again when granted so the else branch
     * runs.
     */
    public void showCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
        } else {
            popAllFragments();
            replaceContent(SelectMediaFragment.newInstance());
            replaceContent(CameraPhotoFragment.newInstance());
        }
    }

    /**
     * Pops down to an open media viewer, or clears everything when there is none, then stacks the
     * main tab and the import screen for the copied file at path.
     */
    public void showImportSource(String path) {
        popToMediaRoot();
        replaceContent(MainTabFragment.newInstance());
        replaceContent(ImportSourceFragment.newInstanceWithTargetFile(path));
    }

    public void showWebPicker() {
        popAllFragments();
        replaceContent(SelectMediaFragment.newInstance());
        replaceContent(MediaSelectFragment.newInstance());
    }

    /**
     * Settings and the QR screen go on top of an open media viewer instead of replacing it,
     * because popToMediaRoot keeps the stack down to that viewer.
     */
    public void showSettings() {
        popToMediaRoot();
        replaceContent(SettingsMenuFragment.newInstance());
    }

    public void showQrCode() {
        popToMediaRoot();
        replaceContent(WifiQrFragment.newInstance());
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must pick Disconnect or
     * Cancel; after disconnectAll the header and menu are updated by the disconnect broadcast, not
     * here.
     */
    public void showDisconnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("");
        builder.setMessage(getString(R.string.DISCONNECT_CAUTION));
        builder.setPositiveButton(getString(R.string.DISCONNECT_BUTTON), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                ProjectorManager.getInstance().disconnectAll();
            }
        });
        builder.setNegativeButton(getString(R.string.GENERIC_CANCEL), null);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        DialogTracker.getInstance().show(alertDialog);
    }

    /**
     * Both the base class's dialogs and those shown through DialogTracker are closed first, so no
     * reconnect or error dialog stays above the main tab.
     */
    public void showMainTab() {
        dismissAllDialogs(false);
        DialogTracker.getInstance().dismissAll();
        popToMediaRoot();
        replaceContent(MainTabFragment.newInstance());
    }

    /**
     * Shown when a reconnect attempt fails; Retry prefers a network-level reconnect when the
     * connection library reports it is possible and otherwise goes straight to reconnecting the
     * lost devices.
     */
    private void showNetworkReconnectFailedDialog() {
        final String message = getString(R.string.DIALOG_RECONNECTION_FAILED_NET) + "\n\n" +
                               getString(R.string.DIALOG_RECONNECTION_FAILED_MESSAGE2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.DIALOG_RECONNECTION_BTN_NET), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (IEU_EasyConnection.sharedEasyConnection().isAvailableToReconnectNetwork()) {
                    reconnectNetwork();
                } else {
                    reconnectToLostDevices();
                }
            }
        });
        // Cancel stops both layers, the library's network reconnect and the manager's device
        // reconnect, and clears reconnectPending through cancelDeviceReconnect.
        builder.setNegativeButton(getString(R.string.GENERIC_CANCEL), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                IEU_EasyConnection.sharedEasyConnection().cancelToReconnectNetwork();
                cancelDeviceReconnect();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        DialogTracker.getInstance().show(alert);
    }

    /**
     * On success the loading dialog blocks the screen and networkChangePending is set, so the
     * later did-change broadcast continues with reconnectToLostDevices or the did-fail broadcast
     * shows the failure dialog again.
     */
    private void reconnectNetwork() {
        Logger.logFormat( "reconnectNetwork" );
        if (IEU_EasyConnection.sharedEasyConnection().reconnectNetwork()) {
            // Prevent from operation
            showLoadingDialog(getString(R.string.DIALOG_RECONNECTING), true);
            keepScreenOn();
            // Without this flag the receiver ignores the search-manager broadcasts, and the
            // loading dialog would stay up.
            networkChangePending = true;
        } else {
            Logger.logFormat( "reconnectNetwork failed" );
            // When the library refuses to start, the manager's reconnect state is cancelled so it
            // does not stay marked as reconnecting.
            ProjectorManager.getInstance().cancelReconnect();
        }
    }

    /**
     * Uses the devices the manager has recorded as lost; if prepareDevices accepts them, the next
     * connect-start broadcast marks the connection as a reconnect, and a connect-failed broadcast
     * shows the network-reconnect dialog.
     */
    private void reconnectToLostDevices() {
        Logger.logFormat( "reconnectToLostDevices" );
        List<IEU_Device> devices = ProjectorManager.getInstance().getLostDevices();
        if (ProjectorManager.getInstance().prepareDevices(devices)) {
            // Prevent from operation
            showLoadingDialog(getString(R.string.DIALOG_RUNNINGALL), true);
            keepScreenOn();
            reconnectPending = true;
        } else {
            Logger.logFormat( "reconnectToLostDevices failed" );
            ProjectorManager.getInstance().cancelReconnect();
        }
    }

    /**
     * Called from notifyDialogResult when a message dialog's positive button is pressed while a
     * network change is pending.
     */
    private void cancelNetworkChange() {
        IEU_EasyConnection.sharedEasyConnection().cancelToChangeNetwork();
        networkChangePending = false;
        ProjectorManager.getInstance().cancelReconnect();
    }

    private void cancelDeviceReconnect() {
        reconnectPending = false;
        ProjectorManager.getInstance().cancelReconnect();
    }

    /**
     * Returns null when the connection was cancelled so showConnectionFailedDialog shows nothing.
     * With two devices and ALT_SOME_FAILED the text names multiple devices; with two devices and
     * any other status, or with a null or empty array, it uses the unknown type; with one device
     * it uses that device's type name. A null status takes the same branches as any status other
     * than the two checked.
     */
    private String buildConnectionFailedMessage(IEU_ITS.ITS_PrepareStatus status, IEU_Device[] devices) {
        String deviceType = null;
        if (devices != null && devices.length > 1) {
            if (status == IEU_ITS.ITS_PrepareStatus.ITS_PREPARE_STATUS_ALT_SOME_FAILED) {
                deviceType = getString(R.string.DEVICE_TYPE_MULTIPLE_DEVICE);
            } else if (status == IEU_ITS.ITS_PrepareStatus.ITS_PREPARE_STATUS_CANCELLED_CONNECTING) {
                deviceType = null;
            } else {
                deviceType = getString(R.string.DEVICE_TYPE_UNKNOWN);
            }
        } else {
            if (status == IEU_ITS.ITS_PrepareStatus.ITS_PREPARE_STATUS_CANCELLED_CONNECTING) {
                deviceType = null;
            } else if (devices != null && devices.length == 1) {
                // getDeviceTypeName returns null for a type outside its four known ones, and that
                // also makes this method return null, so no dialog appears.
                deviceType = getDeviceTypeName(devices[0].deviceType());
            } else {
                deviceType = getString(R.string.DEVICE_TYPE_UNKNOWN);
            }
        }

        if (deviceType != null) {
            // The CONNECTION_FAILURE string is used as a format with the device type name as its
            // argument.
            return String.format(getString(R.string.CONNECTION_FAILURE), deviceType);
        } else {
            return null;
        }
    }

    /**
     * Broadcast listener
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        // Registered through LocalBroadcastManager only between onResume and onPause, so events
        // sent while paused never arrive here, which is why onResume reads the state again
        // directly. The first if-chain handles manager events and the second handles
        // search-manager network events; each action matches at most one branch.
        @Override public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("MP_IEUManagerDidStartConnectToAllProjectors")) {
                // Captures whether this connection came from a reconnect before the pending flag
                // is cleared; updateHeader reads reconnectedOnce when the connected state flips.
                if (reconnectPending) {
                    reconnectedOnce = true;
                } else {
                    reconnectedOnce = false;
                }
                reconnectPending = false;
                updateHeader();
                updateMenu();
                // Header refreshes every 5 seconds while connected, keeping signal and quality
                // icons current between broadcasts.
                startRefreshTimer();
            } else if (intent.getAction().equals("MP_IEUManagerDidDisConnectToAllProjectors")) {
                reconnectedOnce = false;
                updateHeader();
                updateMenu();
                // stopRefreshTimer also runs updateHeader once more, after the one just above.
                stopRefreshTimer();
                dismissCurrentGuide();
            } else if (intent.getAction().equals("MP_IEUManagerDidDeviceChangedCaps") || intent.getAction().equals("MP_IEUManagerNeedUpdateControlUI")) {
                updateHeader();
                updateMenu();
            } else if (intent.getAction().equals("kMP_IEUManagerDidDeviceResumed1st")) {
                // The first resume after connecting reapplies and refreshes the standby image;
                // later resumes reset capture instead.
                ImageCaptureManager.getInstance().applyStandbyBitmap();
                ImageCaptureManager.getInstance().refreshStandby();
            } else if (intent.getAction().equals("MP_IEUManagerDidDeviceResumed")) {
                ImageCaptureManager.getInstance().resetCapture(false);
            } else if (intent.getAction().equals("MP_IEUManagerDidEndConnectFailed")) {
                // Closes the loading dialog that reconnectNetwork or reconnectToLostDevices put up
                // before choosing which failure dialog to show.
                dismissLoadingDialog();
                if (reconnectPending) {
                    // Could not reconnect to lost devices.
                    showNetworkReconnectFailedDialog();
                } else {
                    // The status extra may be absent, giving null, which
                    // buildConnectionFailedMessage treats as an ordinary failure status.
                    IEU_ITS.ITS_PrepareStatus status = (IEU_ITS.ITS_PrepareStatus) intent.getSerializableExtra("status");
                    showConnectionFailedDialog(buildConnectionFailedMessage(status, IEU_ITS.sharedITS().projectors()));
                }
            } else if (intent.getAction().equals("MP_IEUManagerDidLostAllDevices")) {
                dismissLoadingDialog();

                // When the loss came from powering the devices off, no lost-devices dialog is
                // shown.
                boolean powerOff = intent.getBooleanExtra("poweroff", false);
                if (powerOff) {
                    return;
                }

                String device = null;
                // For example, a projector and a display connected before the loss give two
                // entries and the multiple-devices text; an empty list gives the unknown type.
                if (connectedDeviceTypes.size() > 1) {
                    device =  getString(R.string.DEVICE_TYPE_MULTIPLE_DEVICE);
                } else if (connectedDeviceTypes.size() == 1) {
                    device = getDeviceTypeName(connectedDeviceTypes.get(0));
                } else {
                    device = getString(R.string.DEVICE_TYPE_UNKNOWN);
                }
                showDevicesLostDialog(device);
            } else if (intent.getAction().equals("MP_IEUManagerNeedUpdateDevicesList")) {
                // A zero count leaves the previous list in place, which the lost-devices branch
                // relies on after every device drops.
                if (ProjectorManager.getInstance().getConnectedCount() > 0) {
                    connectedDeviceTypes.clear();
                    for (int i=0; i<ProjectorManager.getInstance().getConnectedCount(); i++) {
                        IEU_Device device = ProjectorManager.getInstance().getProjector(i);
                        connectedDeviceTypes.add(device.deviceType());
                    }
                }
            } else if (intent.getAction().equals("MP_IEUManagerDidPowerOnDevices")) {
                // Only swaps the text of a loading dialog already on screen; dismissing and
                // reshowing is how the message changes.
                if (isLoadingDialogShowing()) {
                    dismissLoadingDialog();
                    showLoadingDialog(getString(R.string.POWER_ON_DIALOG), true);
                }
            } else if (intent.getAction().equals("MP_IEUManagerDidAllDevicesRunningAll")) {
                if (isLoadingDialogShowing()) {
                    dismissLoadingDialog();
                    showLoadingDialog(getString(R.string.DIALOG_RUNNINGALL), true);
                }
            } else if (intent.getAction().equals("MP_IEUManagerDidDeviceChangedConnectionQuality")) {
                updateHeader();
            } else if (intent.getAction().equals("START_MIRRORING") || intent.getAction().equals("STOP_MIRRORING")) {
                updateMenu();
                ImageCaptureManager.getInstance().applyStandbyBitmap();
                ImageCaptureManager.getInstance().refreshStandby();
            }

            if (intent.getAction().equals("MP_SearchManagerWillChangeNetwork")) {
            } else if (intent.getAction().equals("MP_SearchManagerDidChangeNetwork")) {
                // Acts only on a change this activity started in reconnectNetwork; the flag is
                // cleared first so a repeated broadcast does nothing.
                if (networkChangePending) {
                    networkChangePending = false;
                    dismissLoadingDialog();
                    reconnectToLostDevices();
                }
            } else if (intent.getAction().equals("MP_SearchManagerDidFailToChangeNetwork")) {
                if (networkChangePending) {
                    networkChangePending = false;
                    dismissLoadingDialog();
                    showNetworkReconnectFailedDialog();
                }
            } else if (intent.getAction().equals("MP_SearchManagerDidCancelToChangeNetwork")) {
            }
        }
    };

    /**
     * Views are looked up before setupMenu and updateMenu, which use menuList, menuAdapter and the
     * header's connectivity image; showSplash runs last so startingUp is set before onStart and
     * onResume first run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mp_activity_main);

        headerView = findViewById(R.id.mp_HeaderView);
        headerView.initViews();
        headerView.setOnItemClickListener(this);
        headerView.setOnConnectivityImageChangeListener(new MP_HeaderView.ConnectivityImageListener() {
            @Override
            public void onConnectivityImageChanged() {
                updateMenu();
            }
        });
        // Header height can change after this point, so the listener repositions the content
        // whenever it does; onDestroy removes it.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        setSupportActionBar(headerView.getToolbar());
        // The header draws its own title (mp_title).
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = findViewById(R.id.drawer_layout);
        // While the drawer is dragging or settling, content touches are intercepted and the guide
        // button hidden; at rest, open or closed, content is touchable again.
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_IDLE) {
                    setContentTouchable(true);
                } else {
                    setContentTouchable(false);
                    menuButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The menu guide is offered only when connected and when row 1 of the rebuilt menu
                // is the Presenter row, which updateMenu adds only when the multi-connection state
                // is not NONE; otherwise row 1 is Disconnect.
                if (!ProjectorManager.getInstance().hasConnectedProjectors()) {
                    // Disconnect
                    return;
                }

                MenuItem item = menuAdapter.getItem(1);
                if (item.menuId != MenuId.Presenter) {
                    // Not in Presenter
                    return;
                }

                // Scroll to top
                menuList.setSelection(0);
                // Posted so it runs after the list has laid out at the top, because
                // getMenuGuideTargets takes visible child 1 as the Presenter row.
                menuList.post(new Runnable() {
                    @Override
                    public void run() {
                        // The guide button appears each time the open menu shows the Presenter
                        // row, letting the user bring the guide back even after it has been shown
                        // once.
                        menuButton.setVisibility(View.VISIBLE);
                        if (AppPreferences.getInstance().isUiGuideShown(getApplicationContext(), GuideOverlay.GuideType.MENU)) {
                            // Guide overlay already shown
                            return;
                        }

                        // Only show while presenter is on
                        if (ProjectorManager.getInstance().getMultiConnectionState() != UiState.MP_UI_STATE_ON) {
                            return;
                        }
                        showMenuGuide();
                    }
                });
            }
        });

        menuList = findViewById(R.id.menu_list);
        menuButton = findViewById(R.id.bt_menu);
        // Scrolls to the top and posts, like the drawer listener, so visible child 1 is the
        // Presenter row when the guide measures it; this path ignores the already-shown
        // preference.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                menuList.setSelection(0);
                menuList.post(new Runnable() {
                    @Override
                    public void run() {
                        // Show menu overlay
                        showMenuGuide();
                    }
                });
            }
        });

        // The base class places fragments in content_holder and its loading overlay in mp_loading.
        setContainerId(R.id.content_holder);
        setOverlayId(R.id.mp_loading);

        setupMenu();
        updateHeader();
        updateMenu();

        showSplash();
    }

    /**
     * The receiver is removed here and added back in onResume, and the refresh timer stops until
     * the next connect-start broadcast starts it.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceivers();

        IEU_ITS.sharedITS().savePreferences();

        stopRefreshTimer();
    }

    /**
     * Because broadcasts are not received while paused, the header and menu are rebuilt from
     * current state on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerReceivers();

        updateHeader();
        updateMenu();

        // A pending intent left here is one onStart kept because it asked for storage permissions;
        // it is handled now without a further permission check and then cleared.
        if (pendingIntent != null) {
            if (!handleIntent(pendingIntent)) {
                // Automatically check version
                checkVersion(true);
            }
            pendingIntent = null;
        } else if(!startingUp) {
            checkVersion(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (pendingIntent != null) {
            // When permissions are missing, the request result for this code runs handleIntent on
            // getIntent, and pendingIntent stays set for onResume.
            if (!AppUtils.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10304);
            } else {
                if (!handleIntent(pendingIntent)) {
                    // Automatically check version
                    checkVersion(true);
                }
                pendingIntent = null;
            }
        } else if (!startingUp) {
            checkVersion(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the base class tears down so it cannot fire against a
        // destroyed activity.
        if (headerView != null) {
            headerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps returning the launch intent and only
        // pendingIntent holds the new one.
        super.onNewIntent(intent);
        // Save intent for resume
        pendingIntent = intent;
    }

    /**
     * Whenever a fragment comes back to the top with nothing connected, no connection in progress
     * and startup finished, the stack is reset to the main tab, so media screens do not stay in
     * front after a disconnect.
     */
    @Override
    public void resumeTopFragment() {
        super.resumeTopFragment();
        if (!ProjectorManager.getInstance().hasConnectedProjectors() && !startingUp) {
            if (!ProjectorManager.getInstance().isConnecting() && !isMainTabShown()) {
                showMainTab();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The menu is rebuilt whether or not permission was granted, because the Camera row's
            // enabled state comes from checkCapturePermissions.
            case 102:
                // Update controls
                updateMenu();
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    showCamera();
                }
                return;
            case 10304:
                break;
            default:
                return;
        }
        // Only request code 10304 reaches here, whatever the result. Other codes return above.
        // The intent handled is the launch intent from getIntent(), not pendingIntent.
        handleIntent(getIntent());
    }

    /**
     * Runs on each top-fragment change: the fragment decides whether the header bar shows, whether
     * the menu button shows, and a back button appears once the stack holds two or more entries,
     * as with media selection under the file browser.
     */
    @Override
    public void applyFragmentOrientation(BaseFragment fragment) {
        super.applyFragmentOrientation(fragment);

        if (fragment != null) {
            if ( fragment.isOverlayAllowed() ) {
                hideContentBar();
            } else {
                showContentBar();
            }

            // The count comes from getFragmentManager, the same manager findMediaFragment
            // searches.
            if (getFragmentManager().getBackStackEntryCount() >= 2 ) {
                headerView.setHiddenBackButton(false);
            } else {
                headerView.setHiddenBackButton(true);
            }

            // The menu button is hidden on fragments that ask for it, and also while a media fragment
            // is in the stack but not on top.
            if (fragment.hidesMenuButton() || (findMediaFragment() != null && !isMediaFragmentShown())) {
                hideMenuButton();
            } else {
                showMenuButton();
            }
            // Fragment changed
            closeMenu();
        }

        // Update layout for the new fragment
        updateLayout();
    }

    /**
     * Every action tested in eventReceiver must be added here, since an action missing from the
     * filter is never delivered to it.
     */
    private void registerReceivers() {
        // Add broadcast listener.
        IntentFilter filter = new IntentFilter();
        filter.addAction("MP_IEUManagerDidStartConnectToAllProjectors");
        filter.addAction("MP_IEUManagerDidDisConnectToAllProjectors");
        filter.addAction("MP_IEUManagerDidDeviceChangedCaps");
        filter.addAction("MP_IEUManagerNeedUpdateControlUI");
        filter.addAction("kMP_IEUManagerDidDeviceResumed1st");
        filter.addAction("MP_IEUManagerDidDeviceResumed");
        filter.addAction("MP_IEUManagerDidEndConnectFailed");
        filter.addAction("MP_IEUManagerDidLostAllDevices");
        filter.addAction("MP_IEUManagerNeedUpdateDevicesList");
        filter.addAction("MP_IEUManagerDidPowerOnDevices");
        filter.addAction("MP_IEUManagerDidAllDevicesRunningAll");
        filter.addAction("MP_IEUManagerDidDeviceChangedConnectionQuality");
        filter.addAction("START_MIRRORING");
        filter.addAction("STOP_MIRRORING");

        filter.addAction("MP_SearchManagerWillChangeNetwork");
        filter.addAction("MP_SearchManagerDidChangeNetwork");
        filter.addAction("MP_SearchManagerDidFailToChangeNetwork");
        filter.addAction("MP_SearchManagerDidCancelToChangeNetwork");

        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);
    }

    /**
     * Public, but called here only from onPause, paired with registerReceivers in onResume.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    }

    /**
     * getChildAt counts visible children, so index 1 is the Presenter row only when the list is
     * scrolled to the top, which both callers arrange before posting. An empty list is returned
     * before the views exist; Arrays.asList gives a fixed-size list.
     */
    private List<GuideTarget> getMenuGuideTargets() {
        if (menuList == null) {
            return new ArrayList<>();
        }

        View presenterMenu = menuList.getChildAt(1);
        List<GuideTarget> targets = Arrays.asList(new GuideTarget(presenterMenu, getString(R.string.GUIDE_OVERLAY_MENU_PRESENT), GuideTarget.Alignment.LEFT, false, 15, 5));
        return targets;
    }

    private boolean isMenuOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * False also when the stack is empty; isMainTabShown below works the same way for the main
     * tab.
     */
    public boolean isMediaFragmentShown() {
        BaseFragment currentFragment = getTopFragment();
        if (currentFragment != null) {
            if (currentFragment instanceof MediaBaseFragment) {
                return true;
            }
        }

        return false;
    }

    public boolean isMainTabShown() {
        BaseFragment currentFragment = getTopFragment();
        if (currentFragment != null) {
            if (currentFragment instanceof MainTabFragment) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks anywhere in the fragment manager, not just at the top, and checks tags in a fixed
     * order: photo, PDF, camera, web page. The first found wins; each fragment under these tags is
     * cast to MediaBaseFragment.
     */
    public MediaBaseFragment findMediaFragment() {
        MediaBaseFragment fragment = (MediaBaseFragment) getFragmentManager().findFragmentByTag(PhotoFragment.TAG);
        if (fragment != null) {
            return fragment;
        }
        fragment = (MediaBaseFragment) getFragmentManager().findFragmentByTag(PdfPageFragment.TAG);
        if (fragment != null) {
            return fragment;
        }
        fragment = (MediaBaseFragment) getFragmentManager().findFragmentByTag(CameraPhotoFragment.TAG);
        if (fragment != null) {
            return fragment;
        }
        fragment = (MediaBaseFragment) getFragmentManager().findFragmentByTag(WebPageFragment.TAG);
        if (fragment != null) {
            return fragment;
        }
        return null;
    }

    /**
     * Settings, QR, main tab and import screens are pushed through this, so an open media viewer
     * stays in the stack under them; with no viewer the stack is emptied.
     */
    public void popToMediaRoot() {
        MediaBaseFragment fragment = findMediaFragment();
        if (fragment != null) {
            popFragmentByTag(fragment.getFragmentTag());
        } else {
            popAllFragments();
        }
    }

    private void showSplash() {
        // Set before the splash is pushed so resumeTopFragment does not replace it with the main
        // tab.
        startingUp = true;
        popAllFragments();
        replaceContent(SplashFragment.newInstance());
    }

    /**
     * Swaps the content view's touch listener: the one installed while the drawer moves returns
     * true for every event it receives, and null removes it.
     */
    private void setContentTouchable(boolean touchable) {
        // Prevent background controls from being clicked when menu opened
        if (touchable) {
            findViewById(R.id.main_contentView).setOnTouchListener(null);
        } else {
            findViewById(R.id.main_contentView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Just eat event
                    return true;
                }
            });
        }
    }

    private void closeMenu() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private void openMenu() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Dereferences getTopFragment directly, so it requires a fragment on the stack; showMenuGuide,
     * onMenuClick and onBackClick rely on the same.
     */
    private void dismissCurrentGuide() {
        getTopFragment().hideGuide();
    }

    private void showMenuGuide() {
        getTopFragment().showGuide(getMenuGuideTargets(), GuideOverlay.GuideType.MENU);
    }

    /**
     * Pushes the full set of states to the header on every call, then acts only when the connected
     * state differs from projectorConnected. For example, a picture-mute state of DISABLE makes
     * pictureMuteEnabled false, and a presenter state of DISABLE or NONE makes fullScreenEnabled
     * false; screenControls and multiConnect both come from isMultiConnection.
     */
    private void updateHeader() {
        boolean connected = ProjectorManager.getInstance().hasConnectedProjectors();

        boolean lockScreenOff = ProjectorManager.getInstance().getInterruptState() == UiState.MP_UI_STATE_OFF;
        boolean pictureMuteEnabled = ProjectorManager.getInstance().getPictureMuteState() != UiState.MP_UI_STATE_DISABLE;
        boolean pictureMuteOn = ProjectorManager.getInstance().getPictureMuteState() == UiState.MP_UI_STATE_ON;

        boolean fullScreenEnabled = ProjectorManager.getInstance().getPresenterUiState() != UiState.MP_UI_STATE_DISABLE &&
                                     ProjectorManager.getInstance().getPresenterUiState() != UiState.MP_UI_STATE_NONE;
        boolean fullScreenOff = ProjectorManager.getInstance().getPresenterUiState() == UiState.MP_UI_STATE_OFF;
        boolean screenControls = ProjectorManager.getInstance().isMultiConnection();

        int signalLevel = IEU_EasyConnection.sharedEasyConnection().currentSignalLevel();
        IEU_ITS.ITS_ConnectionState connectionState = IEU_ITS.sharedITS().connectionState();
        int connectionQuality = ProjectorManager.getInstance().getConnectionQuality();
        boolean multiConnect = ProjectorManager.getInstance().isMultiConnection();

        headerView.updateConnectivity(connected, lockScreenOff, pictureMuteEnabled, pictureMuteOn, fullScreenEnabled, fullScreenOff, screenControls, signalLevel, connectionState, connectionQuality, multiConnect);

        if (projectorConnected == connected) {
            // Not changed
            return;
        }

        projectorConnected = connected;

        if (projectorConnected) {
            // The loading dialog left by a connect or reconnect is closed once a projector is
            // connected.
            dismissLoadingDialog();

            // A fresh connection opens media selection unless a media viewer is already in the
            // stack; a reconnect leaves the current screen in place.
            if (!reconnectedOnce && findMediaFragment() == null) {
                showSelectMedia();
            }

            keepScreenOn();
        } else {
            // reconnectNetwork and reconnectToLostDevices turn the screen-on flag back on while
            // disconnected; it is cleared again only on the next connected-to-disconnected change.
            clearKeepScreenOn();
        }
    }

    /**
     * Rebuilds the whole drawer list on each call, in the order connection, my media, projector
     * (connected only) and information, so row positions shift with state. Items for fullscreen,
     * mute, lock screen and connection info are looked up before the clear, so when a state is
     * neither ON nor OFF the previous item is reused with its last title and icon, disabled.
     */
    private void updateMenu() {
        MenuItem fullScreenItem = menuAdapter.findItem(MenuId.FullScreen);
        MenuItem muteItem = menuAdapter.findItem(MenuId.Mute);
        MenuItem lockScreenItem = menuAdapter.findItem(MenuId.LockScreen);
        MenuItem connectionInfoItem = menuAdapter.findItem(MenuId.ConnectionInfo);

        menuAdapter.clear();

        MenuItem.Builder builder = new MenuItem.Builder();
        builder.setRowType(MenuItem.RowType.SECTION);
        builder.setTitle(getString(R.string.MENU_HEADER_CONNECTION));
        menuAdapter.add(builder.build());

        if (ProjectorManager.getInstance().hasConnectedProjectors()) {
            // Presenter function
            UiState state = ProjectorManager.getInstance().getMultiConnectionState();
            // Added only when the state is not NONE, and enabled only when ON; this is what makes
            // row 1 either Presenter or Disconnect for the drawer listener.
            if (state != UiState.MP_UI_STATE_NONE) {
                boolean presenter = state == UiState.MP_UI_STATE_ON;

                builder = new MenuItem.Builder();
                builder.setRowType(MenuItem.RowType.PRESENTER);
                builder.setMenuId(MenuId.Presenter);
                builder.setTitle(getString(R.string.MENU_ITEM_SIGHNAL_SWITCH));
                builder.setIconRes(R.drawable.icn_menu_presentation);
                builder.setEnabled(presenter);
                menuAdapter.add(builder.build());
            }

            builder = new MenuItem.Builder();
            builder.setRowType(MenuItem.RowType.DISCONNECT);
            builder.setMenuId(MenuId.Disconnect);
            builder.setTitle(getString(R.string.MENU_ITEM_DISCONNECT));
            builder.setIconRes(R.drawable.icn_menu_stop);
            menuAdapter.add(builder.build());

            builder = new MenuItem.Builder();
            builder.setRowType(MenuItem.RowType.ROW1);
            builder.setMenuId(MenuId.DisplayDevice);
            builder.setTitle(getString(R.string.MENU_ITEM_DISPLAYDEVICE));
            // Uses the header's current connectivity image; the header's connectivity listener
            // calls updateMenu when that image changes, keeping this row in step.
            builder.setIcon(headerView.getConnectivityImage());
            builder.setEnabled(true);
            menuAdapter.add(builder.build());
        } else {
            builder = new MenuItem.Builder();
            builder.setRowType(MenuItem.RowType.ROW1);
            builder.setMenuId(MenuId.DisplayDevice);
            builder.setTitle(getString(R.string.MENU_ITEM_DISPLAYDEVICE));
            builder.setIcon(headerView.getConnectivityImage());
            // While disconnected the display-device row keeps the same menu id, so tapping it
            // still opens the main tab, with the title in red.
            builder.setTitleColor(Color.RED);
            menuAdapter.add(builder.build());
        }

        builder = new MenuItem.Builder();
        builder.setRowType(MenuItem.RowType.SECTION);
        builder.setTitle(getString(R.string.MENU_HEADER_MYMEDIA));
        menuAdapter.add(builder.build());

        // isMirroring comes from the base class; while mirroring, the Mirroring row replaces the
        // Media row and tapping it toggles mirroring.
        if (isMirroring()) {
            builder = new MenuItem.Builder();
            builder.setRowType(MenuItem.RowType.ROW1);
            builder.setMenuId(MenuId.Mirroring);
            builder.setTitle(getString(R.string.ME_MIRRORING));
            builder.setIconRes(R.drawable.icn_menu_screen);
            menuAdapter.add(builder.build());
        } else {
            builder = new MenuItem.Builder();
            builder.setRowType(MenuItem.RowType.ROW1);
            builder.setMenuId(MenuId.Media);
            builder.setTitle(getString(R.string.ME_MEDIA));
            builder.setIconRes(R.drawable.icn_menu_myscreen);
            menuAdapter.add(builder.build());
        }

        builder = new MenuItem.Builder();
        builder.setRowType(MenuItem.RowType.ROW2);
        builder.setMenuId(MenuId.Files);
        builder.setTitle(getString(R.string.ME_FILE));
        builder.setIconRes(R.drawable.icn_menu_file);
        menuAdapter.add(builder.build());

        builder = new MenuItem.Builder();
        builder.setRowType(MenuItem.RowType.ROW2);
        builder.setMenuId(MenuId.Photo);
        builder.setTitle(getString(R.string.ME_PHOTO));
        builder.setIconRes(R.drawable.icn_menu_photo);
        menuAdapter.add(builder.build());

        builder = new MenuItem.Builder();
        builder.setRowType(MenuItem.RowType.ROW2);
        builder.setMenuId(MenuId.Camera);
        builder.setTitle(getString(R.string.ME_CAMERA));
        builder.setIconRes(R.drawable.icn_menu_camera);
        // Enabled only when capture permissions are held; tapping a disabled row does nothing in
        // setupMenu's click listener.
        builder.setEnabled(checkCapturePermissions());
        menuAdapter.add(builder.build());

        builder = new MenuItem.Builder();
        builder.setRowType(MenuItem.RowType.ROW2);
        builder.setMenuId(MenuId.Web);
        builder.setTitle(getString(R.string.ME_WEBPICK));
        builder.setIconRes(R.drawable.icn_menu_web);
        menuAdapter.add(builder.build());

        if (ProjectorManager.getInstance().hasConnectedProjectors()) {
            builder = new MenuItem.Builder();
            builder.setRowType(MenuItem.RowType.SECTION);
            builder.setTitle(getString(R.string.MENU_HEADER_PROJECTOR));
            menuAdapter.add(builder.build());

            // Fullscreen and mute rows appear only for a multi-connection; lock screen and
            // connection info appear for any connection. ON shows the item that turns the feature
            // off, OFF the one that turns it on.
            if (ProjectorManager.getInstance().isMultiConnection()) {
                if (ProjectorManager.getInstance().getPresenterUiState() == UiState.MP_UI_STATE_ON) {
                    builder = new MenuItem.Builder();
                    builder.setRowType(MenuItem.RowType.ROW1);
                    builder.setMenuId(MenuId.FullScreen);
                    builder.setTitle(getString(R.string.MENU_ITEM_FULLSCREEN_OFF));
                    builder.setIconRes(R.drawable.icn_menu_fullscreenoff);
                    menuAdapter.add(builder.build());
                } else if (ProjectorManager.getInstance().getPresenterUiState() == UiState.MP_UI_STATE_OFF) {
                    builder = new MenuItem.Builder();
                    builder.setRowType(MenuItem.RowType.ROW1);
                    builder.setMenuId(MenuId.FullScreen);
                    builder.setTitle(getString(R.string.MENU_ITEM_FULLSCREEN_ON));
                    builder.setIconRes(R.drawable.icn_menu_fullscreen);
                    menuAdapter.add(builder.build());
                } else {
                    // Example: fullscreen was ON, so the saved item reads fullscreen off; if the
                    // state now reports DISABLE, that item is re-added with enabled false and its
                    // old title.
                    if(fullScreenItem != null) {
                        fullScreenItem.enabled = false;
                        menuAdapter.add(fullScreenItem);
                    } else {
                        builder = new MenuItem.Builder();
                        builder.setRowType(MenuItem.RowType.ROW1);
                        builder.setMenuId(MenuId.FullScreen);
                        builder.setTitle(getString(R.string.MENU_ITEM_FULLSCREEN_ON));
                        builder.setIconRes(R.drawable.icn_menu_fullscreen);
                        builder.setEnabled(false);
                        menuAdapter.add(builder.build());
                    }
                }

                if (ProjectorManager.getInstance().getPictureMuteState() == UiState.MP_UI_STATE_ON) {
                    builder = new MenuItem.Builder();
                    builder.setRowType(MenuItem.RowType.ROW1);
                    builder.setMenuId(MenuId.Mute);
                    builder.setTitle(getString(R.string.MENU_ITEM_MUTE_OFF));
                    builder.setIconRes(R.drawable.icn_menu_mutting);
                    menuAdapter.add(builder.build());
                } else if (ProjectorManager.getInstance().getPictureMuteState() == UiState.MP_UI_STATE_OFF) {
                    builder = new MenuItem.Builder();
                    builder.setRowType(MenuItem.RowType.ROW1);
                    builder.setMenuId(MenuId.Mute);
                    builder.setTitle(getString(R.string.MENU_ITEM_MUTE_ON));
                    builder.setIconRes(R.drawable.icn_menu_mute);
                    menuAdapter.add(builder.build());
                } else {
                    if (muteItem != null) {
                        muteItem.enabled = false;
                        menuAdapter.add(muteItem);
                    } else {
                        builder = new MenuItem.Builder();
                        builder.setRowType(MenuItem.RowType.ROW1);
                        builder.setMenuId(MenuId.Mute);
                        builder.setTitle(getString(R.string.MENU_ITEM_MUTE_ON));
                        builder.setIconRes(R.drawable.icn_menu_mute);
                        builder.setEnabled(false);
                        menuAdapter.add(builder.build());
                    }
                }
            }

            if (ProjectorManager.getInstance().getInterruptState() == UiState.MP_UI_STATE_ON) {
                builder = new MenuItem.Builder();
                builder.setRowType(MenuItem.RowType.ROW1);
                builder.setMenuId(MenuId.LockScreen);
                builder.setTitle(getString(R.string.MENU_ITEM_LOCKSCREEN_OFF));
                builder.setIconRes(R.drawable.icn_menu_lock);
                menuAdapter.add(builder.build());
            } else if (ProjectorManager.getInstance().getInterruptState() == UiState.MP_UI_STATE_OFF) {
                builder = new MenuItem.Builder();
                builder.setRowType(MenuItem.RowType.ROW1);
                builder.setMenuId(MenuId.LockScreen);
                builder.setTitle(getString(R.string.MENU_ITEM_LOCKSCREEN_ON));
                builder.setIconRes(R.drawable.icn_menu_unlock);
                menuAdapter.add(builder.build());
            } else {
                if (lockScreenItem != null) {
                    lockScreenItem.enabled = false;
                    menuAdapter.add(lockScreenItem);
                } else {
                    builder = new MenuItem.Builder();
                    builder.setRowType(MenuItem.RowType.ROW1);
                    builder.setMenuId(MenuId.LockScreen);
                    builder.setTitle(getString(R.string.MENU_ITEM_LOCKSCREEN_OFF));
                    builder.setIconRes(R.drawable.icn_menu_lock);
                    builder.setEnabled(false);
                    menuAdapter.add(builder.build());
                }
            }

            if (ProjectorManager.getInstance().getConnectionInfoState() == UiState.MP_UI_STATE_ON) {
                builder = new MenuItem.Builder();
                builder.setRowType(MenuItem.RowType.ROW1);
                builder.setMenuId(MenuId.ConnectionInfo);
                builder.setTitle(getString(R.string.MENU_ITEM_PROJECTORINFO_OFF));
                builder.setIconRes(R.drawable.icn_menu_projector_white);
                menuAdapter.add(builder.build());
            } else if (ProjectorManager.getInstance().getConnectionInfoState() == UiState.MP_UI_STATE_OFF) {
                builder = new MenuItem.Builder();
                builder.setRowType(MenuItem.RowType.ROW1);
                builder.setMenuId(MenuId.ConnectionInfo);
                builder.setTitle(getString(R.string.MENU_ITEM_PROJECTORINFO_ON));
                builder.setIconRes(R.drawable.icn_menu_projector);
                menuAdapter.add(builder.build());
            } else {
                // A connection-info state other than ON, OFF or DISABLE, such as NONE, adds no row
                // at all.
                if (ProjectorManager.getInstance().getConnectionInfoState() == UiState.MP_UI_STATE_DISABLE) {
                    if (connectionInfoItem != null) {
                        connectionInfoItem.enabled = false;
                        menuAdapter.add(connectionInfoItem);
                    } else {
                        builder = new MenuItem.Builder();
                        builder.setRowType(MenuItem.RowType.ROW1);
                        builder.setMenuId(MenuId.ConnectionInfo);
                        builder.setTitle(getString(R.string.MENU_ITEM_PROJECTORINFO_OFF));
                        builder.setIconRes(R.drawable.icn_menu_projector_white);
                        builder.setEnabled(false);
                        menuAdapter.add(builder.build());
                    }
                }
            }
        }

        builder = new MenuItem.Builder();
        builder.setRowType(MenuItem.RowType.SECTION);
        builder.setTitle(getString(R.string.MENU_HEADER_INFORMATION));
        menuAdapter.add(builder.build());

        builder = new MenuItem.Builder();
        builder.setRowType(MenuItem.RowType.ROW1);
        builder.setMenuId(MenuId.Settings);
        builder.setTitle(getString(R.string.GENERIC_SETTINGS));
        builder.setIconRes(R.drawable.icn_menu_setting);
        menuAdapter.add(builder.build());

        boolean showQr = true;
        // The QR row needs a connection and a non-null value from connectedWiFiQR(50); otherwise
        // it is left out.
        if (!ProjectorManager.getInstance().hasConnectedProjectors() ||
               IEU_EasyConnection.sharedEasyConnection().connectedWiFiQR(50) == null) {
            showQr = false;
        }

        if (showQr) {
            builder = new MenuItem.Builder();
            builder.setRowType(MenuItem.RowType.ROW1);
            builder.setMenuId(MenuId.QRCode);
            builder.setTitle(getString(R.string.GENERIC_QR));
            builder.setIconRes(R.drawable.icn_menu_qr);
            menuAdapter.add(builder.build());
        }

        // One notification after all rows are added, so the list redraws once per rebuild.
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Covers four device types; any other type gives null, which callers pass on as a missing
     * name.
     */
    private String getDeviceTypeName(IEU_DeviceType type) {
        int resId = 0;
        if (type == IEU_DeviceType.UNKNOWN) {
            resId = R.string.DEVICE_TYPE_UNKNOWN;
        } else if (type == IEU_DeviceType.PROJECTOR) {
            resId = R.string.DEVICE_TYPE_PROJECTOR;
        } else if (type == IEU_DeviceType.DISPLAY) {
            resId = R.string.DEVICE_TYPE_DISPLAY;
        } else if (type == IEU_DeviceType.MPSTICK) {
            resId = R.string.DEVICE_TYPE_MPSTICK;
        } else {
            return null;
        }
        return getString(resId);
    }

    /**
     * Unmutes the picture if it is muted and toggles maximize if the presenter state is OFF; in
     * any other state the matching step is skipped.
     */
    private void startPresenting() {
        if (ProjectorManager.getInstance().getPictureMuteState() == UiState.MP_UI_STATE_ON) {
            ProjectorManager.getInstance().unmutePicture();
        }
        if (ProjectorManager.getInstance().getPresenterUiState() == UiState.MP_UI_STATE_OFF) {
            ProjectorManager.getInstance().toggleMaximize();
        }
    }

    /**
     * Navigation entries close the drawer before switching screens; toggles such as presenter,
     * mirroring, fullscreen, mute, lock screen and connection info leave it open so the rebuilt
     * row is visible.
     */
    private void handleMenuAction(MenuId menuId) {
        switch (menuId) {
            case Presenter:
                startPresenting();
                break;
            case DisplayDevice:
                closeMenu();
                showMainTab();
                break;
            case Disconnect:
                closeMenu();
                showDisconnectDialog();
                break;
            case Settings:
                closeMenu();
                showSettings();
                break;
            case Mirroring:
                toggleMirroring();
                break;
            case Media:
                closeMenu();
                showSelectMedia();
                break;
            case FullScreen:
                toggleFullScreen();
                break;
            case Mute:
                toggleMute();
                break;
            case LockScreen:
                toggleLockScreen();
                break;
            case Files:
                closeMenu();
                showFiles();
                break;
            case Photo:
                closeMenu();
                showPhotoAlbums();
                break;
            case Camera:
                closeMenu();
                showCamera();
                break;
            case Web:
                closeMenu();
                showWebPicker();
                break;
            case ConnectionInfo:
                toggleConnectionInfo();
                break;
            case QRCode:
                closeMenu();
                showQrCode();
                break;
        }
    }

    /**
     * Rows whose enabled field is false ignore taps; item positions come straight from the
     * adapter, so they match whatever updateMenu built last.
     */
    private void setupMenu() {
        menuAdapter = new MenuItemAdapter(this);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                MenuItem item = menuAdapter.getItem(position);
                if (item.enabled) {
                    handleMenuAction(item.menuId);
                }
            }
        });
    }

    /**
     * Positions the content below the header and picks the layout for the current orientation.
     */
    private void updateLayout() {
        // The content margin is 0 when the top fragment hides the header for this configuration
        // and the header's height otherwise, which is why the global layout listener calls this
        // again when that height changes.
        Configuration configuration = getResources().getConfiguration();

        if (getTopFragment() != null) {
            View contentView = findViewById(R.id.content_holder);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)contentView.getLayoutParams();
            layoutParams.topMargin =
                (getTopFragment().hidesHeader(configuration) ? 0 : headerView.getHeight());
            contentView.setLayoutParams(layoutParams);

            // The guide is refreshed 100 ms later so it runs after the new margins have been
            // applied; the top fragment is looked up again when it runs.
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTopFragment().refreshGuide( getMenuGuideTargets(), GuideOverlay.GuideType.MENU);
                }
            }, 100);
        }

        // Landscape always goes fullscreen; portrait does only when the top fragment asks for it.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || (getTopFragment() != null &&
                                                                                 getTopFragment().isFullscreen())) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    /**
     * Returns true whenever the intent carries a URI, in its data or its clip data, even if the
     * file turns out unsupported; returns false for a null intent or no URI, and callers then run
     * the automatic version check. A supported file is copied under a new name and the copy is
     * opened.
     */
    private boolean handleIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        // Check if intent is media one and supported
        Uri data = intent.getData();
        String mediaType = intent.getType();
        boolean file_found = false;

        if (data == null ) {
            // Fall back to the first URI in the clip data
            ClipData clipData = intent.getClipData();
            if (clipData != null)
            {
                // Takes the first clip item with a non-null URI and skips items carrying only
                // text.
                for (int i=0; i<clipData.getItemCount(); i++) {
                    Uri u = clipData.getItemAt(i).getUri();
                    if (u != null) {
                        data = u;
                        break;
                    }
                }
            }
        }

        if (data != null) {
            // Ensure directory existence
            AppUtils.createAppDirectories(this);

            String path = AppUtils.getPathFromUri(this, data);
            String newPath;

            if (path != null) {
                File file = new File(path);
                String fileName = file.getName();

                String extension = AppUtils.getFileExtension(path);

                // Viewers open the copy at newPath, not the shared source, so they keep working
                // when the source URI's access ends.
                newPath = AppUtils.getUniqueFilePath(this, fileName);
                File newFile = new File(newPath);

                // Copy data with a new file name
                if ( AppUtils.copyFile(path, newPath) ) {
                    if (mediaType == null) {
                        // Re-try to get mimetype from extension
                        if (AppUtils.isImageExtension(extension)) {
                            // The bare value "image" is enough for the startsWith check below and
                            // is passed as the MIME type to addImageToGallery.
                            mediaType = "image";
                        } else if (AppUtils.isPdfExtension(extension)) {
                            mediaType = "application/pdf";
                        }
                    }

                    if (mediaType != null && mediaType.startsWith("image")) {
                        // The copy is added to the gallery and its row queried for bucket and
                        // image id, because the photo viewer takes those ids rather than a path.
                        Uri newData = AppUtils.addImageToGallery(this, newPath, mediaType);

                        String[] columns = new String[] {
                            MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media._ID};

                        Cursor cursor = getContentResolver().query(newData, columns, null, null, null);
                        int bucketId = 0;
                        int imageId = 0;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // Column indexes follow the order of the columns array: 0 is the
                                // bucket id, 1 the image id; with no row both stay 0.
                                bucketId = cursor.getInt(0);
                                imageId = cursor.getInt(1);
                            }
                            cursor.close();
                        }

                        // Start PhotoFragment
                        showPhoto(imageId, bucketId);
                        file_found = true;
                    } else if (mediaType != null && mediaType.equals("application/pdf")) {
                        // Start PdfPageFragment
                        showPdf(newPath);
                        file_found = true;
                    } else {
                        // Files that are neither image nor PDF are accepted only when isNcp
                        // matches the extension, and they go to the import screen.
                        if (AppUtils.isNcp(extension)) {
                            showImportSource(newPath);
                            file_found = true;
                        }
                    }
                }
            }

            if (!file_found) {
                // A second unsupported file while the first dialog is open does not stack another
                // dialog; the intent still counts as handled.
                if (!unsupportedFileDialogShown) {
                    unsupportedFileDialogShown = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

                    builder.setTitle("");
                    builder.setMessage(getString(R.string.MYMEDIA_ERROR_NOTSUPPORTED));
                    builder.setPositiveButton(getString(R.string.GENERIC_CLOSE), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unsupportedFileDialogShown = false;
                            dialog.cancel();
                        }
                    });
                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            unsupportedFileDialogShown = false;
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    DialogTracker.getInstance().show(alertDialog);
                }
            }

            // The intent carried data, so it counts as handled even if unsupported
            return true;
        }

        return false;
    }

    @Override
    public void onEvent(String message, Object... args) {
        super.onEvent(message, args);

        if (message.equals(SplashFragment.finishCommand)) {
            // Clearing startingUp first lets resumeTopFragment and the version checks behave
            // normally from here on.
            startingUp = false;
            showMainTab();

            // On first use the welcome dialog shows and its result in notifyDialogResult sets the
            // tutorial flag and runs the same permission and intent steps as the else branch here.
            if (!AppPreferences.getInstance().isTutorialUsing(this)) {
                showDialog(WelcomeDialogFragment.newInstance(true));
            } else {
                Intent intent = getIntent();
                if (!AppUtils.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission results for this code arrive in onRequestPermissionsResult, which
                    // handles getIntent there.
                    checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10304);
                } else {
                    if (!handleIntent(intent)) {
                        // Automatically check version
                        checkVersion(true);
                    }
                }
            }
        }

        if (message.equals(Commands.SHOW_HEADER)) {
            showContentBar();
        }

        if (message.equals(Commands.HIDE_HEADER) ) {
            hideContentBar();
        }

        if (message.equals(Commands.SELECT_ALBUM_ITEM)) {
            // Callers must pass three Integer arguments in this order: item id, bucket id, request
            // code. A missing argument or another type throws here.
            int itemId = (int) args[0];
            int bucketId = (int) args[1];
            int requestCode = (int) args[2];

            // Request code 11 matches the code showPhotoAlbums passes to AlbumListFragment and
            // opens the photo viewer. Request code 12 resolves the item to a file path instead.
            // Any other code does nothing.
            if (requestCode == 11) {
                replaceContent(PhotoFragment.newInstanceForAlbum(itemId, bucketId));
            } else if (requestCode == 12) {
                // Builds a MediaStore image URI from itemId to find the file path; the bucket id
                // is not needed for this request code.
                Uri data = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, itemId);
                String path = AppUtils.getPathFromUri(this, data);

                if (path != null && new File(path).exists()) {
                    // The chosen picture becomes the standby image: type and path are stored, then
                    // the capture manager renders, applies and refreshes it.
                    AppPreferences.getInstance().setStandbyImageType(this, 3);
                    AppPreferences.getInstance().setStandbyImagePath(this, path);

                    ImageCaptureManager.getInstance().renderOutput();
                    ImageCaptureManager.getInstance().applyStandbyBitmap();
                    ImageCaptureManager.getInstance().refreshStandby();

                    // Start display mode -> auto start video
                    popFragmentByTag(DisplayModeFragment.displayModeTag);
                } else {
                    // Display error dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    builder.setTitle("");
                    builder.setMessage(getString(R.string.MYMEDIA_ERROR_NOTSUPPORTED));
                    builder.setPositiveButton(getString(R.string.GENERIC_CLOSE), null);
                    builder.setCancelable(true);

                    AlertDialog alertDialog = builder.create();
                    DialogTracker.getInstance().show(alertDialog);
                }
            }
        }

        if (message.equals(Commands.SHOW_MENU_BUTTON)) {
            showMenuButton();
        }

        if (message.equals(Commands.HIDE_MENU_BUTTON)) {
            hideMenuButton();
        }

        if (message.equals(Commands.SET_TITLE_ELLIPSIZE)) {
            // Callers must pass a String title and a TruncateAt value in that order; anything else
            // throws on the cast.
            setTitleEllipsized((String)args[0], (TextUtils.TruncateAt)args[1]);
        }

        if (message.equals(Commands.CHECK_VERSION)) {
            // A manual check skips the due test and reports up-to-date and failure results in
            // dialogs, unlike the automatic calls.
            checkVersion(false);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the drawer open, back closes it and its guide and super.onKeyDown is not called, so
        // the base class's back handling does not run for this press.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Consume back key if menu opened
            if (isMenuOpen()) {
                closeMenu();
                dismissCurrentGuide();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The top fragment gets the first chance at the menu tap; only when it does not consume it
     * does the drawer toggle.
     */
    @Override
    public void onMenuClick() {
        // Let the current fragment consume the menu click
        if (getTopFragment().consumeMenuClick()) {
            return;
        }

        // Toggle the drawer menu
        if (isMenuOpen()) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    /**
     * The top fragment may handle back itself, for example to close an inner view; otherwise one
     * stack entry is popped.
     */
    @Override
    public void onBackClick() {
        // Let the current fragment consume the back click
        if (getTopFragment().handleBackPress()) {
            return;
        }

        popFragment();
    }

    @Override
    public void onConnectivityClick() {
        // Show signal level only for a single wireless connection
        IEU_ITS.ITS_ConnectionState state = IEU_ITS.sharedITS().connectionState();
        // A multi-connection or any state other than wireless shows nothing on a tap.
        boolean multiConnect = ProjectorManager.getInstance().isMultiConnection();
        if (state == IEU_ITS.ITS_ConnectionState.ITS_CONNECTION_STATE_WIRELESS && !multiConnect) {
            showSignalLevelToast();
        }
    }

    /**
     * Example: a signal level of 72 with quality 3 shows the Wi-Fi quality label with 72%, and the
     * status as the under-2-seconds text; a quality of 5 or more shows the OK text. The previous
     * toast is cancelled first so repeated taps do not queue toasts.
     */
    private void showSignalLevelToast() {
        int signalLevel = IEU_EasyConnection.sharedEasyConnection().currentSignalLevel();
        int level = ProjectorManager.getInstance().getConnectionQuality();
        String levelString = getString(level < 5 ? R.string.SIGNAL_LEVEL_FOR_2SEC : R.string.SIGNAL_LEVEL_OK);
        String msg = String.format("%s : %d%%\n%s : %s", getString(R.string.em_WIFI_QUALITY_PERCENT), signalLevel, getString(R.string.SIGNAL_LEVEL_STATUS), levelString);
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void openHelp() {
        showDialog(WelcomeDialogFragment.newInstance(false));
    }

    /**
     * Mirroring starts through the base class's screen-capture request; the menu updates on the
     * START_MIRRORING broadcast.
     */
    public void startMirroring() {
        requestScreenCapture();
    }

    public void toggleMirroring() {
        if (!isMirroring()) {
            startMirroring();
        } else {
            stopMirroring();
        }
    }

    /**
     * Request code 11 here is the one the SELECT_ALBUM_ITEM handler in onEvent uses to open the
     * chosen photo.
     */
    public void showPhotoAlbums() {
        popAllFragments();
        replaceContent(SelectMediaFragment.newInstance());
        replaceContent(AlbumListFragment.newInstance(11));
    }

    /**
     * Header and menu are refreshed right after the manager call rather than waiting for a
     * broadcast; the mute, lock-screen and connection-info toggles below do the same.
     */
    public void toggleFullScreen() {
        ProjectorManager.getInstance().toggleMinimize();
        updateHeader();
        updateMenu();
    }

    public void toggleMute() {
        ProjectorManager.getInstance().toggleMutePicture();
        updateHeader();
        updateMenu();
    }

    public void toggleLockScreen() {
        ProjectorManager.getInstance().toggleInterruptPresentation();
        updateHeader();
        updateMenu();
    }

    public void toggleConnectionInfo() {
        ProjectorManager.getInstance().toggleConnectionInfo();
        updateHeader();
        updateMenu();
    }

    /**
     * A finished welcome dialog marks the tutorial as used and then runs the same permission and
     * intent steps as the splash finish path, so a file shared at launch is handled after the
     * dialog.
     */
    @Override
    public void notifyDialogResult(BaseDialogFragment dialog, int code) {
        super.notifyDialogResult(dialog, code);
        if (dialog.getDialogTag().equals(WelcomeDialogFragment.welcomeDialogTag)) {
            AppPreferences.getInstance().setTutorialUsing(this, true);

            Intent intent = getIntent();
            if (!AppUtils.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10304);
            } else {
                if (!handleIntent(intent)) {
                    // Automatically check version
                    checkVersion(true);
                }
            }
        }

        // The positive button of a message dialog abandons whichever reconnect is pending, the
        // device reconnect, the network change or both.
        if (dialog.getDialogTag().equals(MessageDialogFragment.TAG) && code == DialogInterface.BUTTON_POSITIVE) {
            if (reconnectPending) {
                cancelDeviceReconnect();
            }
            if (networkChangePending) {
                cancelNetworkChange();
            }
        }
    }

    private void showConnectionFailedDialog(String message) {
        // A null message, as from a cancelled connection, shows no dialog.
        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle("");
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.GENERIC_CLOSE), null);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            DialogTracker.getInstance().show(alertDialog);
        }
    }

    /**
     * Same retry choice as showNetworkReconnectFailedDialog; here Cancel stops the library's
     * network reconnect and the manager's reconnect without touching the activity's pending flags.
     */
    private void showDevicesLostDialog(String device) {
        final String message = String.format(getString(R.string.DIALOG_RECONNECTION_FAILED_MSG), device) + "\n\n" +
                               getString(R.string.DIALOG_CONNECTION_FAILED_MESSAGE2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.DIALOG_RECONNECTION_BTN_NET), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (IEU_EasyConnection.sharedEasyConnection().isAvailableToReconnectNetwork()) {
                    reconnectNetwork();
                } else {
                    reconnectToLostDevices();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.GENERIC_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IEU_EasyConnection.sharedEasyConnection().cancelToReconnectNetwork();
                ProjectorManager.getInstance().cancelReconnect();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        DialogTracker.getInstance().show(alert);
    }

    /**
     * Automatic checks run only when VersionChecker reports one due and hasWdlSuffix holds; manual
     * checks always run. For example, autoCheck true with no check due returns without starting
     * anything and leaves versionCheckRunning false.
     */
    private void checkVersion(boolean autoCheck) {
        if (versionCheckRunning) {
            return;
        }

        final boolean autoCheckDue = (VersionChecker.getInstance().isCheckDue() && AppUtils.hasWdlSuffix(this));

        if (autoCheckDue || !autoCheck) {
            versionCheckRunning = true;
            VersionChecker.getInstance().checkVersion(autoCheck, new VersionChecker.VersionCheckListener() {
                @Override
                public void onCheckFinished(boolean finished, boolean autocheck, boolean hasNewVersion) {
                    // A newer version always shows the update dialog; up-to-date and failure
                    // dialogs appear only for manual checks.
                    if (finished) {
                        if (hasNewVersion) {
                            showUpdateDialog();
                        } else {
                            if (!autocheck) {
                                showUpToDateDialog();
                            }
                        }
                    } else {
                        if (!autocheck) {
                            showVersionCheckFailedDialog();
                        }
                    }
                    // Cleared after every outcome so the next onStart, onResume or manual request
                    // can run a check.
                    versionCheckRunning = false;
                }
            });
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("");
        builder.setMessage(getString(R.string.ME_UPDATE_ALERT));
        builder.setPositiveButton(getString(R.string.BUTTON_CONTINUE), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                openUpdatePage();
            }
        });
        builder.setNegativeButton(getString(R.string.GENERIC_CANCEL), null);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        DialogTracker.getInstance().show(alertDialog);
    }

    private void showVersionCheckFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("");
        builder.setMessage(getString(R.string.ME_NOT_CONNECT_ALERT));
        builder.setPositiveButton(getString(R.string.GENERIC_CLOSE), null);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        DialogTracker.getInstance().show(alertDialog);
    }

    private void openUpdatePage() {
        // With no connected active network a dialog explains that instead of opening the update
        // page.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.ME_UPDATE_URL)));
                startActivity(intent);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle("");
            builder.setMessage(getString(R.string.ME_NOT_CONNECTED));
            builder.setPositiveButton(getString(R.string.GENERIC_CLOSE), null);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            DialogTracker.getInstance().show(alertDialog);
        }
    }

    private void showUpToDateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("");
        builder.setMessage(getString(R.string.ME_UP_TO_DATE));
        builder.setPositiveButton(getString(R.string.GENERIC_CLOSE), null);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        DialogTracker.getInstance().show(alertDialog);
    }

    /**
     * Safe to call when no timer runs; the header is refreshed either way, since this also runs on
     * pause and disconnect.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        updateHeader();
    }

    // Refreshes the header every 5 seconds on the main thread
    private void startRefreshTimer() {
        // A running timer is cancelled first, so repeated connect-start broadcasts leave only one
        // timer.
        if (refreshTimer != null) refreshTimer.cancel();
        handler = new Handler();
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRefreshTimer();
                    }
                });
            }
        };

        // The first tick comes after 5000 ms and then every 5000 ms; fixed-rate scheduling runs
        // late ticks back to back to catch up.
        refreshTimer.scheduleAtFixedRate(refreshTask, 5000, 5000);
    }

    private void onRefreshTimer() {
        updateHeader();
    }

    /**
     * Global layout fires often, so only a change in header height triggers updateLayout; for
     * example the header going from 0 to its measured height on the first pass moves the content
     * below it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int height = headerView.getHeight();
            if (height != lastHeaderHeight) {
                updateLayout();

                lastHeaderHeight = height;
            }
        }
    };
}
