/*
 * Shows photos either from one MediaStore bucket or from a single file path, one page per item,
 * with an MP_PhotoSelector strip kept in step with the current page. onResume rebuilds the item
 * list, and onPageSelected loads the full-resolution bitmap after a 500 ms delay. applyPenSettings
 * loads low-resolution images for the current page and its neighbours after 20 ms. Each image's
 * rotation is stored in IntCache keyed by file path; it decides both the bitmap rotation and
 * whether width and height are swapped when reported. currentBitmap and loading are shared between
 * the async callbacks and the overlay and render checks, and onPause saves the current mediaId so
 * the next load reselects it.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MP_MediaContainerView;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.MediaBaseFragment;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.Common.HWImageView;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.IntCache;

import java.io.File;
import java.util.ArrayList;

public class PhotoFragment extends MediaBaseFragment {

    static public String TAG = PhotoFragment.class.getName();


    /**
     * Photo to preselect. It comes from the "itemId" argument, is replaced in rememberItem, and is
     * matched against item.mediaId in loadItems.
     */
    private int mediaId;
    private int albumId;
    /**
     * Non-null only for the single-file factory, and that is what hasSingleFile tests.
     */
    private String filePath;
    private MP_PhotoSelector photoSelector;
    private PhotoItem currentItem;
    /**
     * Full-resolution bitmap of the current page, returned by getOverlayBitmap. The previous one
     * is recycled whenever a new full-resolution bitmap replaces it.
     */
    private Bitmap currentBitmap;
    private Handler handler = new Handler();
    /**
     * Stays false until loadItems finishes, so getMediaCount reports 0 and isMediaEnabled stays
     * true during a reload.
     */
    private boolean dataLoaded;
    /**
     * Set in onPageSelected and cleared once the full bitmap arrives or the item turns out to have
     * no dimensions; while it is set, canRenderFrame is false.
     */
    private boolean loading;
    private ImageLoader imageLoader;
    /**
     * Last seen selector size, so the layout listener refreshes only when the size really changes.
     */
    private Size viewSize = new Size(0, 0);

    /**
     * Handed directly to the selector through getItems, so any change to it is seen there.
     */
    ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();


    // rotate current image
    private void rotateCurrent() {
        // Each rotation turns a further 90 degrees counter-clockwise. Starting from 0, successive
        // calls store -90, -180 and -270; the next step reaches -360 and wraps back to 0. The
        // angle is keyed by item.filePath.
        int degree = IntCache.getInstance().getInt(currentItem.filePath) - 90;
        if (degree <= -360) degree = 0;
        IntCache.getInstance().putInt(currentItem.filePath, degree);
        showImage(getImageView(), currentItem, false);
        photoSelector.refresh();
    }


    // display image mapped to HWImageView
    private void showImage(HWImageView imageView, PhotoItem item, boolean lowRes) {
        int angle = IntCache.getInstance().getInt(item.filePath);
        Bitmap bm = imageLoader.loadBitmap(item, angle, lowRes ? MediaStore.Images.Thumbnails.MINI_KIND :0);
        if(imageView != null)
            imageView.setScaledImageBitmap(bm);
        // Only a full-resolution load replaces currentBitmap; the old one is recycled after the
        // view already holds the new image.
        if (!lowRes) {
            if (currentBitmap != null) currentBitmap.recycle();
            currentBitmap = bm;
            updateContainerLayouts();
        }
    }

    // load image asynchronously
    private void loadImageAsync(HWImageView imageView, PhotoItem item, boolean lowRes) {

        int angle = IntCache.getInstance().getInt(item.filePath);
        imageLoader.loadBitmapAsync(item, angle, lowRes ? MediaStore.Images.Thumbnails.MINI_KIND : 0, new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                if(imageView != null)
                    imageView.setScaledImageBitmap(bitmap);
                // A full-resolution bitmap that arrives after the user has moved to another page
                // belongs to that earlier page, so it is not taken as the current one.
                if (!lowRes && item == currentItem) {

                    if (currentBitmap != null) currentBitmap.recycle();
                    currentBitmap = bitmap;
                    loading = false;
                    updateContainerLayouts();
                }

            }
        });
    }


    /**
     * Returns null when there is no current container, and both loaders check for that.
     */
    private HWImageView getImageView() {
        return getCurrentContainer() != null ? (HWImageView) getCurrentContainer().getContentView().findViewById(R.id.imageView) : null;
    }


    /**
     * Returns null for indices at or past the end, which the media callbacks turn into -1 or
     * false.
     */
    private PhotoItem getItem(int index) {
        if (index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    private boolean hasSingleFile() {
        return filePath != null;
    }

    /**
     * Rebuilds items from scratch. inJustDecodeBounds reads only each image's header for its size,
     * which scaleItemSize then reduces to the loader's bound.
     */
    private void loadItems() {

        items.clear();

        // A single file is not looked up in MediaStore. inMediaStore=false makes ImageLoader decode
        // it from item.filePath, which is the full path, while fileName holds only the name for
        // display.
        if (hasSingleFile()) { // put pass-through item to photo selector and use it in media fragment
            PhotoItem item = new PhotoItem();
            item.fileName = new File(filePath).getName();
            item.filePath = filePath;
            item.inMediaStore = false;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.filePath, options);
            item.width = options.outWidth;
            item.height = options.outHeight;
            imageLoader.scaleItemSize(item);
            items.add(item);
        } else { // regular routine to fill photos store

            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA,
            };
            // Restricts the query to the bucket given by albumId and orders it newest DATE_TAKEN
            // first.
            String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            String[] selectionArgs = {String.valueOf(albumId)};
            Cursor imageCursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, // Uri
                    projection, // Projection
                    selection, // Selection
                    selectionArgs, // Selection args
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");

            ArrayList<PhotoItem> list = new ArrayList<PhotoItem>();

            if (imageCursor != null) {
                while (imageCursor.moveToNext()) {
                    PhotoItem item = new PhotoItem();
                    // Column indices 0, 1 and 2 follow the order of the projection.
                    item.mediaId = imageCursor.getLong(0);
                    item.fileName = imageCursor.getString(1);
                    item.filePath = imageCursor.getString(2);
                    // inMediaStore=true makes ImageLoader fetch these by mediaId through MediaStore,
                    // which allows thumbnails.
                    item.inMediaStore = true;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(item.filePath, options);
                    item.width = options.outWidth;
                    item.height = options.outHeight;

                    imageLoader.scaleItemSize(item);
                    list.add(item);
                }
                imageCursor.close();
            }

            items.addAll(list);
        }

        // With nothing to show, a non-cancelable dialog offers one button that pops this fragment.
        if (items.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alertDialog);
            builder.setTitle("");
            builder.setMessage(getString(R.string.error_nofile));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    popFragment();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            DialogTracker.getInstance().show(dialog);

        }
        // Set before clearMedia so getMediaCount reports the real item count from here on.
        dataLoaded = true;
        clearMedia();
        // Selects the first item whose mediaId matches; when none matches, no page is set here.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).mediaId == mediaId) { // media case
                setCurrentPage(i);
                photoSelector.setPhoto(i);
                break;
            }
        }
    }

    /**
     * The argument keys written here are read back in onCreate.
     */
    public static PhotoFragment newInstanceForAlbum(int mediaId, int albumId) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putInt("itemId", mediaId);
        args.putInt("albumId", albumId);
        fragment.setArguments(args);
        return fragment;
    }

    public static PhotoFragment newInstanceForFile(String filePath) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Viewport for the selector layout. Because setupToolbar resets viewSize to 0x0, the first
     * real layout always triggers a refresh.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            int sliderWidth = photoSelector.getWidth();
            int sliderHeight = photoSelector.getHeight();

            if (viewSize.getWidth() != sliderWidth || viewSize.getHeight() != sliderHeight) {
                photoSelector.refresh();
                viewSize = new Size(sliderWidth, sliderHeight);
            }
        }
    };

    /**
     * Saves the current photo's id so the next loadItems reselects it. Clearing dataLoaded makes
     * getMediaCount report 0 until the list is rebuilt.
     */
    private void rememberItem() {
        if (currentItem != null) mediaId = (int) currentItem.mediaId;
        dataLoaded = false;
        reloadMedia();
    }


    @Override
    protected void setupToolbar() {

        super.setupToolbar();
        setMediaIndicator(R.drawable.mp_ic_photo);
        showMediaView(R.layout.sliding_photo_window);
        setCloseButtonBackground(R.drawable.mp_ic_rotate);

        photoSelector = getMediaToolView().findViewById(R.id.photoSelector);
        // The data source returns the live items list rather than a copy.
        photoSelector.setDataSource(new MP_PhotoSelector.PhotoDataSource() {

            @Override
            public PhotoItem getItem(MP_PhotoSelector photoSelector, int index) {
                return index < items.size() ? items.get(index) : null;
            }

            @Override
            public int getCount(MP_PhotoSelector photoSelector) {
                return items.size();
            }

            @Override
            public ArrayList<PhotoItem> getItems(MP_PhotoSelector selector) {
                return items;
            }
        });
        photoSelector.setDelegate(new MP_PhotoSelector.PhotoSelectorDelegate() {
            @Override
            public void onValueChanged(MP_PhotoSelector photoSelector) {
                int newPosition = (int) photoSelector.getValue();
                // While the value changes, the page moves only when the value differs from the
                // current index; a final selection always sets the page.
                if (currentIndex != newPosition) {
                    setCurrentPage(newPosition);
                }
            }

            @Override
            public void onValueSelected(MP_PhotoSelector photoSelector) {
                int newPosition = (int) photoSelector.getValue();
                setCurrentPage(newPosition);
            }
        });
        photoSelector.setMultiSelect(true);
        viewSize = new Size(0, 0);
        photoSelector.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    ////////////////////////////
    // override methods
    ///////////////////////////

    @Override
    protected boolean isFixedResolution() {
        return true;
    }

    @Override
    protected boolean isDoneEnabled() {
        return currentItem != null && currentItem.hasDimensions();
    }

    @Override
    protected boolean isMediaEnabled() {
        // Always false in single-file mode. For an album it stays true while loading and
        // afterwards only if any photo was found.
        return !hasSingleFile() && (!dataLoaded || items.size() > 0);
    }

    @Override
    protected int getMediaIndex(int realIndex) {
        PhotoItem item = getItem(realIndex);
        // Photos without dimensions report -1 instead of their media id.
        return item != null && item.hasDimensions() ? (int) item.mediaId : -1;
    }

    @Override
    protected int getMediaWidth(int realIndex) {
        PhotoItem item = getItem(realIndex);
        if (item != null && item.hasDimensions())
            return IntCache.getInstance().getInt(item.filePath) % 180 == 0 ? item.width : item.height;
        else
            return  -1;
    }

    @Override
    protected int getMediaCount() {
        return dataLoaded ? items.size() : 0;
    }

    @Override
    protected int getMediaHeight(int realIndex) {
        PhotoItem item = getItem(realIndex);
        if (item != null && item.hasDimensions())
            return IntCache.getInstance().getInt(item.filePath) % 180 == 0 ? item.height : item.width;
        else
            return -1;
    }

    @Override
    protected void restoreMediaState(final MP_MediaContainerView _containerView, final int _realIndex) {

        super.restoreMediaState(_containerView, _realIndex);

        // Each container gets a freshly inflated item layout, which holds the imageView and
        // loadingTextView used later.
        View mediaView = View.inflate(getActivity(), R.layout.sliding_photo_item, null);
        _containerView.setContentView(mediaView);
    }

    @Override
    protected void onPageSelected(int position) {

        // The position is captured so the delayed load runs only if this page is still current
        // after 500 ms, which skips loads for pages passed while swiping.
        final int pos = position;
        currentItem = getItem(position);
        if (currentItem != null) setTitleEllipsized(currentItem.fileName, TextUtils.TruncateAt.MIDDLE);
        loading = true;
        currentBitmap = null;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pos == currentIndex) {
                    if (currentItem != null &&  currentItem.hasDimensions()) {
                        loadImageAsync(getImageView(), currentItem, false);
                    }
                    else {
                        // An item without dimensions clears loading so rendering is not blocked
                        // waiting for a bitmap.
                        currentBitmap = null;
                        loading = false;
                        updateContainerLayouts();
                    }
                }
            }
        }, 500);

        // Keeps the selector strip in step with paging.
        photoSelector.setValue(position);
        super.onPageSelected(position);
    }


    @Override
    protected Bitmap getOverlayBitmap() {
        return currentBitmap;
    }

    @Override
    protected boolean canRenderFrame() {
        return super.canRenderFrame() && !loading;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    protected boolean canCapture() {
        return currentItem != null && currentItem.hasDimensions();
    }

    @Override
    protected boolean isPenEnabled() {
        return currentItem != null && currentItem.hasDimensions();
    }

    @Override
    protected boolean canZoom(int realIndex) {
        PhotoItem item = getItem(realIndex);
        return item != null && item.hasDimensions();
    }

    /**
     * The close button shows the rotate icon, so it rotates the photo. When paint changes exist,
     * confirming first clears the paint selection and then rotates.
     */
    @Override
    protected void onCloseClicked() {
        if (hasPaintChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alertDialog);
            builder.setTitle("");
            builder.setMessage(getActivity().getString(R.string.error_contents_remove));
            builder.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    clearPaintSelection();
                    rotateCurrent();
                }
            });
            builder.setNegativeButton(getActivity().getString(R.string.no), null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            DialogTracker.getInstance().show(dialog);

        } else {
            rotateCurrent();
        }
    }

    @Override
    protected void applyPenSettings(MP_MediaContainerView containerView, final int realIndex) {
        super.applyPenSettings(containerView, realIndex);
        final HWImageView hwImageView = containerView.getContentView().findViewById(R.id.imageView);
        final TextView loadingTextView = containerView.getContentView().findViewById(R.id.loadingTextView);
        // load low res bitmap with delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the current page and the pages directly beside it get the low-resolution
                // image; farther pages are skipped.
                if (Math.abs(realIndex - currentIndex) <= 1) {
                    PhotoItem item = getItem(realIndex);

                    if (item != null && item.hasDimensions()) {
                        // A low-resolution load never touches currentBitmap or loading.
                        loadImageAsync(hwImageView, item, true);
                        loadingTextView.setVisibility(View.GONE);
                    }
                    else {
                        hwImageView.setImageBitmap(null);  // clear previous image
                        loadingTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 20);
    }

    ////////////////////////////////////////
    // lifecycle methods
    ////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Bundle defaults apply: the album factory leaves filePath null, and the file factory
        // leaves itemId and albumId at 0.
        mediaId = getArguments().getInt("itemId");
        albumId = getArguments().getInt("albumId");
        filePath = getArguments().getString("filePath");
        imageLoader = new ImageLoader(getActivity());
    }

    @Override
    public void onResume() {

        super.onResume();
        // The list is rebuilt on every resume, using the mediaId saved at pause.
        loadItems();
    }

    @Override
    public void onPause() {

        rememberItem();
        // Drops the pending delayed loads so they do not run while paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (photoSelector != null) {
            // Removes the listener added in setupToolbar, so a later view does not keep this one
            // attached.
            photoSelector.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroyView();
    }
}
