/*
 * Lists the subdirectories, images and PDF files of one directory and lets the user open them or
 * delete checked files. On resume, once storage permission and readable storage are confirmed, a
 * FileLoadTask scans the path off the UI thread and hands a sorted list to FileAdapter, which
 * renders the rows and handles taps. Opening a directory pushes a new FileBrowserFragment whose
 * arguments carry the path. Images open in PhotoFragment and PDFs open in PdfPageFragment.
 * Selection mode is shared state between the fragment's buttons and the adapter's checkboxes, and
 * scroll position survives pause and reload through a Bundle.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.FileBrowser;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Photo.PhotoFragment;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileBrowserFragment extends BaseFragment
{
	public static String TAG = FileBrowserFragment.class.getName();	

	/**
	 * Starting path when the fragment has no arguments; onResume also compares against it to
	 * choose the generic title instead of a folder name.
	 */
	public static final String externalRoot = Environment.getExternalStorageDirectory().toString();

	/**
	 * One listener serves all three toolbar buttons and dispatches on view id. Select enters
	 * selection mode, Cancel leaves it, and Remove deletes the checked files.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch (id)
			{
			case R.id.btnSelect:
				setSelectionMode(true);
				break;
			case R.id.btnRemove:
				deleteSelected();
				break;
			case R.id.btnCancel:
				setSelectionMode(false);
				break;
			}
		}
	};

	private ListView listView;
	private TextView emptyText;
	private ProgressBar progressBar;
	private Button selectButton;
	private Button deleteButton;
	private Button cancelButton;
	private View emptyView;

	private FileAdapter adapter;
	/**
	 * Fragment-side copy of the mode; the adapter keeps its own flag, and setSelectionMode updates
	 * both together.
	 */
	private boolean selectionMode;
	/**
	 * Set whenever the permission or readability check fails; updateEmptyState reads it to choose
	 * which placeholder to show.
	 */
	private boolean permissionDenied;
	/**
	 * Filled by saveScrollState in onPause and reapplied after every load completes, so the list
	 * returns to the same spot after a pause or rescan.
	 */
	private Bundle scrollState = new Bundle();
	/**
	 * The running scan, kept so onPause can cancel it; cancelLoad sets it back to null.
	 */
	private FileLoadTask loadTask;
	
	/**
	 * Path of the most recent load; reloadDirectory rescans it after a delete.
	 */
	private String currentPath;
	
	/**
	 * Deletes every checked item, then rescans so the list shows what actually remains. Delete
	 * results are not checked, so a file that could not be removed simply reappears. With nothing
	 * checked it returns without reloading.
	 */
	private void deleteSelected()
	{
		List<FileItem> items = adapter.getSelectedItems();
		if (items.size() == 0)
		{
			return;
		}
		for (FileItem item : items)
		{
			try
			{
				item.file.delete();
			}
			catch (Exception e)
			{	
			}
		}
		reloadDirectory();
	}

    @Override
    public String getFragmentTag()
    {
       return TAG;
    }

	/**
	 * Directory rows pass their path as ARGUMENT_PATH; a fragment created without arguments
	 * browses from externalRoot.
	 */
	private String getCurrentPath()
	{
		Bundle args = getArguments();
		return args != null ? args.getString("ARGUMENT_PATH") : externalRoot;
	}

	private void hideProgress()
	{
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Each call starts a new task and replaces loadTask, so cancelLoad only reaches the newest
	 * one.
	 */
	private void loadDirectory(final String path)
	{
		loadTask =  new FileLoadTask();
		loadTask.execute(path);
		currentPath = path;
	}

	public static FileBrowserFragment newInstance()
	{
		return new FileBrowserFragment();
	}

	private void reloadDirectory()
	{
		loadDirectory(currentPath);
	}

	/**
	 * Example: a saved position of 12 and an offset of -40 put row 12 forty pixels above the
	 * list's top edge, recreating a partly scrolled row rather than snapping to it.
	 */
	private void restoreScrollState(Bundle args)
	{
		if (args != null)
		{
			int pos = args.getInt("firstVisiblePosition");
			int offset = args.getInt("offset");
			listView.setSelectionFromTop(pos, offset);
		}
	}

	/**
	 * The offset is the first visible child's top edge, which is negative when that row is partly
	 * scrolled off. With no children it is 0.
	 */
	private void saveScrollState(Bundle args)
	{
		if (args != null)
		{
			args.putInt("firstVisiblePosition", listView.getFirstVisiblePosition());
			int offset = 0;
			if (listView.getChildCount() > 0)
			{
				offset = listView.getChildAt(0).getTop(); 
			}
			args.putInt("offset", offset);
		}
	}

	private void openDocument(File file)
	{
        navigateTo(PdfPageFragment.newInstance(file.getPath()));
	}

	private void openImage(File file)
	{
		PhotoFragment photoFragment = PhotoFragment.newInstanceForFile(file.getPath());
		navigateTo(photoFragment);
	}

	/**
	 * Only asks for the permission here; the listing starts either in onRequestPermissionsResult
	 * or in onResume once the permission is held.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			FragmentCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 104);
		}
	}	

	/**
	 * Each new view starts outside selection mode.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		container.removeAllViews();
		selectionMode = false;
		return inflater.inflate(R.layout.activity_file_browser, container, false);
	}
	
	/**
	 * Cancelling stops a scan started before the pause from updating the list; AsyncTask skips
	 * onPostExecute for a cancelled task.
	 */
	@Override
	public void onPause()
	{
		saveScrollState(scrollState);
		cancelLoad();
        super.onPause();
	}

    /**
     * Request code 104 must match the code passed in onCreate. A single granted result loads the
     * directory, and anything else, including an empty array from an interrupted request, marks
     * permission as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 104)
        {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                permissionDenied = false;
                loadDirectory(getCurrentPath());
            }
            else
            {
                permissionDenied = true;
            }
            updateEmptyState();
        }
    }

	/**
	 * Runs on every resume, so the listing is rescanned each time the fragment returns to the
	 * front. Missing permission or unreadable storage skips the scan and shows the denied
	 * placeholder instead.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

        String title;
		String path = getCurrentPath();
		if (path.equals(externalRoot))
		{
			title = getString(R.string.title_browser);
		}
		else
		{
		    File f = new File(path);
		    title = f.getName();
		}
		setTitle(title);

        permissionDenied = false;
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || !AppUtils.isExternalStorageReadable())
		{
			permissionDenied = true;
		}
		else
		{
			loadDirectory(getCurrentPath());
		}
		updateEmptyState();
	}	

	/**
	 * The adapter also acts as the list's item click listener, so row taps are handled inside
	 * FileAdapter.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		listView = view.findViewById(R.id.listView);
		emptyText = view.findViewById(R.id.txtEmpty);
		progressBar = view.findViewById(R.id.progressBar);
		selectButton = view.findViewById(R.id.btnSelect);
		deleteButton = view.findViewById(R.id.btnRemove);
		cancelButton = view.findViewById(R.id.btnCancel);
		emptyView = view.findViewById(R.id.emptyView);

		adapter = new FileAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		selectButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		hideProgress();
	}

	private void showProgress()
	{
		progressBar.setVisibility(View.VISIBLE);
	}

	private void cancelLoad()
	{
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Checks are cleared on both entering and leaving, so each selection starts empty. Select is
	 * shown only outside the mode; Remove and Cancel are shown only inside it.
	 */
	private void setSelectionMode(boolean on)
	{
		selectionMode = on;
		selectButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
		deleteButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
		cancelButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
		
		adapter.clearSelection();
		adapter.setSelectionMode(selectionMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The two placeholders are mutually exclusive: txtEmpty shows only while permission is denied,
	 * and emptyView shows otherwise.
	 */
	private void updateEmptyState()
	{
		if (permissionDenied)
		{
			emptyText.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		else
		{
			emptyText.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes a path string as its single parameter and produces the sorted item list, or null if
	 * the path is not a directory.
	 */
	private class FileLoadTask extends AsyncTask
	{

		/**
		 * Uses String.compareTo, so ordering is case-sensitive by code point: "Zebra" sorts before
		 * "apple".
		 */
		private Comparator<FileItem> nameComparator = new Comparator<FileItem>()
		{

			@Override
			public int compare(FileItem o1, FileItem o2)
			{
				return o1.file.getName().compareTo(o2.file.getName());
			}
		};

		@Override
		protected Object doInBackground(Object[] params)
		{
			String path = (String) params[0];
			ArrayList<FileItem> directories = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();

			try
			{
				scanDirectory(path, directories, files);
				Collections.sort(directories, nameComparator);
				Collections.sort(files, nameComparator);
				// Directories first, then files
				ArrayList<FileItem> items = new ArrayList<FileItem>();
				items.addAll(directories);
				items.addAll(files);
				// The adapter takes the new items only in onPostExecute, on the UI thread, where the
				// ListView is notified of them; a cancelled load changes nothing.
				return items;
			}
			catch (IllegalArgumentException e)
			{
				// A non-directory path ends up here. The task returns null, the adapter gets null
				// items, and getCount then reports an empty list.
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the UI thread after a completed, uncancelled scan. The mounted state is read
		 * here so that file checkboxes can be disabled in selection mode when storage is not
		 * mounted.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			adapter.setItems((ArrayList<FileItem>) result);
            boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            adapter.setStorageMounted(mounted);
			adapter.notifyDataSetChanged();
			hideProgress();
			updateEmptyState();
			restoreScrollState(scrollState);
		}

		@Override
		protected void onPreExecute()
		{
			showProgress();
		}

		/**
		 * Fills the two lists the caller passes in. Throws when the path is not a directory and
		 * returns with both lists empty when listFiles returns null, for example for an unreadable
		 * directory.
		 */
		private void scanDirectory(String path, ArrayList<FileItem> directories, ArrayList<FileItem> files) throws IllegalArgumentException
		{
			File parentDir = new File(path);
			if (!parentDir.isDirectory())
			{
				throw new IllegalArgumentException();
			}
			File[] children = parentDir.listFiles();
			if (children == null)
			{
				return;
			}
			for (File child : children)
			{
				if (child.isDirectory())
				{
					FileItem item = new FileItem();
					item.file = child;
					item.kind = FileKind.DIRECTORY;
					directories.add(item);
				}
				else
				{
					// Only images and PDF documents are listed
					String extension = AppUtils.getFileExtension(child.getName());
					if (AppUtils.isImageExtension(extension))
					{
						FileItem item = new FileItem();
						item.file = child;
						item.kind = FileKind.IMAGE;
						files.add(item);
					}
					else if (AppUtils.isPdfExtension(extension))
					{
						FileItem item = new FileItem();
						item.file = child;
						item.kind = FileKind.DOCUMENT;
						files.add(item);
					}
				}
			}
		}
	}

	/**
	 * Decides a row's icon, whether it shows a date and arrow, and what a tap opens.
	 */
	private enum FileKind
	{
		DIRECTORY,
        IMAGE,
        DOCUMENT
	}

	/**
	 * One listed entry. The checked flag is written by the row's checkbox listener and read by
	 * getSelectedItems.
	 */
	class FileItem
	{
		public File file;
		public FileKind kind;
		public boolean checked;
	}

	/**
	 * Holds the listing, builds the rows and handles row taps. The items list is null until the
	 * first load finishes, and each accessor except getView treats null as empty.
	 */
	private class FileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		/**
		 * Formats each row's last-modified date; for example, a file last changed on 5 March 2021
		 * shows as 2021/03/05.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		private ArrayList<FileItem> items;
		private LayoutInflater inflater;
		private boolean selectionMode = false;
        private boolean storageMounted = false;

		public void clearSelection()
		{
			if (items != null)
			{
				for (FileItem item : items)
				{
					item.checked = false;
				}
			}
		}

		public FileAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public List<FileItem> getSelectedItems()
		{
			ArrayList<FileItem> result = new ArrayList<FileItem>();
			if (items == null)
			{
				return result;
			}
			for (FileItem item : items)
			{
				if (item.checked)
				{
					result.add(item);
				}
			}
			return result;
		}

		@Override
		public int getCount()
		{
			if (items != null)
			{
				return items.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			if (items != null)
			{
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Rows are recycled. The checkbox listener is replaced before setChecked so that restoring
		 * the state updates this row's item and not the item whose row was reused.
		 * jumpDrawablesToCurrentState then stops a recycled checkbox from animating into its new
		 * state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.file_browser_list_row, null);
			}
			CheckBox checkbox = convertView.findViewById(R.id.checkbox);
			ImageView icon = convertView.findViewById(R.id.imgIcon);
			TextView name = convertView.findViewById(R.id.txtName);
			TextView date = convertView.findViewById(R.id.txtDate);
			ImageView arrow = convertView.findViewById(R.id.imgArrow);

			final FileItem item = items.get(position);
			String fileName = item.file.getName();
			String dateString = dateFormat.format(new Date(item.file.lastModified()));
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean state)
				{
					item.checked = state;
				}
			});
			checkbox.setChecked(item.checked);

			checkbox.jumpDrawablesToCurrentState();

			switch (item.kind)
			{
			case DIRECTORY:
				icon.setImageResource(R.mipmap.folder);
				name.setText(fileName);
				date.setVisibility(View.GONE);
				arrow.setVisibility(isSelectionMode() ? View.GONE : View.VISIBLE);
				// Directories can never be checked. In selection mode the box is made INVISIBLE,
				// not GONE, so directory names stay aligned with file names.
				checkbox.setVisibility(isSelectionMode() ? View.INVISIBLE : View.GONE);
				break;
			case IMAGE:
				icon.setImageResource(R.mipmap.chooser_image);
				name.setText(fileName);
				date.setText(dateString);
				date.setVisibility(View.VISIBLE);
				arrow.setVisibility(View.GONE);
                // Outside selection mode the box is GONE. Inside it, the box is VISIBLE only while
                // storage is mounted, otherwise INVISIBLE, and onItemClick toggles only visible
                // boxes.
                checkbox.setVisibility(isSelectionMode() ? storageMounted ? View.VISIBLE : View.INVISIBLE : View.GONE);
				break;
			case DOCUMENT:
				icon.setImageResource(R.mipmap.chooser_pdf);
				name.setText(fileName);
				date.setText(dateString);
				date.setVisibility(View.VISIBLE);
				arrow.setVisibility(View.GONE);
                checkbox.setVisibility(isSelectionMode() ? storageMounted ? View.VISIBLE : View.INVISIBLE : View.GONE);
				break;
			default:
				break;
			}
			return convertView;
		}

		public boolean isSelectionMode()
		{
			return selectionMode;
		}

		/**
		 * In normal mode the tap dispatches on the item kind.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			FileItem item = items.get(position);

			if (selectionMode)
			{
				// In selection mode, tapping a row toggles its checkbox, whose listener updates
				// item.checked. A hidden checkbox (directories, files on unmounted storage) stays.
				CheckBox cb = view.findViewById(R.id.checkbox);
				if (cb != null && cb.getVisibility() == View.VISIBLE)
				{
					cb.setChecked(!cb.isChecked());
				}
				return;
			}

			switch (item.kind)
			{
			// Pushes a new fragment for the directory, then also starts a scan of the same path
			// here, which updates this fragment's currentPath.
			case DIRECTORY:
				String path = item.file.getPath();
				FileBrowserFragment fragment = FileBrowserFragment.newInstance();
				Bundle args = new Bundle();
				args.putString("ARGUMENT_PATH", path);
				fragment.setArguments(args);
				navigateTo(fragment);
				loadDirectory(path);
				break;
			case IMAGE:
				openImage(item.file);
				break;
			case DOCUMENT:
				openDocument(item.file);
				break;
			default:
				break;
			}
		}

		public void setItems(ArrayList<FileItem> items)
		{
			this.items = items;
		}

		public void setSelectionMode(boolean selectionMode)
		{
			this.selectionMode = selectionMode;
		}

        public void setStorageMounted(boolean mounted)
        {
            storageMounted = mounted;
        }
	}

}
