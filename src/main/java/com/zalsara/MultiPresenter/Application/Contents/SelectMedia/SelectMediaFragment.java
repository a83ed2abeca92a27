/*
 * The media menu builds its five tiles in onViewCreated. Between onResume and onPause it listens
 * for START_MIRRORING and STOP_MIRRORING local broadcasts so the mirror switch and settings tile
 * follow the service. When projectors are connected on resume, it shows the contents guide once
 * the view has been laid out. refreshButtons is called from onViewCreated, onResume and the
 * receiver, and it relies on the tiles already being bound.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideOverlay.GuideType;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideTarget;
import com.zalsara.MultiPresenter.Application.MP_MainActivity;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.ProjectorManager;

import java.util.Arrays;
import java.util.List;

/**
 * Media choice screen with a mirroring toggle, file, camera, settings and help tiles, and a
 * tutorial button. Every action goes through MP_MainActivity, so the host activity must be of that
 * class.
 */
public class SelectMediaFragment extends BaseFragment {

    /**
     * Returned by getFragmentTag.
     */
    public static String className = SelectMediaFragment.class.getName();
    private MP_SelectMediaButton mirrorButton;
    private MP_SelectMediaButton fileButton;
    private MP_SelectMediaButton cameraButton;
    private MP_SelectMediaButton settingsButton;
    private MP_SelectMediaButton helpButton;
    private Button tutorialButton;

    /**
     * Registered only while the fragment is resumed, so broadcasts sent while it is paused are
     * missed. The refresh in onResume makes up for them.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("START_MIRRORING") ||
                    intent.getAction().equals("STOP_MIRRORING")) {
                refreshButtons();
            }
        }
    };

    /**
     * Drives whether the settings tile is enabled.
     */
    private boolean isMirroringAvailable() {
        return ((MP_MainActivity) getActivity()).checkCapturePermissions();
    }

    /**
     * Asks the activity rather than MirroringManager for the current state.
     */
    private boolean isMirroringActive() {
        return ((MP_MainActivity) getActivity()).isMirroring();
    }

    public static SelectMediaFragment newInstance() {
        return new SelectMediaFragment();
    }

    private void openSettings() {
        ((MP_MainActivity) getActivity()).showSettings();
    }

    private void openHelp() {
        ((MP_MainActivity) getActivity()).openHelp();
    }

    private void openFiles() {
        ((MP_MainActivity) getActivity()).showFiles();
    }

    private void openCamera() {
        ((MP_MainActivity) getActivity()).showCamera();
    }

    /**
     * bManualMode true, from the tutorial button, shows the guide even if it was already seen;
     * otherwise it is shown automatically only once.
     */
    private void showTutorial(boolean bManualMode) {
        AppPreferences prefs = AppPreferences.getInstance();

        // 튜토리얼을 한 번 본 후에는 자동으로 보여주지 않는다.
        // 사용자가 보고 싶을 때는 hint 버튼을 눌러서 보여 주자.
        if (prefs.isUiGuideShown(getActivity(), GuideType.CONTENTS) && !bManualMode) {
            return;
        }

        // The devices button belongs to the activity's layout, not the fragment's, so it is looked
        // up through the activity.
        View devicesButton = getActivity().findViewById(R.id.mp_button_devices);

        // Two targets are shown in order: the activity's devices button, aligned left, then the
        // fragment's button area, centred.
        List<GuideTarget> guides = Arrays.asList(new GuideTarget(devicesButton, getString(R.string.tutorial_pages_contents_guide_dev_label),
                        GuideTarget.Alignment.LEFT, false, 15, 10),
                new GuideTarget(getView().findViewById(R.id.button_layout), getString(R.string.tutorial_pages_contents_guide_conent_label),
                        GuideTarget.Alignment.CENTER, false, -1, 0)
        );
        // Provided by BaseFragment, which gets the guide type along with the targets.
        showGuide(guides, GuideType.CONTENTS);
    }

    private void startMirroring() {
        ((MP_MainActivity) getActivity()).startMirroring();
    }

    private void stopMirroring() {
        ((MP_MainActivity) getActivity()).stopMirroring();
    }

    /**
     * The mirror switch follows the service state, and the settings tile is enabled only when
     * capture permissions are granted.
     */
    private void refreshButtons() {
        // Each button field must already be set by onViewCreated, or this throws.
        mirrorButton.setOn(isMirroringActive());
        settingsButton.setEnabled(isMirroringAvailable());
    }

    @Override
    public String getFragmentTag() {
        return className;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_select_media, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume so that no refresh reaches a paused fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.menu_media));

        IntentFilter filter = new IntentFilter();
        filter.addAction("START_MIRRORING");
        filter.addAction("STOP_MIRRORING");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);

        // Catches changes to the mirroring state that happened while the fragment was paused.
        refreshButtons();

        // Without connected projectors no guide is scheduled on this resume.
        if (ProjectorManager.getInstance().hasConnectedProjectors()) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getView() != null && getView().getViewTreeObserver() != null) {
                        // The listener removes itself at once, so it fires for only one layout
                        // pass. Posting defers the guide until that pass has finished and the
                        // target views have their sizes.
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                // Auto mode returns early if the guide has been seen before.
                                showTutorial(false);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mirrorButton = view.findViewById(R.id.contents_mirroring_dedicated);
        mirrorButton.setTitle(getString(R.string.mp_contents_mirroring_title));
        mirrorButton.setCaption(getString(R.string.mp_contents_mirroring_caption));
        mirrorButton.setThumbnail(R.mipmap.ic_select_mirroring);
        // The tap only asks the activity to toggle. The switch changes later, when refreshButtons
        // runs from a broadcast or on resume.
        mirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMirroringActive()) {
                    startMirroring();
                } else {
                    stopMirroring();
                }
            }
        });

        fileButton = view.findViewById(R.id.contents_multishare_file);
        fileButton.setTitle(getString(R.string.mp_contents_file_title));
        fileButton.setCaption(getString(R.string.mp_contents_file_caption));
        fileButton.setThumbnail(R.mipmap.ic_select_files);
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFiles();
            }
        });

        cameraButton = view.findViewById(R.id.contents_camera);
        cameraButton.setTitle(getString(R.string.mp_contents_camera_title));
        cameraButton.setCaption(getString(R.string.mp_contents_camera_caption));
        cameraButton.setThumbnail(R.mipmap.ic_select_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        // The contents_network_cast tile carries the space strings and opens settings;
        // refreshButtons enables it only when capture permissions are granted.
        settingsButton = view.findViewById(R.id.contents_network_cast);
        settingsButton.setTitle(getString(R.string.mp_contents_space_title));
        settingsButton.setCaption(getString(R.string.mp_contents_space_caption));
        settingsButton.setThumbnail(R.mipmap.ic_select_network);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        // The contents_settings tile carries the settings strings but opens help.
        helpButton = view.findViewById(R.id.contents_settings);
        helpButton.setTitle(getString(R.string.mp_contents_settings_title));
        helpButton.setCaption(getString(R.string.mp_contents_settings_caption));
        helpButton.setThumbnail(R.mipmap.ic_select_settings);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        tutorialButton = view.findViewById(R.id.button_tutorial);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual mode shows the guide even when it has already been seen.
                showTutorial(true);
            }
        });
        // Runs after every tile is bound so that the first state shown matches the service.
        refreshButtons();
    }
}
