package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.IntCache;

/**
 * Shows thumbnails for one media-store bucket. A tap reports the photo's image ID, the album ID
 * and the request code to the listener.
 */
public class PhotoGridFragment extends BaseFragment
{
    public static String TAG=PhotoGridFragment.class.getName();


    /**
     * Holds the grid position between onPause and the next load. It lives on this object, not in
     * the saved-instance bundle, so it survives only while this fragment instance does.
     */
    private Bundle scrollState=new Bundle();
    private PhotoGridFragment.PhotoAdapter adapter;
    private TextView emptyView;
    private LoadPhotosTask loadTask;
    private ImageLoader imageLoader;
    private boolean permissionDenied;
    private int requestCode;

    // Album ID to load images for.
    private int albumId;

    // Album name to display in the action bar.
    private String albumName;

    // UI elements
    private GridView gridView;
    private ProgressBar progressBar;

    // Displays a progress indicator.
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    // Hides the progress indicator.
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
    // Starts loading photos from the media store unless a load is already running.
    private void loadPhotos() {
        // Only cancelLoad clears loadTask, not onPostExecute. So after a load finishes, no new
        // load starts until the fragment has been paused once.
        if (loadTask == null) {
            loadTask = new LoadPhotosTask();
            loadTask.execute();
        }
    }
    /**
     * Creates new instance of the photo grid fragment.
     */
    public static PhotoGridFragment newInstance(int albumId, String albumName, int requestCode) {
        PhotoGridFragment fragment = new PhotoGridFragment();

        // Provide album ID, name and request code as arguments.
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("albumId", albumId);
        args.putString("albumName", albumName);
        args.putInt("requestCode", requestCode);
        fragment.setArguments(args);
        return fragment;
    }
    // Restores the scroll state from a bundle.
    private void restoreScroll(Bundle state) {
        if (state != null) {
            // A missing key reads as 0, so an empty bundle scrolls to the top.
            int firstPosition = state.getInt("firstVisiblePosition");
            int offset = state.getInt("offset");
            gridView.setSelectionFromTop(firstPosition, offset);
        }
    }

    // Saves the scroll state to a bundle.
    private void saveScroll(Bundle state) {
        if (state != null) {
            int firstPosition = gridView.getFirstVisiblePosition();
            View v = gridView.getChildAt(0);
            // Offset is the first visible child's top edge. It is negative when that row is partly
            // scrolled off, e.g. -40 for a row 40 px above the grid's edge. With no child laid out
            // it falls back to 0.
            int offset = (v == null) ? 0 : v.getTop();
            state.putInt("firstVisiblePosition", firstPosition);
            state.putInt("offset", offset);
        }
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    // Reads the arguments and requests storage permissions if they are missing.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read parameters from the arguments.
        albumId=getArguments().getInt("albumId");
        albumName=getArguments().getString("albumName");
        requestCode=getArguments().getInt("requestCode");

        imageLoader = new ImageLoader(getActivity());

        // Default is not denied.
        permissionDenied = false;

        // Request storage permissions to display photos.
        if(!AppUtils.hasPermissions(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            checkPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.photo_grid_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState)
    {
        super.onViewCreated(root, savedInstanceState);

        // Find UI elements and initialize them.
        gridView=root.findViewById(R.id.gridview);
        emptyView=root.findViewById(R.id.empty);
        progressBar=root.findViewById(R.id.indeterminate_progress);

        // Initialize the photo adapter and set it as an adapter for the grid.
        adapter = new PhotoGridFragment.PhotoAdapter(getActivity());
        // The adapter also serves as the click listener, so clicks index into the same photo list
        // the grid shows.
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
    }

    @Override
    public void onPause() {
        // Save the current scrolling position.
        saveScroll(scrollState);

        // The scroll is saved before cancelling. A cancelled task never reaches onPostExecute, so
        // the next load's onPostExecute restores this saved position.
        cancelLoad();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 103 is the code passed with the storage request in onCreate.
        if (requestCode == 103)
        {
            // Request for storage permissions.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission has been granted. Load the photos.
                loadPhotos();
            }
            else
            {
                // Permission was denied.
                permissionDenied = true;
            }
            // Runs in both branches so the empty view follows the new permissionDenied value.
            updateEmptyView();
        }
    }
    // Updates the visibility of the empty view.
    private void updateEmptyView() {
        emptyView.setVisibility(permissionDenied ? View.VISIBLE : View.GONE);
    }


    // Cancels the existing load task if it is active.
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    // Called when a photo is clicked. Passes the selection on to the listener.
    private void onPhotoClicked(PhotoGridFragment.PhotoEntry entry) {
        // Argument order is image ID, album ID, request code.
        getListener().onEvent(com.zalsara.MultiPresenter.Commands.SELECT_ALBUM_ITEM, entry.imageId,albumId,requestCode);
    }


    // Set the fragment's title and load the photos if permitted.
    @Override
    public void onResume()
    {
        super.onResume();

        setTitle(albumName);

        // Permission is not denied by default.
        permissionDenied = false;

        // Initiate load if the READ_EXTERNAL_STORAGE permission has been granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            // Only READ_EXTERNAL_STORAGE is checked here, though onCreate asks for both storage
            // permissions.
            loadPhotos();
        } else
        {
            // Leave the empty view visible so the text to enable permission can be seen.
            permissionDenied = true;
        }
        // permissionDenied is reset on every resume, so a permission granted while paused hides
        // the empty view again.
        updateEmptyView();
    }

    private class PhotoEntry
    {
        public int imageId;
        public String path;
    }

    // An adapter for a grid view of photo thumbnails.
    private class PhotoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Null until the first load finishes; getCount treats null as an empty grid.
         */
        private List<PhotoGridFragment.PhotoEntry> photos;

        // Layout inflater to render the views into the grid.
        private LayoutInflater inflater;

        // Returns the entry, or null before the first load.
        @Override
        public PhotoEntry getItem(int position) {
            if (photos != null) {
                return photos.get(position);
            }
            return null;
        }

        public PhotoAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PhotoGridFragment.PhotoEntry entry = photos.get(position);
            onPhotoClicked(entry);
        }

        /**
         * Holds a view for a single photo.
         */
        private class ViewHolder {
            @SuppressWarnings("unused")
            public ImageView thumbnailView;
        }

        @Override
        public int getCount() {
            return (photos != null) ? photos.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Create the view and the holder.
                convertView = inflater.inflate(R.layout.photo_item, null);
                holder = new PhotoGridFragment.PhotoAdapter.ViewHolder();
                holder.thumbnailView = convertView.findViewById(R.id.thumbnail);
                convertView.setTag(holder);
            } else {
                // Reuse the existing view and holder.
                holder = (PhotoGridFragment.PhotoAdapter.ViewHolder) convertView.getTag();
            }

            PhotoGridFragment.PhotoEntry entry = photos.get(position);
            if (entry != null) {

                // Request code 11 uses the rotation cached for the photo's path.
                int rotation=0;
                if(requestCode==11) {
                    IntCache intCache = IntCache.getInstance();
                    rotation = intCache.getInt(entry.path);
                }

                // Load the thumbnail image.
                ImageView thumbnail = holder.thumbnailView;
                final long imageId = entry.imageId;
                // Clearing first keeps a recycled view from showing the previous photo while the
                // new one loads.
                thumbnail.setImageBitmap(null);
                // The tag marks which image this view currently shows. The callback compares
                // against it because the view may have been recycled for another position before
                // the bitmap arrives.
                thumbnail.setTag(String.valueOf(imageId));

                PhotoItem item = new PhotoItem();
                item.mediaId = entry.imageId;
                item.inMediaStore = true;



                imageLoader.loadBitmapAsync(item, rotation, MediaStore.Images.Thumbnails.MICRO_KIND, new ImageLoader.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        // Set the bitmap only if the view is still tagged with the imageId.
                        if (thumbnail.getTag().equals(String.valueOf(imageId))) {
                            thumbnail.setImageBitmap(bitmap);
                        }
                    }
                });
            }

            return convertView;
        }

        // Sets photo to be used by the adapter.
        public void setPhotos(List<PhotoGridFragment.PhotoEntry> photos) {
            this.photos = photos;
        }
    }
    // An AsyncTask for loading the photo list from device storage.
    // It populates the adapter and displays the thumbnails when complete.
    private class LoadPhotosTask extends AsyncTask<Object, Void, Object> {

        // Photo Query projection.
        private final String[] PROJECTION = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DATA
        };

        /**
         * This is built when the task is constructed, so it uses the albumId read in onCreate.
         */
        private final String[] selectionArgs = {String.valueOf(albumId)};

        @Override
        protected void onPreExecute() {
            // Display a progress indicator.
            showProgress();
        }


        @Override
        protected Object doInBackground(Object... params) {
            List<PhotoGridFragment.PhotoEntry> entries = new ArrayList<PhotoGridFragment.PhotoEntry>();

            // Rows come newest first by DATE_TAKEN. Column indexes 0 and 1 follow the order of
            // PROJECTION.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    MediaStore.Images.Media.BUCKET_ID + " = ?", selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (cursor!=null) {
                while (cursor.moveToNext()) {
                    PhotoGridFragment.PhotoEntry entry = new PhotoGridFragment.PhotoEntry();
                    entry.imageId = cursor.getInt(0);
                    entry.path = cursor.getString(1);
                    entries.add(entry);
                }
                cursor.close();
            }

            // The list goes to the adapter in onPostExecute, on the main thread.
            return entries;
        }

        @Override
        protected void onPostExecute(Object result)
        {

            // The grid gets the new list together with its notification. Notifying before
            // restoreScroll means the saved position exists in the grid when it is applied.
            adapter.setPhotos((List<PhotoGridFragment.PhotoEntry>) result);
            adapter.notifyDataSetChanged();

            // Hide the progress indicator.
            hideProgress();
            updateEmptyView();

            // Restore the scroll position.
            restoreScroll(scrollState);
        }
    }

}
