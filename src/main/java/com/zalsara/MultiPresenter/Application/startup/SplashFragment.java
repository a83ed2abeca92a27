package com.zalsara.MultiPresenter.Application.startup;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;

public class SplashFragment extends BaseFragment {
    public static String className = SplashFragment.class.getName();

    /**
     * Event string sent to the listener to signal that launching is done.
     */
    public static String finishCommand = "CMD_FINISH_LAUNCHING";

    private View progressView;
    private View contentView;

    private Handler handler = new Handler();

    private void finishLaunching() {
        getListener().onEvent(finishCommand);
    }

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    private void showAgreementDialog() {
        showDialog(AgreementDialog.newInstance());
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    private void showContent() {
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isOverlayAllowed() {
        return true;
    }

    @Override
    public boolean consumeMenuClick() {
        return true;
    }

    @Override
    public boolean hidesMenuButton() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return className;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops both pending steps so neither runs while the fragment is paused, which stops
        // finishLaunching or the dialog from firing after the screen has been left.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        hideHeader();

        showProgress();

        // The second step is posted from inside the first, so the agreement check comes six
        // seconds after resume, and every resume starts again from the progress view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showContent();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The preference is read when the delay ends rather than earlier, so an
                        // agreement saved in the meantime is honoured.
                        if (AppPreferences.getInstance().isAgreeUsing(getActivity())) {
                            finishLaunching();
                        }
                        else {
                            showAgreementDialog();
                        }
                    }
                }, 3000);
            }
        }, 3000);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressView = view.findViewById(R.id.progressView);
        contentView = view.findViewById(R.id.contentView);

        TextView versionTextView = view.findViewById(R.id.versionTextView);
        versionTextView.setText(getString(R.string.versionNumber) + " " + AppUtils.getAppVersionName(getActivity()));

        TextView copyrightTextView = view.findViewById(R.id.copyrightTextView);
        copyrightTextView.setText(getString(R.string.appCopyRight));
    }

    @Override
    public void onDialogResult(BaseDialogFragment dialog, int resultCode) {
        super.onDialogResult(dialog, resultCode);

        // Any result from the agreement dialog, whatever its resultCode, counts as agreement. The
        // preference is saved before finishing so that later launches skip the dialog.
        if (dialog.getDialogTag().equals(AgreementDialog.className)) {
            AppPreferences.getInstance().setAgreeUsing(getActivity(), true);
            finishLaunching();
        }
    }

}
