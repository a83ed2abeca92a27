/*
 * Offers a process-wide singleton over the default SharedPreferences of a stored application
 * context. It has int, String and boolean load/save overloads, each save committed synchronously.
 * It also converts any Serializable object to and from a Base64 string. initialize must run before
 * any load or save, because every call builds its preferences from the stored context. initialize
 * and shutdown also start and stop a native counterpart.
 */
package com.zenrolor.ieulite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IEU_Preferences {
	// Static singleton
	private static IEU_Preferences instance = new IEU_Preferences();
	
	// Application context
	private static Context context = null;
	
	private IEU_Preferences() {
		// Prevent instantiating
	}
	
	// helper
	static IEU_Preferences getInstance() {
		return instance;
	}
	
	/**
	 * Reverses serialize. An IOException becomes a RuntimeException carrying its text, while
	 * ClassNotFoundException reaches the caller unchanged.
	 */
	Object deserialize(String base64String) throws ClassNotFoundException {
		byte[] data = Base64.decode(base64String, Base64.DEFAULT);
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
			
		} catch (IOException ioe) {
			throw new RuntimeException(ioe.toString());
		}
	}
	
	/**
	 * Serializes with Java object streams and Base64-encodes the bytes so the result can be stored
	 * as a preference string.
	 */
	String serialize(Object obj) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			try {
				oos.writeObject(obj);
			} finally {
				oos.close();
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe.toString());
		}
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}
	
	// lower level
	private native void init();
	private native void release();
	
    /**
     * Stores the context statically before the native init, so loads and saves work as soon as
     * this returns.
     */
    boolean initialize(Context context) {
    	IEU_Preferences.context = context;
    	init();
    	return true;
    }
    
    boolean shutdown() {
    	release();
    	return true;
    }

	int loadData(String key, int defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * The initial empty string is always replaced by the stored value or defaultValue.
	 */
	String loadData(String key, String defaultValue) {
		String ret = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ret = prefs.getString(key, defaultValue);
		return ret;
	}
	
	boolean loadData(String key, boolean defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, defaultValue);
	}
	
	/**
	 * commit writes synchronously, so a load right after a save sees the new value.
	 */
	void saveData(String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	void saveData(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	void saveData(String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
