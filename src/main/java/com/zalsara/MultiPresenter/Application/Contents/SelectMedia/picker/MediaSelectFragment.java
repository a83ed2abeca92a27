/*
 * Shows the bookmark list from AppPreferences in a RecyclerView, with a search field that opens
 * either the typed address or a Google search in WebPageFragment. The edit button toggles an
 * editMode flag that the fragment, its adapter and the drag handler all read. While it is on, rows
 * show a drag handle and a select button, drags reorder entries through MediaSelectionStore, and a
 * row tap opens EditMediaDialog instead of the row's link. Leaving edit mode removes each selected
 * id from MediaSelectionStore, clears the selection and reloads the list. Views are wired in
 * onViewCreated, and resume, dialog results and finished drags each reload the list from
 * preferences.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.picker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsara.MultiPresenter.AppCommon.base.BaseDialogFragment;
import com.zalsara.MultiPresenter.AppCommon.base.BaseFragment;
import com.zalsara.MultiPresenter.R;
import com.zalsara.MultiPresenter.manager.AppPreferences;
import com.zalsara.MultiPresenter.manager.MediaSelectionStore;

import java.util.ArrayList;

public class MediaSelectFragment extends BaseFragment {
    /**
     * Class name that getFragmentTag returns as this fragment's tag.
     */
    public static String fragmentName = MediaSelectFragment.class.getName();

    // 위젯
    private Button selectButton;
    private EditText searchInput;
    private android.view.View lockView;
    private RecyclerView mediaList;

    // 변수
    private boolean editMode = false;
    private MediaAdapter adapter;
    /**
     * A handle touch starts a drag only in edit mode, but true is returned either way, so outside
     * edit mode the touch is consumed and nothing happens. touchHelper is read when the touch
     * arrives, by which point onViewCreated has set it.
     */
    private final MediaViewHolder.TouchHandler touchHandler = new MediaViewHolder.TouchHandler() {
        @Override
        public boolean onDragHandleTouch(MediaViewHolder holder, MotionEvent event) {
            if (editMode) touchHelper.startDrag(holder);
            return true;
        }
    };

    @Override
    public String getFragmentTag() {
        return fragmentName;
    }

    /**
     * Built in onViewCreated around DragCallback. Because long-press dragging is turned off there,
     * startDrag from the handle is the only way a drag begins.
     */
    private ItemTouchHelper touchHelper;

    public static MediaSelectFragment newInstance() {
        return new MediaSelectFragment();
    }

    // 미디어 목록 불러오기
    private void loadMedia() {
        // Replaces the adapter's list and redraws every row. Resume, dialog results and each edit
        // mode toggle all run this, so each of them ends showing what getBookmarks returns.
        ArrayList<MediaItem> list = AppPreferences.getInstance().getBookmarks(getActivity());
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    //---- 인터페이스 ----//

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment 로드
        return inflater.inflate(R.layout.mp_select_media_fragment, container, false);
    }

    @Override public void onViewCreated(View v , Bundle savedInstance) {
        // super
        super.onViewCreated(v, savedInstance);

        // 위젯
        searchInput = v.findViewById(R.id.searchInput);
        mediaList = v.findViewById(R.id.mediaList);
        selectButton = v.findViewById(R.id.editButton);
        lockView = v.findViewById(R.id.lockView);

        // 검색 필드
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is handled. Empty text is still reported as handled, so
                // the key does nothing further. Other actions return false and keep their default
                // handling.
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                    String text = v.getText().toString();
                    if (text.length() > 0) {
                        // Text that begins with "http", which also covers "https", is opened as
                        // typed. Anything else, such as "weather today", becomes a web search.
                        if (isUrl(text)) openUrl(text);
                        else searchWeb(text);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        searchInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override public void onFocusChange(android.view.View v, boolean hasFocus) {
                // Hides the soft keyboard whenever the field loses focus, so it does not stay open
                // over the list.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // 미디어 목록
        adapter = new MediaAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Tells RecyclerView that item changes never change the list view's own size, so it can
        // skip relaying out itself on those changes.
        mediaList.setHasFixedSize(true);
        mediaList.setLayoutManager(layoutManager);
        mediaList.setAdapter(adapter);

        // 드래그 처리
        DragCallback callback = new DragCallback(adapter);
        // The adapter also implements ItemMoveListener, so both the per-step moves and the reload
        // after a drag go to it.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mediaList);

        // 선택 버튼
        selectButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) {
                toggleEditMode();
            }
        });
    }

    @Override public void onResume() {
        super.onResume();

        // 타이틀
        setTitle(getString(R.string.media_name));

        // 미디어 로드
        loadMedia();
        // editMode is a fragment field and can outlive a view, so the button text and the search
        // field's enabled state are set again here to match it.
        updateButtons();
    }

    /**
     * Reloads after every dialog result, whatever resultCode is, so edits made in EditMediaDialog
     * appear in the list.
     */
    @Override public void onDialogResult(BaseDialogFragment dialog, int resultCode) {
        // super
        super.onDialogResult(dialog, resultCode);

        // 미디어 로드
        loadMedia();
    }

    //---- 메소드 ----//

    // 검색
    private boolean isUrl(String text) {
        return text != null? text.startsWith("http") : false;
    }

    /**
     * Uri.encode escapes the query before it is appended, e.g. "a b&c" becomes q=a%20b%26c, so the
     * search terms cannot break the URL.
     */
    private void searchWeb(String text) {
        // URL 생성
        String url = "https://www.google.com/search?q=" + Uri.encode(text);

        // 페이지 열기
        navigateTo(WebPageFragment.newInstance(url));
    }

    private void openUrl(String url) {
        // 페이지 열기
        navigateTo(WebPageFragment.newInstance(url));
    }

    /**
     * After the edit dialog closes, onDialogResult reloads the list, so changes show without
     * further work here.
     */
    private void openMedia(MediaItem item) {
        // 미디어 수정 창 열기
        showDialog(EditMediaDialog.newInstance(item.getTitle(), item.getUrl(), item.getMediaId(), 2));
    }

    private void openItemLink(MediaItem item) {
        navigateTo(WebPageFragment.newInstance(item.getUrl()));
    }

    //---- 리스트 처리 ----//

    private interface ItemMoveListener {
        /**
         * DragCallback passes moveItem's result straight back to ItemTouchHelper as the move's
         * acceptance. reload runs once, when a drag ends.
         */
        public boolean moveItem(int fromItem, int toItem);
        public void reload();
    }

    private class DragCallback extends ItemTouchHelper.Callback {
        private ItemMoveListener moveListener;

        public DragCallback(ItemMoveListener listener) {
            this.moveListener = listener;
        }

        @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // onMove can fire several times in one drag, each time with the current adapter
            // positions of the dragged row and the row it passes.
            return moveListener.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // 무시
        }

        /**
         * After super.clearView the whole list is re-read from AppPreferences, replacing the adapter's
         * in-memory order.
         */
        @Override public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            moveListener.reload();
        }

        @Override public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only vertical dragging is allowed. The swipe flags are 0, so onSwiped never has work to do.
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override public boolean isLongPressDragEnabled() {
            // With long-press off, drags start only through the handle's touch handler.
            return false;
        }

        @Override public boolean isItemViewSwipeEnabled() {
            return false;
        }
    }

    /**
     * Holds the current bookmark list and the selected ids. Because it extends the raw Adapter
     * type, onBindViewHolder must cast each holder to MediaViewHolder.
     */
    private class MediaAdapter extends RecyclerView.Adapter implements ItemMoveListener {
        private LayoutInflater inflater;
        /**
         * Null until setItems first runs, and getItemCount treats null as zero rows. setItems
         * keeps the given list reference itself.
         */
        private ArrayList<MediaItem> items;
        /**
         * Selection is keyed by media id, not position, so it survives reorders and reloads.
         */
        private ArrayList<String> selectedIds = new ArrayList<>();

        public MediaAdapter(Context context) {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<MediaItem> list) {
            items = list;
        }

        /**
         * Does the same steps as the fragment's loadMedia, in a form that DragCallback can reach
         * through ItemMoveListener.
         */
        @Override public void reload() {
            ArrayList<MediaItem> list = AppPreferences.getInstance().getBookmarks(getActivity());
            setItems(list);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items != null? items.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.mp_select_media_cell, parent, false);
            return new MediaViewHolder(v);
        }

        /**
         * Holders are recycled across positions, so every listener is set again on each bind. Each
         * click closure captures the item bound now, not the position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            // 항목
            MediaViewHolder holder = (MediaViewHolder)h;
            MediaItem item = items.get(position);

            // 타이틀, 부제
            holder.titleView.setText(item.getTitle());
            holder.subtitleView.setText(item.getUrl());

            // 선택
            holder.checkIcon.setSelected(isSelected(item));

            // 선택 버튼
            holder.selectButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    toggleSelection(item);
                }
            });

            // 편집모드
            if (editMode) {
                // Both branches set all three views, so a recycled row never keeps the state from
                // the other mode.
                holder.dragHandle.setVisibility(android.view.View.VISIBLE);
                holder.selectButton.setVisibility(android.view.View.VISIBLE);
                holder.iconView.setVisibility(android.view.View.GONE);
            }
            else {
                holder.dragHandle.setVisibility(android.view.View.GONE);
                holder.selectButton.setVisibility(android.view.View.GONE);
                holder.iconView.setVisibility(android.view.View.VISIBLE);
            }
            // Every holder gets the fragment's one touchHandler, which checks editMode at the
            // moment of the touch.
            holder.setTouchHandler(touchHandler);

            // 전체
            holder.itemView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    // editMode is read at tap time: in edit mode the tap opens the edit dialog,
                    // otherwise the item's URL opens in WebPageFragment.
                    if (editMode) openMedia(item);
                    else openItemLink(item);
                }
            });
        }

        //--- 이동 처리 ---//

        @Override public boolean moveItem (int fromItem, int toItem) {
            // 미디어 이동
            MediaSelectionStore.getInstance().move(getActivity(), fromItem, toItem);

            // 목록에 이동 알림
            notifyItemMoved(fromItem, toItem);

            // Always true, so ItemTouchHelper accepts every proposed move. notifyItemMoved only
            // moves the row on screen; the adapter's own list is replaced when clearView calls
            // reload at the end of the drag.
            return true;
        }

        //--- 선택 처리 ---//

        private boolean isSelected(MediaItem item) {
            // Looks the item up by media id, so items with the same id share one selection state.
            return selectedIds.contains(item.getMediaId());
        }

        private void toggleSelection(MediaItem item) {
            // The contains check means an id is never added twice. A second toggle removes it.
            if (selectedIds.contains(item.getMediaId())) selectedIds.remove(item.getMediaId());
            else selectedIds.add(item.getMediaId());
            // Rebinds every row so that each check icon matches the updated set.
            notifyDataSetChanged();
        }

        public void clearSelection() {
            // Does not notify. toggleEditMode calls loadMedia right afterwards, and that redraws
            // the rows.
            selectedIds.clear();
        }

        public ArrayList<String> getSelectedIds() {
            // Hands out the field itself, so toggleEditMode reads the live selection.
            return selectedIds;
        }
    }

    //---- 편집 처리 ----//

    private void toggleEditMode() {
        // 편집 여부 처리
        editMode = !editMode;

        // 편집완료가 되었을 때 = 선택된 항목은 삭제
        if (!editMode) {
            // The flag is flipped first, so this loop runs when leaving edit mode. Each id's index
            // is looked up right before that id is removed, so positions shifted by earlier
            // removals do not matter. An id with no match returns -1 and is skipped.
            for (String id : adapter.getSelectedIds()) {
                int index = MediaSelectionStore.getInstance().indexOfPath(getActivity(), id);
                if (index != -1) {
                    MediaSelectionStore.getInstance().remove(getActivity(), index);
                }
            }
            adapter.clearSelection();
        }

        // 미디어 리로드
        loadMedia();

        // 버튼 처리
        updateButtons();
    }

    /**
     * selectButton is null-checked, but lockView and searchInput are used directly, so this must
     * run after onViewCreated.
     */
    private void updateButtons() {
        // 선택 버튼
        if (selectButton != null) {
            selectButton.setSelected(editMode);
            selectButton.setText(getString(editMode? R.string.done : R.string.edit));
        }

        // 잠금뷰
        lockView.setEnabled(!editMode);
        // While editing, the search field is disabled and cannot take focus, so nobody can type
        // into it during reordering or deletion.
        searchInput.setEnabled(!editMode);
        searchInput.setFocusable(!editMode);
        searchInput.setFocusableInTouchMode(!editMode);
    }

    /**
     * Being static, it has no access to the fragment, so drag behaviour is passed in through
     * setTouchHandler.
     */
    private static class MediaViewHolder extends RecyclerView.ViewHolder {
        private TouchHandler touchHandler;
        public TextView titleView, subtitleView;
        public ImageView iconView;
        public android.view.View dragHandle, checkIcon, selectButton;

        public MediaViewHolder(android.view.View itemView) {
            super(itemView);

            // 변수
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);

            // 위젯 연결
            dragHandle = itemView.findViewById(R.id.dragHandle);
            iconView = itemView.findViewById(R.id.icon);
            checkIcon = itemView.findViewById(R.id.checkIcon);
            selectButton = itemView.findViewById(R.id.cellSelectButton);
            // touchListener is set by a field initializer, which Java runs after super(itemView)
            // and before the rest of this body. It is therefore already set here, even though it
            // is declared further down.
            dragHandle.setOnTouchListener(touchListener);
        }

        public void setTouchHandler(TouchHandler handler) {
            touchHandler = handler;
        }

        // 드래그 핸들 터치 리스너
        private final View.OnTouchListener touchListener = new android.view.View.OnTouchListener() {
            @Override public boolean onTouch(android.view.View view, MotionEvent event) {
                // With no handler set, the touch is still consumed, so a handle touch never passes
                // through to the row behind it.
                if (touchHandler != null) return touchHandler.onDragHandleTouch(MediaViewHolder.this, event);
                else return true;
            }
        };

        public interface TouchHandler {
            boolean onDragHandleTouch(MediaViewHolder holder, MotionEvent event);
        }
    }
}
