/*
 * Lets the user pick a .ncp file from external storage and import it into the shared connection
 * list. On each resume, if the read permission is held and storage is readable, a background
 * ScanTask walks the storage tree and hands the files it finds to FileAdapter; the progress bar
 * shows during the scan and the error label is updated after it. Tapping a row, or a target file
 * passed in the parent's arguments, opens a confirm dialog whose import button reads the whole
 * file and passes its bytes to importData. On success the parent ImportSourceFragment switches to
 * its Select tab; otherwise an error alert is shown. Pausing cancels a running scan.
 */
package com.zalsara.MultiPresenter.Application.device.connection;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrolor.ieulite.IEU_ConnectionList;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.Common.DialogTracker;
import com.zalsara.MultiPresenter.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ImportFileFragment extends BaseFragment {
    public static String tag = ImportFileFragment.class.getName();

    private ListView fileList;
    private TextView errorLabel;
    private ProgressBar progressBar;

    private FileAdapter fileAdapter;

    /**
     * The scan in progress, if any; cancelScan stops it and clears this, and the next resume
     * starts a fresh task.
     */
    private ScanTask scanTask;

    /**
     * True when the read permission is missing or denied or storage is unreadable;
     * updateErrorLabel shows the error label from it.
     */
    private boolean permissionDenied;

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void importFile(File file) {
        // Stays false if opening or reading throws, so an I/O failure ends in the same error alert
        // as a rejected import.
        boolean result = false;

        // try-with-resources closes the stream whether reading succeeds or throws.
        try (FileInputStream ins = new FileInputStream(file)) {
            byte[] bytes = AppUtils.readStreamBytes(ins);
            // The whole file is read into memory and passed at once; importData's return value
            // alone decides success.
            result = IEU_ConnectionList.sharedConnectionList().importData(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On success the parent, which must be an ImportSourceFragment, selects its Select tab,
        // and that replaces this fragment in the parent's content area.
        if (result) {
            ((ImportSourceFragment)getParentFragment()).selectTab(ImportSourceFragment.Tab.Select);
        } else {
            // Shown through the DialogTracker singleton like the confirm dialog; OK or back just
            // closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
            builder.setTitle("");
            builder.setMessage(getString(R.string.mp_string_import_error));
            builder.setPositiveButton(getString(R.string.mp_string_ok), null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            DialogTracker.getInstance().show(dialog);
        }
    }

    private void startScan() {
        // A new task is made each time because an AsyncTask instance can be executed only once.
        scanTask = new ScanTask();
        scanTask.execute();
    }

    private class ScanTask extends AsyncTask {
        /**
         * Depth-first walk that adds every entry whose name ends in .ncp, in any letter case, to
         * ncpFiles; a directory with such a name is added and also descended into. E.g. root
         * holding a.NCP and sub/b.ncp gives [a.NCP, sub/b.ncp] when listFiles returns a.NCP before
         * sub.
         */
        private void scanDirectory(String path, ArrayList<File> ncpFiles) {
            File dir = new File(path);
            // Recursive calls pass only entries that just reported isDirectory, so this mainly
            // guards the starting path; doInBackground catches it and keeps what was gathered.
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException();
            }

            File[] childFiles = dir.listFiles();
            // listFiles returns null when a directory cannot be listed; that directory is skipped
            // rather than ending the scan.
            if (childFiles == null) {
                return;
            }

            for (int i = 0; i < childFiles.length; i++) {
                File file = childFiles[i];

                if (file.getName().toLowerCase().endsWith(".ncp")) {
                    ncpFiles.add(file);
                }

                if (file.isDirectory()) {
                    scanDirectory(file.getAbsolutePath(), ncpFiles);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            ArrayList<File> files = new ArrayList<>();

            try {
                // The walk starts at the root of primary external storage.
                String startPath = Environment.getExternalStorageDirectory().toString();
                scanDirectory(startPath, files);
                // Reverses the walk order, so files found last are listed first.
                Collections.reverse(files);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // Returned even after the exception, so onPostExecute always gets a list, possibly
            // empty.
            return files;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread and only for a task that was not cancelled; the adapter takes
            // this list as its own before the refresh.
            fileAdapter.setFiles((ArrayList<File>) o);
            fileAdapter.notifyDataSetChanged();

            hideProgress();
            updateErrorLabel();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the walk, so the progress bar from onViewCreated must
            // already exist.
            showProgress();
        }
    }

    public static ImportFileFragment newInstance() {
        return new ImportFileFragment();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void cancelScan() {
        // cancel(true) also interrupts the worker, and AsyncTask then skips onPostExecute, so a
        // cancelled scan never touches the list.
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }
    }

    private class FileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private ArrayList<File> files = new ArrayList<>();
        private LayoutInflater inflater;

        public FileAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps the given list itself, not a copy; callers must call notifyDataSetChanged
         * afterwards, as onPostExecute does.
         */
        public void setFiles(ArrayList<File> items) {
            files = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return files != null ? files.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (files != null) {
                return files.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_item_file, null);
            }

            TextView nameView = convertView.findViewById(R.id.fileNameLabel);
            nameView.setText(files.get(position).getName());

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Positions match file indexes because no header views are added to this list.
            File file = files.get(position);
            confirmImport(file);
        }
    }

    /**
     * Only the import button leads to importFile; cancel or back just closes the dialog without
     * importing.
     */
    public void confirmImport(File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
        builder.setTitle("");
        builder.setMessage(getString(R.string.mp_string_import_confirm));

        builder.setPositiveButton(getString(R.string.mp_string_import), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                importFile(file);
            }
        });

        builder.setNegativeButton(getString(R.string.mp_string_cancel_import), null);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        DialogTracker.getInstance().show(dialog);
    }

    private void updateErrorLabel() {
        errorLabel.setVisibility(permissionDenied? View.VISIBLE : View.GONE);
    }

    @Override
    public String getFragmentTag() {
        return tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the read permission at creation if it is not held; the answer comes back in
        // onRequestPermissionsResult under the same request code.
        int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            androidx.legacy.app.FragmentCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 105);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_fragment_file_import, container, false);
    }

    @Override
    public void onPause() {
        // A scan still running is cancelled so its result is dropped; onResume starts a new one.
        cancelScan();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 105 matches the request code used in onCreate; results for other codes are ignored here.
        if (requestCode == 105) {
            // Only a single granted result counts as success; an empty array, as when the request
            // is interrupted, is treated as denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                permissionDenied = true;
            }

            updateErrorLabel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Worked out again on every resume, so a permission granted while away takes effect on
        // return. This runs after onViewCreated, so the views used by startScan and
        // updateErrorLabel exist.
        permissionDenied = false;

        // A missing permission or unreadable storage shows the error label instead of scanning.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                !AppUtils.isExternalStorageReadable()) {
            permissionDenied = true;
        } else {
            startScan();
        }

        updateErrorLabel();

        // The target file the parent was opened with is offered for import once; it needs no scan
        // or permission.
        Bundle args = getParentFragment().getArguments();
        if (args != null && args.getString("targetFile") != null) {
            confirmImport(new File(args.getString("targetFile")));
            args.remove("targetFile");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fileList = view.findViewById(R.id.listView);
        errorLabel = view.findViewById(R.id.errorLabel);
        progressBar = view.findViewById(R.id.progressBar);

        // The adapter is also the click listener, so a tap maps the row position to its file and
        // opens the confirm dialog.
        fileAdapter = new FileAdapter(getActivity());
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemClickListener(fileAdapter);

        // Hidden until a scan starts; onPreExecute shows it again.
        hideProgress();
    }
}
