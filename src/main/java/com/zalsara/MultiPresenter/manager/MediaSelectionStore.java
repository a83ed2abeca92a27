/*
 * Keeps the selected media items as an in-memory list that mirrors the AppPreferences bookmarks.
 * The list stays null until load or reload fills it from getBookmarks, so one of them must run
 * before any other call. add, move, remove and replace each change the list and then write the
 * whole list back with setBookmarks. The lookups only read it. One eagerly created instance is
 * shared through getInstance.
 */
package com.zalsara.MultiPresenter.manager;

import android.content.Context;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.picker.MediaItem;

import java.util.ArrayList;
import java.util.Collections;

public class MediaSelectionStore {
	
	
	/**
	 * ================================================================================
	 *  Statics
	 * ================================================================================
	 */
	private static MediaSelectionStore instance = new MediaSelectionStore();	
    /**
     * Private so that the static instance is the only one; callers obtain it with getInstance.
     */
    private MediaSelectionStore() {}
	
	public static MediaSelectionStore getInstance() {
		return instance;
	}

    /**
     * ================================================================================
     *  Instances
     * ================================================================================
     */

	private ArrayList<MediaItem> items;
	

    /**
     * ================================================================================
     *  Actions
     * ================================================================================
     */

	public boolean add(Context context, MediaItem item) {
		// There is no duplicate check, so the same item can be appended more than once, and the
		// result is always true.
		items.add(item);
		AppPreferences.getInstance().setBookmarks(context, items);
		return true;
	}
    /**
     * Matches by getUrl. A null or empty name always gives false.
     */
    public boolean contains(Context context, String name) {
        return indexOfName(context, name) != -1;
    }
    public boolean move(Context context, int aFromIndex, int aToIndex) {
        // Only the upper bound of each index is tested. Adjacent swaps carry the item one step at
        // a time: moving 1 to 3 in [A, B, C, D] swaps (1,2) and then (2,3), giving [A, C, D, B].
        // Equal indices swap nothing but still save and return true.
        if( items.size() > aFromIndex && items.size() > aToIndex ) {
            if( aFromIndex < aToIndex ) {
                for( int index = aFromIndex; index < aToIndex; index++ ) {
                    Collections.swap( items, index, index + 1);
                }
            }
            else if( aFromIndex > aToIndex ) {
                for( int index = aFromIndex; index > aToIndex; index-- ) {
                    Collections.swap( items, index, index - 1);
                }
            }
            AppPreferences.getInstance().setBookmarks(context, items);
            return true;
        }
        return false;
    }
    public boolean remove(Context context, int index) {
        if( items.size() > index ) {
            // Later items shift down by one, so an index held from before the removal may now
            // point at the next item.
            items.remove(index);
            AppPreferences.getInstance().setBookmarks(context, items);
            return true;
        }
        return false;
    }
    public boolean replace(Context context, int index, MediaItem item) {
        if( items.size() > index ) {
            items.set(index, item);
            AppPreferences.getInstance().setBookmarks(context, items);
            return true;
        }
        return false;
    }

    public void reload(Context context) {
        load(context);
    }


    /**
     * ================================================================================
     * ================================================================================
     *
     *  Queries
     *
     * ================================================================================
     * ================================================================================
     */


	public MediaItem get(Context context, int index) {
        // An index at or past the end gives null instead of throwing.
        if( items.size() > index ) {
            return items.get(index);
        }
		return null;
	}
    public int indexOfPath(Context context, String sourcePath) {
        if( sourcePath != null && sourcePath.length() > 0) {
            for( int index = 0; index < items.size(); index++ ) {
                // Compares against getMediaId. The first match wins, so with duplicates the lowest
                // index is returned.
                if( items.get(index).getMediaId().equals(sourcePath) ) {
                    return index;
                }
            }
        }
        return -1;
    }
    public int indexOfName(Context context, String sourceName) {
        if( sourceName != null && sourceName.length() > 0) {
            for( int index = 0; index < items.size(); index++ ) {
                if( items.get(index).getUrl().equals(sourceName) ) {
                    return index;
                }
            }
        }
        return -1;
    }
    public void load(Context context) {
        // Replaces the list reference with the stored bookmarks. Every mutation is saved as it
        // happens, so nothing made earlier is lost.
        items = AppPreferences.getInstance().getBookmarks(context);
    }


}
