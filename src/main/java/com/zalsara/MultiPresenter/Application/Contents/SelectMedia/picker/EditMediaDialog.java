/*
 * A dialog for adding, editing or removing one media entry in the shared MediaSelectionStore, with
 * a name field and a URL field. newInstance stores the name, URL, id and mode as fragment
 * arguments, onCreate copies them into fields, and onConfigureDialog wires the header buttons,
 * prefills the fields and picks a title by mode. Cancel only dismisses. Done runs save, which
 * looks the entry up by mediaId and then removes, replaces or adds it before dismissing.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.picker;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zalsara.MultiPresenter.AppCommon.MP_DialogHeaderView;
import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.MediaSelectionStore;

public class EditMediaDialog extends BaseDialogFragment
{
  public static String TAG = EditMediaDialog.class.getName();

  private MP_DialogHeaderView headerView;

  private EditText nameField;
  private EditText urlField;
  private String name;
  private String url;
  private String mediaId;
  /**
   * Mode 0 shows the add title, mode 2 the register title, and mode 1 the edit title with
   * read-only fields. Only mode 1 changes what save does: it removes the entry instead of writing
   * it.
   */
  private int editMode;

  private void close()
  {
    dismiss();
  }

  /**
   * The text is read before the mode check, but only the update and add branches use it. When the
   * id lookup returns -1 (for example a null mediaId from the web page's bookmark button), a new
   * MediaItem is built with a fresh UUID. The id passed in is therefore not reused.
   */
  private void save() {
    String mediaName = nameField.getText().toString();
    String mediaUrl = urlField.getText().toString();

    // Mode 1 removes the entry; the other modes update or add it
    if(editMode == 1){
      int idx = MediaSelectionStore.getInstance().indexOfPath(getActivity(), mediaId);
      MediaSelectionStore.getInstance().remove(getActivity(), idx);
    }else{

      int idx = MediaSelectionStore.getInstance().indexOfPath(getActivity(), mediaId);
      if(idx != -1){
        MediaItem item = MediaSelectionStore.getInstance().get(getActivity(), idx);
        item.setUrl(mediaUrl);
        item.setTitle(mediaName);
        // The existing item is edited in place and written back at the same index, so its mediaId
        // is kept.
        MediaSelectionStore.getInstance().replace(getActivity(), idx, item);
      } else {
        MediaItem item = new MediaItem();
        item.setUrl(mediaUrl);
        item.setTitle(mediaName);
        MediaSelectionStore.getInstance().add(getActivity(), item);
      }
    }

    dismiss();
  }

  /**
   * The keys written here ("name", "url", "id", "editMode") must match the ones onCreate reads
   * back.
   */
  public static EditMediaDialog newInstance(String name, String url, String mediaId, int editMode) {
    EditMediaDialog f = new EditMediaDialog();

    Bundle args = f.getArguments();
    args.putString("name", name);
    args.putString("url", url);
    args.putString("id", mediaId);
    args.putInt("editMode", editMode);

    f.setArguments(args);

    return f;
  }

  @Override
  public String getDialogTag() {
    return TAG;
  }

  @Override
  public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.browser_add_dialog_layout, null);
  }

  @Override
  public void onConfigureDialog(Dialog dialog) {
    super.onConfigureDialog(dialog);

    headerView = dialog.findViewById(R.id.headerView);
    // This default title stays only when editMode is not 0, 1 or 2, because the switch below
    // overrides it for those modes.
    headerView.setTitle(getString(R.string.ID_BOOKMARK_TITLE));
    headerView.setCancelButtonTitle(getString(R.string.ID_BUTTON_CANCEL));
    headerView.setDoneButtonTitle(getString(R.string.ID_BUTTON_DONE));
    headerView.setOnItemClickListener(new MP_DialogHeaderView.DefaultDialogHeaderListener() {
      @Override public void onCancel() {
        close();
      }

      @Override public void onDone() {
        save();
      }
    });

    nameField = dialog.findViewById(R.id.filenameEditText);
    urlField = dialog.findViewById(R.id.urlEditText);

    // The values come from the arguments copied in onCreate. A null name or URL shows an empty
    // field.
    nameField.setText(name);
    urlField.setText(url);

    switch (editMode){
      case 0:
        headerView.setTitle(getString(R.string.ID_BOOKMARK_ADD));
        break;
      case 1:
        headerView.setTitle(getString(R.string.ID_BOOKMARK_EDIT));

        // TYPE_NULL together with setFocusable(false) keeps the values visible but stops the
        // keyboard and text edits, since this mode only removes the entry.
        nameField.setInputType(InputType.TYPE_NULL);
        nameField.setFocusable(false);
        urlField.setInputType(InputType.TYPE_NULL);
        urlField.setFocusable(false);
        break;
      case 2:
        headerView.setTitle(getString(R.string.ID_BOOKMARK_REGISTER));
        break;
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These fields feed both onConfigureDialog and save, so they must be filled here before the
    // dialog is configured.
    name = getArguments().getString("name");
    url = getArguments().getString("url");
    mediaId = getArguments().getString("id");
    editMode = getArguments().getInt("editMode");

  }
}
