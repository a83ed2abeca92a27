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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.R;

/**
 * Lists image albums from the media store. Tapping one opens PhotoGridFragment for that album with
 * the same request code.
 */
public class AlbumListFragment extends BaseFragment {

    public static String TAG=AlbumListFragment.class.getName();

    // List view to set up.
    private ListView listView;

    // Adapter with album information.
    private AlbumListFragment.AlbumAdapter adapter;

    // Loads albums from device storage to populate the list.
    private LoadAlbumsTask loadTask;

    // Image loader for loading thumbnails.
    private ImageLoader imageLoader;

    // UI elements
    private TextView emptyView;
    private ProgressBar progressBar;

    // Saved scroll state
    private Bundle scrollState=new Bundle();

    private boolean permissionDenied;

    /**
     * Forwarded unchanged to every PhotoGridFragment opened from this list.
     */
    private int requestCode;

    @Override
    public String getFragmentTag() {
        return TAG;
    }
    // Restores the scroll state from a bundle.
    private void restoreScroll(Bundle state) {
        if (state != null) {
            int firstPosition = state.getInt("firstVisiblePosition");
            int offset = state.getInt("offset");
            listView.setSelectionFromTop(firstPosition, offset);
        }
    }

    // Saves the scroll state to a bundle.
    private void saveScroll(Bundle state) {
        if (state != null) {
            int firstPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int offset = (v == null) ? 0 : v.getTop();
            state.putInt("firstVisiblePosition", firstPosition);
            state.putInt("offset", offset);
        }
    }

    // Displays a progress indicator.
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    // Hides the progress indicator.
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
    // Reads the arguments and creates the image loader.
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Read the request code from arguments.
        requestCode=getArguments().getInt("requestCode");

        imageLoader = new ImageLoader(getActivity());
    }
    // Creates new instance of the image album list fragment.
    public static AlbumListFragment newInstance(int requestCode) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode",requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A callback when an album is opened.
     */
    private void onAlbumClicked(AlbumListFragment.AlbumInfo album) {
        // The album's bucketId and name come from the first row grouped under that name in
        // LoadAlbumsTask.
        navigateTo(PhotoGridFragment.newInstance(album.bucketId, album.name,requestCode));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_album_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list_view);
        emptyView=view.findViewById(R.id.empty);
        progressBar=view

                .findViewById(R.id.indeterminate_progress);


        adapter = new AlbumAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(adapter);
        // Hidden before loading, whose onPreExecute shows it again.
        hideProgress();
        // Loading starts here when both permissions are already held. Otherwise the permission
        // result starts it, and 103 must match the code checked there.
        if(!AppUtils.hasPermissions(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            checkPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
        else
            loadAlbums();
    }



    /**
     * Used both for raw cursor rows and for the grouped entries shown in the list. In grouped
     * entries, photoCount is the number of rows sharing the name.
     */
    static class AlbumInfo
    {
        // Album cover ID.
        public int coverId=0;

        // The bucket ID.
        public int bucketId=0;

        // Album name.
        public String name="";

        // Number of photos.
        public int photoCount=0;

        public AlbumInfo() {}
    }
    /**
     * An adapter for rendering information about photo albums.
     */
    private class AlbumAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        // Collection of albums to be displayed.
        private ArrayList<AlbumListFragment.AlbumInfo> albums;

        // Layout inflater to render the views.
        private LayoutInflater inflater;

        public AlbumAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AlbumListFragment.AlbumInfo album = albums.get(position);
            onAlbumClicked(album);
        }

        /**
         * Holds views for a single line in the album list.
         */
        private class AlbumViewHolder {
            @SuppressWarnings("unused")
            public ImageView thumbnailView;

            @SuppressWarnings("unused")
            public TextView nameView;

            @SuppressWarnings("unused")
            public TextView countView;
        }

        /**
         * Called from onPostExecute on the main thread, right before notifyDataSetChanged.
         */
        public void setAlbums(ArrayList<AlbumListFragment.AlbumInfo> albums) {
            this.albums = albums;
        }

        @Override
        public int getCount() {
            return (albums != null) ? albums.size() : 0;
        }

        // Returns the album, or null before the first load.
        @Override
        public Object getItem(int position) {
            if (albums != null) {
                return albums.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumListFragment.AlbumAdapter.AlbumViewHolder holder;
            if (convertView == null) {
                // Create the view and the holder.
                convertView = inflater.inflate(R.layout.photo_album, null);
                holder = new AlbumListFragment.AlbumAdapter.AlbumViewHolder();
                holder.thumbnailView = convertView.findViewById(R.id.thumbnail);
                holder.nameView = convertView.findViewById(R.id.name);
                holder.countView = convertView.findViewById(R.id.photo_count);
                convertView.setTag(holder);
            } else {
                // Reuse the existing view and holder.
                holder = (AlbumListFragment.AlbumAdapter.AlbumViewHolder) convertView.getTag();
            }

            AlbumListFragment.AlbumInfo album = albums.get(position);
            if (album != null) {
                // Set album name.
                holder.nameView.setText(album.name);

                // Load the thumbnail image.
                ImageView thumbnail = holder.thumbnailView;
                thumbnail.setImageBitmap(null);

                PhotoItem item = new PhotoItem();
                item.mediaId = album.coverId;
                item.inMediaStore = true;
                // The tag marks the cover this row shows now; a row recycled for another album
                // before the bitmap arrives keeps its new cover.
                thumbnail.setTag(item);

                imageLoader.loadBitmapAsync(item,0, MediaStore.Images.Thumbnails.MICRO_KIND, new ImageLoader.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        if (thumbnail.getTag() == item)
                            thumbnail.setImageBitmap(bitmap);

                    }
                });

                // Set photo count.
                holder.countView.setText(String.valueOf(album.photoCount));
            }

            return convertView;
        }
    }

    // Starts loading the album list unless a load is already running.
    private void loadAlbums() {
        // Only cancelLoad clears loadTask, so at most one load runs at a time.
        if (loadTask == null) {
            loadTask = new LoadAlbumsTask();
            loadTask.execute();
        }
    }

    // An AsyncTask for loading the album list from device storage.
    // It populates the adapter and displays the thumbnails when complete.
    private class LoadAlbumsTask extends AsyncTask<Object, Void, Object>
    {

        @Override
        protected void onPreExecute() {
            // Display a progress indicator.
            showProgress();
        }

        /**
         * Column order fixes the cursor indexes read in doInBackground: 0 bucket ID, 1 name and 2
         * image ID. The date and data columns are queried but not read.
         */
        final String[] projection=new String[]{
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.DATA};

        @Override
        protected Object doInBackground(Object... params)
        {
            ArrayList<AlbumListFragment.AlbumInfo> alinfo = new ArrayList<AlbumListFragment.AlbumInfo>();



            // With no selection and no sort order, every external image is returned in the
            // provider's default order.
            Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null,
                    null);

            // Read the query results.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AlbumListFragment.AlbumInfo ainfo=new AlbumListFragment.AlbumInfo();
                    ainfo.bucketId=cursor.getInt(0);
                    ainfo.name=cursor.getString(1);
                    ainfo.coverId=cursor.getInt(2);
                    ainfo.photoCount=cursor.getCount();
                    alinfo.add(ainfo);

                }

                // Close the cursor.
                cursor.close();
            }

            // Group the photos by album name.
            Map<String, List<AlbumListFragment.AlbumInfo> > map = new HashMap<String, List<AlbumListFragment.AlbumInfo>>();

            // Grouping is by display name, not bucket ID. Two buckets with the same name therefore
            // merge into one entry that carries the first row's bucket ID and cover. A null name
            // forms its own group, since HashMap accepts a null key.
            for (AlbumListFragment.AlbumInfo ainfo : alinfo) {
                String albumName = ainfo.name;
                if (map.get(albumName) == null) {
                    map.put(albumName, new ArrayList<AlbumListFragment.AlbumInfo>());
                }
                map.get(albumName).add(ainfo);
            }

            ArrayList<AlbumListFragment.AlbumInfo> list=new ArrayList<AlbumListFragment.AlbumInfo>();
            // HashMap iteration order is unspecified, so albums appear in no particular order.
            for (Map.Entry<String, List<AlbumListFragment.AlbumInfo> > e : map.entrySet()) {
                AlbumListFragment.AlbumInfo alb=new AlbumListFragment.AlbumInfo();
                alb.name=e.getKey();
                alb.photoCount=e.getValue().size();
                // Every list in the map received at least one row when it was created, so this
                // check always passes.
                if(e.getValue().size()>0){
                    alb.bucketId=e.getValue().get(0).bucketId;
                    alb.coverId=e.getValue().get(0).coverId;
                }


                list.add(alb);
            }


            // The list goes to the adapter in onPostExecute, on the main thread.
            return list;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Runs on the main thread, so the list view gets the new list together with its
            // notification.
            adapter.setAlbums((ArrayList<AlbumListFragment.AlbumInfo>) result);
            adapter.notifyDataSetChanged();

            // Hide the progress indicator.
            hideProgress();
            updateEmptyView();

            // Restore the previously saved scroll position.
            restoreScroll(scrollState);
        }
    }

    // Cancels the existing load task if it is active.
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onPause() {
        // Save the current scrolling positin.
        saveScroll(scrollState);
        // This nulls loadTask so that the loadAlbums call in onResume starts a new task.
        cancelLoad();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 103 is the code passed with the storage request in onViewCreated.
        if (requestCode == 103)
        {
            // Request for storage permissions.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission has been granted. Load the albums.
                permissionDenied = false;
                // permissionDenied is cleared first, so the updateEmptyView call below hides the
                // empty view.
                loadAlbums();
            }
            else
            {
                // Permission was denied.
                permissionDenied = true;
            }
            updateEmptyView();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setTitle(getString(R.string.select_album));

        // Show the empty view if the storage permissions are missing.
        permissionDenied = !(AppUtils.hasPermissions(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // permissionDenied depends on both READ and WRITE here, while PhotoGridFragment.onResume
        // checks READ only.
        // A load that onPause cancelled starts again; one still running is kept.
        if (!permissionDenied)
            loadAlbums();
        updateEmptyView();
    }

    // Updates the visibility of the empty view.
    private void updateEmptyView() {
        emptyView.setVisibility(permissionDenied ? View.VISIBLE : View.GONE);
    }
}
