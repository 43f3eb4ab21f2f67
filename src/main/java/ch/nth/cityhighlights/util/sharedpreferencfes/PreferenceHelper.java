/*
 * Wraps Android SharedPreferences with typed read and write helpers that each take a preference
 * file name and a key. It also stores the radius choice and the last city map position. Every
 * method checks the held context first: without one, reads return a default and writes do nothing.
 * Writes commit synchronously, and any exception is only logged.
 */
package ch.nth.cityhighlights.util.sharedpreferencfes;

import android.content.Context;
import android.content.SharedPreferences;

import ch.nth.cityhighlights.util.Utils;

public class PreferenceHelper {

	
	protected Context mContext;
	
	/**
	 * Built from whichever context first reaches instance(); later calls get this same object
	 * back, whatever context they pass.
	 */
	protected static PreferenceHelper instance;
	
	public static PreferenceHelper instance(Context con) {
		if(instance==null)
			instance = new PreferenceHelper(con);
		return instance;
	}
	
	public PreferenceHelper(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Returns an empty string both when the key is absent and when there is no context.
	 */
	public String getStringPreference(String name, String setting) {
		if(mContext==null)
			return "";
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		SharedPreferences settings = mContext.getSharedPreferences(name, 0);
		return settings.getString(setting, "");
	}
	
	public void writeIntPreference(String name, String setting, int val) {
		if(mContext==null)
			return;
		try {
			SharedPreferences settings = mContext.getSharedPreferences(name, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(setting, val);
			editor.commit();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	public void writeStringPreference(String name, String setting, String val) {
		if(mContext==null)
			return;
		try {
			SharedPreferences settings = mContext.getSharedPreferences(name, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(setting, val);
			editor.commit();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	/**
	 * Here the first argument is the file name and the second the key. A missing key or context
	 * gives -1, so a stored -1 looks the same as no value.
	 */
	public int getIntPreference(String key, String val) {
		if(mContext==null)
			return -1;
		SharedPreferences settings = mContext.getSharedPreferences(key, 0);
		if(settings.contains(val))
			return settings.getInt(val, -1);
		return -1;
	}
	
	public void writeBooleanPreference(String name, String setting, boolean val) {
		if(mContext==null)
			return;
		try {
			SharedPreferences settings = mContext.getSharedPreferences(name, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(setting, val);
			editor.commit();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	public boolean getBooleanPreference(String key, String val, boolean def) {
		if(mContext==null)
			return def;
		SharedPreferences settings = mContext.getSharedPreferences(key, 0);
		if(settings.contains(val))
			return settings.getBoolean(val, def);
		return def;
	}
	
	public long getLongPreference(String key, String val, long def) {
		if(mContext==null)
			return def;
		SharedPreferences settings = mContext.getSharedPreferences(key, 0);
		if(settings.contains(val))
			return settings.getLong(val, def);
		return def;
	}
	
	public void writeLongPreference(String name, String setting, long val) {
		if(mContext==null)
			return;
		try {
			SharedPreferences settings = mContext.getSharedPreferences(name, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(setting, val);
			editor.commit();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	/**
	 * Maps the saved radius to its position in the values list: a stored 10 gives 3 and a stored 0
	 * gives 4. A missing value reads as -1, matches nothing and yields the caller's index.
	 */
	public int getRadiusIndex(int index, boolean isCouponRadius) {
		if(mContext==null)
			return index;
		int radius =  PreferenceHelper.instance(mContext).getIntPreference("radius_shared_preference", isCouponRadius ? "coupon_radius_pref" : "highlight_radius_pref"); 
		int[] values = new int[]{1,3,5,10,0};
		for(int i=0; i<values.length; i++) {
			if(values[i]==radius)
				return i;
		}
		return index;
	}
	
	public void writeCityLocationPreference(double latitude, double longitude, int zoom_level) {
		if(mContext==null)
			return;
		try {
			Utils.doLog("save zoom level: "+latitude+";"+longitude+";"+zoom_level);
			SharedPreferences settings = mContext.getSharedPreferences("city_higlihts_shared_preference", 0);
			SharedPreferences.Editor editor = settings.edit();
			// Saved as one string, so 47.37, 8.54 and zoom 12 become "47.37;8.54;12", which
			// getCityLocationPreference splits apart again.
			editor.putString("zoom.location", Double.toString(latitude)+";"+Double.toString(longitude)+";"+Integer.toString(zoom_level));
			editor.commit();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	/**
	 * Returns latitude, longitude and zoom as strings in that order. It returns an empty array
	 * when nothing was saved or there is no context, so callers must check the length before
	 * parsing.
	 */
	public String[] getCityLocationPreference() {
		if(mContext!=null) {
			SharedPreferences settings = mContext.getSharedPreferences("city_higlihts_shared_preference", 0);
			String key = "zoom.location";
			if(settings.contains(key))
				return settings.getString(key, "").split(";");
		}
		return new String[]{};
		
	}

}
