/*
 * Help dialog that pages through four introduction images in a ViewPager and keeps MP_PageControl
 * in step in both directions. A first-launch flag passed through the arguments changes how the
 * user can leave. On first launch the dialog cannot be cancelled, the header close button is
 * hidden, and the only way out is a close button that appears on the last page. Otherwise the
 * header close button dismisses the dialog on any page, and the bottom close button stays hidden.
 */
package com.zalsara.MultiPresenter.Application.Contents.Settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.MP_PageControl;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.R;

/**
 * Help dialog that pages through introduction images.
 */
public class WelcomeDialogFragment extends BaseDialogFragment {
    public static String welcomeDialogTag = WelcomeDialogFragment.class.getName();

    /**
     * Argument key shared by newInstance and onCreate.
     */
    private static final String FIRST_LAUNCH = "firstLaunch";

    /**
     * Stays false when no arguments are set, which gives the non-first-launch behaviour.
     */
    private boolean firstLaunch;
    private Button closeButton;
    private MP_PageControl pageControl;
    private MP_DialogHeaderView headerView;

    private void dismissDialog() {
        dismiss();
    }

    /**
     * The flag goes into the arguments bundle so it is restored with the fragment when the system
     * recreates it.
     */
    public static WelcomeDialogFragment newInstance(boolean isFirstLaunch) {
        WelcomeDialogFragment fragment = new WelcomeDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(FIRST_LAUNCH, isFirstLaunch);
        fragment.setArguments(args);

        return fragment;
    }

    private class WelcomePagerAdapter extends PagerAdapter {
        private Context context;

        /**
         * Four pages; getCount returns this array's length, and pageControl.setMaxPage(4) in
         * onConfigureDialog has to match it whenever images are added or removed.
         */
        private final int[] pageImageIds = {
                R.drawable.welcome_image1,
                R.drawable.welcome_image3,
                R.drawable.welcome_image4,
                R.drawable.welcome_image5
        };

        public WelcomePagerAdapter(Context _context) {
            context = _context;
        }

        /**
         * Removes the page view that instantiateItem added; the object passed in here is that same
         * ImageView.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageImageIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a new ImageView. The adapter keeps no views itself and relies on the
            // pager to hold them.
            ImageView image = new ImageView(context);
            image.setImageResource(pageImageIds[position]);

            //Attach the view to the container and return it
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return image;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so equality decides the
            // match.
            return view.equals(object);
        }
    }

    @Override
    public String getDialogTag() {
        return welcomeDialogTag;
    }

    @Override
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_welcome, null, false);
    }

    @Override
    public void onConfigureDialog(Dialog dialog) {
        super.onConfigureDialog(dialog);

        headerView = dialog.findViewById(R.id.DialogHeaderView);
        headerView.setTitle(getString(R.string.title_help));

        if (firstLaunch) {
            headerView.setHiddenCancelButton(true);
        } else {
            headerView.setHiddenCancelButton(false);
            headerView.setCancelButtonTitle(getString(R.string.modal_close));
        }

        headerView.setHiddenDoneButton(true);
        headerView.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {
            @Override
            public void onCancel() {
                dismiss();
            }
        });

        final ViewPager pager = dialog.findViewById(R.id.ViewPager_Middle);
        closeButton = dialog.findViewById(R.id.Button_XXC);
        pageControl = dialog.findViewById(R.id.PageControl_Top);

        final WelcomePagerAdapter adapter = new WelcomePagerAdapter(getActivity());

        pager.setAdapter(adapter);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With four pages the last index is 3. On first launch, reaching page 3 shows the
                // close button and leaving it hides the button again; otherwise the button stays
                // hidden on every page.
                if (position == adapter.getCount() - 1 && firstLaunch) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }

                pageControl.setPage(position);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        // Hidden at the start because the pager begins on page 0, which is not the last of the
        // four pages.
        closeButton.setVisibility(View.GONE);

        pageControl.setMaxPage(4);
        pageControl.setOnPageEventListener(new MP_PageControl.PageChangeListener() {
            @Override
            public void onPageChanged(int index) {
                // Taps on the page control move the pager, whose listener then sets the page
                // control back to the same index.
                pager.setCurrentItem(index);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            firstLaunch = getArguments().getBoolean(FIRST_LAUNCH);
        }

        // Together with the hidden header button, this blocks dismissal by back press and by
        // touching outside. First-launch users can leave only through the close button on the last
        // page.
        if(firstLaunch){
            setCancelable(false);
        }
    }
}
