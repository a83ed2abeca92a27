/*
 * Stores and reads the app's settings through one eagerly created singleton. Most values are kept
 * in a private SharedPreferences file and written at once with commit(). The two tab indexes for
 * the "Cl" and "TdFunction" screens live only in an in-memory map, so they reset to 0 when the
 * process restarts. Enum settings are saved as ordinals and turned back into enums with values().
 * Bookmarks are saved as a JSON array string, the version check date as a "yyyy-MM-dd" string, and
 * UI guide flags under a key chosen per guide type.
 */
package com.zalsara.MultiPresenter.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.PenToolConstants.ColorOption;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.PenToolConstants.PenSize;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Camera.CameraUtils;
import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.picker.MediaItem;
import com.zalsara.MultiPresenter.AppCommon.guide.GuideOverlay.GuideType;
import com.zalsara.MultiPresenter.Commands;
import com.zalsara.MultiPresenter.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static AppPreferences instance = new AppPreferences();	
	/**
	 * Filled lazily by getPreferences from the first Context passed in; later Contexts are not
	 * used to open the file again.
	 */
	private SharedPreferences preferences = null;
	// Values kept only for the lifetime of the process
	private Map<String, Object> memoryValues = new HashMap<String, Object>();	
	
	private AppPreferences() {
		super();	
	}

	public static AppPreferences getInstance() {
		return instance;
	}

	/**
	 * Maps a guide type to its own preference key. Any type not listed here gets null, and both
	 * setUiGuideShown and isUiGuideShown treat that as "no key".
	 */
	private String uiGuideKey(GuideType type) {
		String key = null;
		switch (type) {
		case MENU:
			key = "com.zalsara.MultiPresenter_preference.KEY_UIGUIDE_MENU";
			break;
		case CONTENTS:
			key = "com.zalsara.MultiPresenter_preference.KEY_UIGUIDE_CONTENTS";
			break;
		case PIN_CODE:
			key = "com.zalsara.MultiPresenter_preference.KEY_UIGUIDE_PIN_CODE";
			break;
		case IP_ADDRESS:
			key = "com.zalsara.MultiPresenter_preference.KEY_UIGUIDE_IP_ADDRESS";
			break;
		case SELECT_DEVICE:
			key = "com.zalsara.MultiPresenter_preference.KEY_UIGUIDE_SELECT_DEVICE";
			break;
		default:
			break;
		}

		return key;
	}

	/**
	 * Every public getter and setter except the two memory-backed tab index methods goes through
	 * here. All keys therefore share one private file.
	 */
	private SharedPreferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(
					"com.zalsara.MultiPresenter_preference", Context.MODE_PRIVATE);
		}

		return preferences;
	}

	public void setAgreeUsing(Context context, boolean agree) {
		SharedPreferences p = getPreferences(context);
		p.edit().putBoolean("com.zalsara.MultiPresenter_preference.AGREE_USING", agree).commit();
	}

	/**
	 * Each MediaItem serialises itself with toJson(), and the whole list is stored as one string.
	 * Saving replaces all earlier bookmarks instead of adding to them. An empty list is stored as
	 * "[]", so getBookmarks then returns an empty list.
	 */
	public void setBookmarks(Context context, ArrayList<MediaItem> bookmarks) {
		JSONArray json = new JSONArray();
		for (MediaItem item : bookmarks) {
			json.put(item.toJson());
		}
		String data = json.toString();

		SharedPreferences p = getPreferences(context);
		p.edit().putString("com.zalsara.MultiPresenter_preference.BOOKMARKS", data).commit();
	}

	public void setCameraFlipped(Context context, boolean flipped) {
		SharedPreferences p = getPreferences(context);
		p.edit().putBoolean("com.zalsara.MultiPresenter_preference.CAMERA_FLIPPED", flipped).commit();
	}

	public void setCameraPosition(Context context, int position) {
		SharedPreferences p = getPreferences(context);
		p.edit().putInt("com.zalsara.MultiPresenter_preference.CAMERA_POSITION", position).commit();
	}

	public void setClTabIndex(Context context, int index) {
		// The context argument is unused because the value goes only into memoryValues and is
		// never written to disk.
		this.memoryValues.put("com.zalsara.MultiPresenter_preference.CL_TAB_INDEX", index);
	}
	
	public void setConnectTabIndex(Context context, int index) {
		SharedPreferences p = getPreferences(context);
		p.edit().putInt("com.zalsara.MultiPresenter_preference.CONNECT_TAB_INDEX", index).commit();
	}	
	
	public void setTdFunctionTabIndex(Context context, int index) {
		this.memoryValues.put("com.zalsara.MultiPresenter_preference.TD_FUNCTION_TAB_INDEX", index);
	}	
	
	/**
	 * Only the calendar day is kept, because the time of day is dropped by the "yyyy-MM-dd"
	 * pattern. Passing null removes the key, so getVersionCheckDate returns null afterwards.
	 */
	public void setVersionCheckDate(Context context, Date date) {
		SharedPreferences p = getPreferences(context);
		SharedPreferences.Editor editor;
		if(date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String data = dateFormat.format(date);
			editor = p.edit().putString("com.zalsara.MultiPresenter_preference.KEY_VERSION_CHECK_DATE", data);
		}
		else {
			editor = p.edit().remove("com.zalsara.MultiPresenter_preference.KEY_VERSION_CHECK_DATE");
		}
		editor.commit();
	}
	
	public void setEraserSize(Context context, PenSize size) {
		// Stored as the enum ordinal, so reordering PenSize changes which size a saved value
		// means. The same holds for setPenSize and setPenPalletIndex with ColorOption.
		int value = size.ordinal();
		SharedPreferences p = getPreferences(context);
		p.edit().putInt("com.zalsara.MultiPresenter_preference.KEY_ERASER_SIZE", value).commit();
	}	
	

	public void setPenColor(Context context, int color) {
		SharedPreferences p = getPreferences(context);
		p.edit().putInt("com.zalsara.MultiPresenter_preference.PEN_COLOR", color).commit();
	}

	public void setPenSize(Context context, PenSize size) {
		int value = size.ordinal();
		SharedPreferences p = getPreferences(context);
		p.edit().putInt("com.zalsara.MultiPresenter_preference.PEN_SIZE", value).commit();
	}
	
	public void setPointerIndex(Context context, int index) {
		SharedPreferences p = getPreferences(context);
		p.edit().putInt("com.zalsara.MultiPresenter_preference.POINTER_INDEX", index).commit();
	}
	
	public void setPointerScale(Context context, float scale) {
		SharedPreferences p = getPreferences(context);
		p.edit().putFloat("com.zalsara.MultiPresenter_preference.POINTER_SCALE", scale).commit();
	}	

	public void setPenPalletIndex(Context context, ColorOption option) {
		int value = option.ordinal();
		SharedPreferences p = getPreferences(context);
		p.edit().putInt("com.zalsara.MultiPresenter_preference.PEN_PALLET_INDEX", value).commit();
	}

	public void setUiGuideShown(Context context, GuideType type, boolean shown) {
		String key = this.uiGuideKey(type);
		// An unmapped guide type is ignored silently and nothing is written.
		if (key == null) return;
		
		SharedPreferences p = getPreferences(context);
		p.edit().putBoolean(key, shown).commit();
	}

	public void setStandbyImagePath(Context context, String path) {
		SharedPreferences p = getPreferences(context);
		p.edit().putString("com.zalsara.MultiPresenter_preference.STANDBYIMAGE_PATH", path).commit();
	}
	
	public void setStandbyImageType(Context context, int type) {
		SharedPreferences p = getPreferences(context);
		p.edit().putInt("com.zalsara.MultiPresenter_preference.STANDBYIMAGE_TYPE", type).commit();
	}

	public void setTutorialUsing(Context context, boolean using) {
		SharedPreferences p = getPreferences(context);
		p.edit().putBoolean("com.zalsara.MultiPresenter_preference.KEY_TUTORIAL_USING", using).commit();
	}
	
	public void setVersionCheck(Context context, boolean check) {
		SharedPreferences p = getPreferences(context);
		p.edit().putBoolean("com.zalsara.MultiPresenter_preference.KEY_VERSION_CHECK", check).commit();
	}

	/**
	 * Returns a new list every time. If no bookmarks were saved, the list is empty.
	 */
	public ArrayList<MediaItem> getBookmarks(Context context) {
		ArrayList<MediaItem> bookmarks = new ArrayList<MediaItem>();
		SharedPreferences p = getPreferences(context);	
		
		
		String data = p.getString("com.zalsara.MultiPresenter_preference.BOOKMARKS", null);
		if (data != null) {
			try {
				JSONArray json = new JSONArray(data);
				int count = json.length();
				for (int i=0; i < count; i++ ) {
					JSONObject jsonObj = json.getJSONObject(i);
					MediaItem item = new MediaItem(jsonObj);
					bookmarks.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		return bookmarks;
	}

	
	public int getCameraPosition(Context context) {
		SharedPreferences p = getPreferences(context);
        // Falls back to the back-facing camera id from CameraUtils when nothing has been saved.
        return p.getInt("com.zalsara.MultiPresenter_preference.CAMERA_POSITION", CameraUtils.getBackFacing());
	}

	public PenSize getEraserSize(Context context) {
		SharedPreferences p = getPreferences(context);
		// The default is the ordinal of Commands.SIZE. The stored int indexes PenSize.values()
		// directly, so a value outside the enum's range throws ArrayIndexOutOfBoundsException.
		int index = p.getInt("com.zalsara.MultiPresenter_preference.KEY_ERASER_SIZE", Commands.SIZE.ordinal());
        
		return PenSize.values()[index];
	}
	
	
	public int getClTabIndex(Context context) {
		// The value was boxed as an Integer by setClTabIndex, so this cast unboxes it. Returns 0
		// if the setter has not run in this process.
		if(memoryValues.containsKey("com.zalsara.MultiPresenter_preference.CL_TAB_INDEX")) {
			return (Integer) memoryValues.get("com.zalsara.MultiPresenter_preference.CL_TAB_INDEX");
		}
		else {
			return 0;
		}
	}

	public int getConnectTabIndex(Context context) {
		SharedPreferences p = getPreferences(context);
        return p.getInt("com.zalsara.MultiPresenter_preference.CONNECT_TAB_INDEX", 0);
	}
	
	
	public int getTdFunctionTabIndex(Context context) {
		if(memoryValues.containsKey("com.zalsara.MultiPresenter_preference.TD_FUNCTION_TAB_INDEX")) {
			return (Integer) memoryValues.get("com.zalsara.MultiPresenter_preference.TD_FUNCTION_TAB_INDEX");
		}
		else {
			return 0;
		}
	}
	
	
	
	public Date getVersionCheckDate(Context context) {
		SharedPreferences p = getPreferences(context);
		String data = p.getString("com.zalsara.MultiPresenter_preference.KEY_VERSION_CHECK_DATE", null);
		Date date = null;
		if(data != null) {
			// Parsing a "yyyy-MM-dd" string gives midnight of that day in the default time zone. A
			// malformed string is logged and null is returned.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				date = dateFormat.parse(data);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}	

	
	public int getPenColor(Context context) {
		SharedPreferences p = getPreferences(context);
        // The default colour is read from resources each time the key is missing, so this needs a
        // Context with valid resources.
        return p.getInt("com.zalsara.MultiPresenter_preference.PEN_COLOR", context.getResources().getColor(R.color.editmode_pen_default_selected));
	}

	public PenSize getPenSize(Context context) {
		SharedPreferences p = getPreferences(context);
		int index = p.getInt("com.zalsara.MultiPresenter_preference.PEN_SIZE", Commands.SIZE.ordinal());		
        return PenSize.values()[index];
	}
	
	
	public int getPointerIndex(Context context) {
		SharedPreferences p = getPreferences(context);
        return p.getInt("com.zalsara.MultiPresenter_preference.POINTER_INDEX", 0);
	}
	
	
	public float getPointerScale(Context context) {
		SharedPreferences p = getPreferences(context);
        // Returns 0 when no scale has been saved, so callers should handle a zero scale.
        return p.getFloat("com.zalsara.MultiPresenter_preference.POINTER_SCALE", 0);
	}

	public ColorOption getPenPalletIndex(Context context) {
		SharedPreferences p = getPreferences(context);
		int index = p.getInt("com.zalsara.MultiPresenter_preference.PEN_PALLET_INDEX", Commands.COLOR.ordinal());
		// The default is the ordinal of Commands.COLOR, and the stored value indexes
		// ColorOption.values() the same way as getEraserSize.
		return ColorOption.values()[index];
	}

	public String getStandbyImagePath(Context context) {
		SharedPreferences p = getPreferences(context);
		return p.getString("com.zalsara.MultiPresenter_preference.STANDBYIMAGE_PATH", null);
	}
	
	public int getStandbyImageType(Context context) {
		SharedPreferences p = getPreferences(context);
		return p.getInt("com.zalsara.MultiPresenter_preference.STANDBYIMAGE_TYPE", 0);
	}

	public boolean isAgreeUsing(Context context) {
		SharedPreferences p = getPreferences(context);
		return p.getBoolean("com.zalsara.MultiPresenter_preference.AGREE_USING", false);
	}

	public boolean isCameraFlipped(Context context) {
		SharedPreferences p = getPreferences(context);
        return p.getBoolean("com.zalsara.MultiPresenter_preference.CAMERA_FLIPPED", false);
	}

	public boolean isUiGuideShown(Context context, GuideType type) {
		String key = this.uiGuideKey(type);
		// Unmapped guide types always report as not shown.
		if (key == null) return false;
		
		SharedPreferences p = getPreferences(context);
		return p.getBoolean(key, false);
	}
	
	public boolean isTutorialUsing(Context context) {
		SharedPreferences p = getPreferences(context);
		return p.getBoolean("com.zalsara.MultiPresenter_preference.KEY_TUTORIAL_USING", false);
	}
	
	public boolean isVersionCheck(Context context) {
		SharedPreferences p = getPreferences(context);
		return p.getBoolean("com.zalsara.MultiPresenter_preference.KEY_VERSION_CHECK", false);
	}
}
