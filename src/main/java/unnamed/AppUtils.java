/*
 * Static helpers for an Android app, grouped loosely by concern: screen and density maths,
 * settings storage, network checks, file and bitmap I/O, avatar and toast UI, analytics, social
 * sign-in, push and device capability checks. Settings live in two places: the default
 * SharedPreferences, used by the typed getters and setters, and a separate "Settings" file used by
 * getUserId, logout and openRatingPage. Int and long settings are stored as decimal strings, so
 * they must be read back through getIntPreference and getLongPreference. The "downloadmode"
 * setting is shared state: isNetworkAvailable and showConnectionDialog read it, and logout resets
 * it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.parse.PushService;
import com.torvera.R;
import com.torvera.activities.Dispatcher;
import com.torvera.entities.Category;
import com.torvera.entities.Place;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.exceptions.ErrorException;
import com.torvera.util.ApplicationTE;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Every member is static, so the class is never instantiated. The filesDir constant used by
 * getStoragePath is not declared here and comes from the StoragePaths interface. The NewApi lint
 * suppression covers calls that are guarded by SDK_INT checks further down.
 */
@SuppressLint("NewApi")
public class AppUtils implements StoragePaths
{
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline. For example, 20dp at densityDpi 320 gives 20
	 * * 2.0 = 40px. The result stays a float, and callers truncate it with an int cast.
	 */
	public static float dpToPx(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		
		return px;
	}
	
	public static boolean isLegacySdk()
	{
		// True only on API levels 1 to 4.
		return (android.os.Build.VERSION.SDK_INT <5);
	}
	
	public static int dipToPixels(Context context, int dipValue) {
	    // The cast truncates rather than rounds. At density 1.5, 15dp gives 22.5, which becomes
	    // 22.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Makes an integer copy of current screen width
	 * @param context
	 * @return
	 */
	public static int getScreenWidth(Context context)
	{
		// widthPixels follows the current orientation, so the value changes after rotation.
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        
        return width;
	}
	
	/**
	 * Makes an integer copy of current screen height.
	 * @param context
	 * @return Screen height in pixels as integer
	 */
	public static int getScreenHeight(Context context)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        return height;
	}
	
	/**
	 * Sets current app locale according to a string ID (like "en", "es", "fr")
	 * @param context
	 * @param localeId
	 */
	public static void setLocale(Context context, String localeId)
	{
		// Locale.setDefault changes the process-wide default. The configuration update is what
		// makes later resource lookups through these Resources return strings for the new
		// language.
		Locale locale = new Locale(localeId);
		Locale.setDefault(locale);
		
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;

		// Updating configuration
		context.getResources()
				.updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Sets a Boolean preference value
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setBooleanPreference(Context context, String key, boolean value)
	{
		// A null context is skipped silently. commit writes synchronously before returning.
		if(context!=null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putBoolean(key, value).commit();
		}
	}
	
	/**
	 * Set a String preference value
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setStringPreference(Context context, String key, String value)
	{
		if(context!=null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putString(key, value).commit();
		}
	}
	
	/**
	 * A set written here must be read with getStringSetPreference, which mirrors this API branch.
	 * On API 11 and up, the set is stored natively. Below API 11, the set is serialized into a
	 * single string under the same key.
	 */
	public static void setStringSetPreference(final Context context, final String key, final HashSet<String> value)
	{
		if(context!=null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = prefs.edit();
			if (Build.VERSION.SDK_INT >= 11)
			{
		        e.putStringSet(key, value).commit();
		    }
			else
			{
		        try
		        {
		            // If serialization throws, nothing is put under the key. The commit that
		            // follows then writes no change for it.
		            e.putString(key, SerializationUtil.serialize(value));
		        }
		        catch (IOException e2)
		        {
		            e2.printStackTrace();
		           
		        }

		        e.commit();
			}
		}
	}
	
	/**
	 * Sets an int preference value
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setIntPreference(Context context, String key, int value)
	{
		// The int is stored as text, so 42 becomes "42". Reading the key with
		// SharedPreferences.getInt would throw ClassCastException, so only getIntPreference can
		// read it back.
		setStringPreference(context, key, String.valueOf(value));
	}
	
	/**
	 * Sets a long preference value
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setLongPreference(Context context, String key, long value)
	{
		// Stored as text in the same way as ints, so only getLongPreference reads it back.
		setStringPreference(context, key, String.valueOf(value));
	}
	
	/**
	 * Gets a String preference value
	 * @param context
	 * @return
	 */
	public static String getStringPreference(Context context, String key, String defaultValue)
	{
		// defaultValue is returned when the context is null or the key is absent.
		String result = defaultValue;
		
		if(context!=null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			result = prefs.getString(key, defaultValue);
		}
		
		return result;
	}
	
	public static HashSet<String> getStringSetPreference(final Context context, final String key, HashSet<String> defaultValue)
	{
		// defaultValue is returned only when the context is null.
		HashSet<String> result = defaultValue;
		
		if(context!=null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// This empty set is replaced by both branches on success. It is returned only when
			// deserialization throws an IOException.
			result = new HashSet<String>();
			if (Build.VERSION.SDK_INT >= 11)
			{
				// The Set returned by getStringSet is cast to HashSet.
				result = (HashSet<String>) prefs.getStringSet(key, defaultValue);
		    }
			else
			{
		    	
		        try
		        {
		            // The default is serialized first, so a missing key deserializes back into a
		            // copy of defaultValue.
		            result = (HashSet<String>) SerializationUtil.deserialize(prefs.getString(key, SerializationUtil.serialize(defaultValue)));
		        }
		        catch (IOException e2)
		        {
		           //Quedo vacio
		           
		        }
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the Boolean Preference with corresponding key
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean getBooleanPreference(Context context, String key, Boolean defaultValue)
	{
		// defaultValue is unboxed here, so it must not be null.
		boolean result = defaultValue;
		
		if(context!=null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			result = prefs.getBoolean(key, defaultValue);
		}
		
		return result;
	}
	
	/**
	 * Gets the int Preference with corresponding key
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return the preference
	 */
	public static int getIntPreference(Context context, String key, int defaultValue)
	{
		int result = defaultValue;
		
		// The default goes through as text and is parsed back, so 0 becomes "0" and then 0 again.
		// A stored value that is not numeric makes Integer.valueOf throw NumberFormatException.
		if(context!=null)
			result = Integer.valueOf(getStringPreference(context, key, String.valueOf(defaultValue)));
		
		return result;
	}
	
	/**
	 * Gets the long Preference with corresponding key
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return the preference
	 */
	public static long getLongPreference(Context context, String key, long defaultValue)
	{
		long result = defaultValue;
		
		// Same round trip as getIntPreference, parsed with Long.valueOf.
		if(context!=null)
			result = Long.valueOf(getStringPreference(context, key, String.valueOf(defaultValue)));
		
		return result;
	}
	
    
    /**
     * Hides the system keyboard
     * @param context
     * @param view
     */
    public static void hideKeyboard(Context context, View view)
    {
    	// Flag 0 requests no special hide behaviour. The view supplies the window token, so it
    	// must be attached to a window.
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
    /**
	 * Gets the actual size of a file located on a remote host URL
	 * @param urlString
	 * @return
	 */
	public static int getRemoteFileSize(String urlString)
	{
		// Returns -1 when the URL is malformed, when the connection fails, or when the server
		// reports no length. getContentLength also returns -1 when the length is unknown. This is
		// blocking network I/O, so it must not run on the main thread.
		int size = -1;
		try
		{
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			
			connection.connect();
		
			size = connection.getContentLength();
			
		}catch (MalformedURLException e) { 
			
		} catch(IOException e) {  

		}
		return size;
	}
	
	/**
	 * Downloads an online file
	 * @param urlString
	 * @param filePath
	 */
	public static void downloadFile(String urlString, String filePath)
	{
		// Streams the URL body into filePath through 8 KB buffers using StreamUtils.copyStream.
		// IOExceptions are swallowed, so the method returns normally whether or not the copy
		// finished.
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		BufferedOutputStream bout = null;
		try
		{
			// The output file is created before the URL is parsed or opened. A bad URL therefore
			// still leaves an empty file at filePath.
			fout = new FileOutputStream(filePath);
			URL url = new URL(urlString);
			in = new BufferedInputStream(url.openStream(),8192);

			bout = new BufferedOutputStream(fout,8192);
			StreamUtils.copyStream(in, bout);
		} 
		catch (IOException e)
		{

		}
		finally
		{
			try
			{
				// bout is flushed first so its buffered bytes reach fout before fout is closed.
				if (bout != null)
				{
					bout.flush();
				}
				if (fout != null)
				{
					fout.close();
				}
				if (in != null)
				{
					in.close();
				}
				if (bout != null)
				{
					bout.close();
				}
			} catch (IOException e){}

		}
	}
	
	/**
	 * Saves a bitmap object to "path" as jpeg
	 * @param bitmap Bitmap object
	 * @param path Path to save
	 */
	public static void saveBitmapAsJpeg(Bitmap bitmap, String path)
	{
		// A null path or bitmap makes this a no-op.
		if (path != null && bitmap != null)
		{
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(path);
				// Quality 90 on the 0 to 100 JPEG scale. Any failure is printed, not thrown.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (out != null)
					{
						out.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
    * Gets the directory where images are stored
    * @return Directory path where to store images
    */
    public static String getStoragePath(Context context)
    {
    	// The internal path is the fallback. The external filesDir is used only when storage is
    	// mounted and "storemode" is 1. Both paths end with a slash, so callers append file names
    	// directly, as createImageFilePath does.
    	String path = "data/data/com.torvera/files/";
    	// Read through getIntPreference because the value is stored as a string.
    	int storemode = AppUtils.getIntPreference(context, "storemode", 0);
    	
    	if(isExternalStorageMounted())
    	{
	    	if(storemode == 1)
	    	{
	    		path = filesDir;	
	    	}
    	}
    	
    	return path;
    }
    
    /**
     * Builds a new jpeg file path based on application storage path + a new md5 object generated from current system time.
     * @param context Context object is needed
     * @return File path built
     */
    public static String createImageFilePath(Context context)
    {
        // The name is derived only from the current millisecond. Two calls within the same
        // millisecond return the same path.
        String md5Object = ApiClient.md5(String.valueOf(System.currentTimeMillis()));
        return AppUtils.getStoragePath(context) + md5Object + ".jpg";
    }
    
    public static boolean isExternalStorageMounted()
    {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
	/**
	 * Checks if the network can be used according to the current download mode
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context)
    {
		
		boolean response = false;
		
		if(context==null)
		{
			return response;
		}
		
        // "0" means no network use at all. "1" allows WiFi only. Any other value, including "2"
        // and the empty default, allows mobile or WiFi.
        String downloadMode = getStringPreference(context, "downloadmode", "");
        
        LogUtils.logDebug("IsConnected", downloadMode);
        
        ConnectivityManager connectivityManager = (ConnectivityManager)context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // compareTo on strings is used here as an equality test.
        if (downloadMode.compareTo("0")!=0 && connectivityManager!=null) {
        	
        	if(downloadMode.compareTo("1")==0)
        	{
        		
        		LogUtils.logDebug("IsConnected", "MODO WIFI");
        		
        		if((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && 
        				connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()))
        		{
        			response = true;
        			
        		}
        	}
        	else
        	{
        		
        		LogUtils.logDebug("IsConnected", "MODO TOTAL");
        		
        		// && binds tighter than ||, so this reads as: mobile connected, or WiFi non-null
        		// and connected.
        		if ((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && 
        				connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) || 
        				connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && 
        				connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting())
        		{
        			response = true;
        		}
        		else
        		{
        			
        			LogUtils.logDebug("IsConnected", "MAL");
        			
        		}
        	}
        } 
        
        else
        {
        	
        	LogUtils.logDebug("IsConnected", "MODO OFFLINE");
        	
        }

        // Stays false when the context is null, the mode is "0", the connectivity service is
        // missing, or no allowed network is up.
        return response;
    }
	
	/**
	 * Method to retrieve the current application version going from manifest android:versionName.
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context)
	{
	    // Stays null if the package lookup throws NameNotFoundException.
	    String version = null;
	    try {
	        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = pInfo.versionName;
	        
	    } catch (PackageManager.NameNotFoundException nnfe) {
	       
	    }
	    
	    return version;
	}
	
	/**
	 * Gets the rating color (red, yellow, blue, green, etc) depending on rating values
	 * @param rating
	 * @return
	 */
	public static int getRatingColor(double rating)
	{
		// Bands are [0, 2.5) red, [2.5, 5) yellow, [5, 7.5) blue, and everything else green.
		// Everything else includes 7.5 and above, negative values and NaN, since NaN fails every
		// comparison. For example, 4.9 gives yellow.
		int color = 0;

		if(rating>=0 && rating<2.5)
		{
			color = Color.rgb(255,69,62);
		}
		else if (rating>=2.5 && rating<5)
		{
			color = Color.rgb(255,208,54);
		}
		else if (rating>=5 && rating<7.5)
		{
			color = Color.rgb(98,168,249);
		}
		else
		{
			color = Color.rgb(177,214,0);
		}
		return color;
	}
	
	/**
	 * Creates a new LruCache object
	 * @param context
	 * @return
	 */
	public static LruCache<String, Bitmap> createBitmapCache(Context context)
	{
		
	    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // getMemoryClass reports megabytes.
	    final int memClass = activityManager.getMemoryClass();

	    // Use 1/8th of the available memory for this memory cache.

	    final int cacheSize = 1024 * 1024 * memClass / 8;
	    
	    // The cache limit is in bytes, which is why sizeOf must also return bytes. For example, a
	    // memClass of 64 gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes.
	    return new LruCache<String, Bitmap>(cacheSize) {
	        @SuppressLint("NewApi")
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in bytes rather than number
	            // of items.
	        	return bitmapSize(key, bitmap);
	        }

	       
	        // getByteCount exists from API 12. Older versions multiply row stride by height. A
	        // 100x100 ARGB_8888 bitmap gives 400 * 100 = 40,000 bytes either way.
	        protected int bitmapSize(String key, Bitmap value)
	        {
	        	int size;
	        	Integer sdkInt = Integer.valueOf(Build.VERSION.SDK_INT);
	        	if (sdkInt >= Build.VERSION_CODES.HONEYCOMB_MR1)
	        	{
	        		size = value.getByteCount();
	        	} else
	        	{
	        		size = value.getRowBytes() * value.getHeight();
	        	}
	        	
	        	return size;
	        }
	    };
	}
	
	/**
	 * Checks if range is still valid before sending an API call request
	 * @return
	 */
	public static boolean isRangeValid(String response) throws ErrorException
	{
		boolean result = false;
		
		// parsePagination may throw ErrorException, which propagates to the caller.
		int[] ranges = ApiResponseParser.parsePagination(response);
		
		// True only when ranges[0] is not -1, ranges[0] + ranges[1] is below ranges[2], and
		// ranges[1] is positive. For example, {0, 20, 50} gives 20 < 50, so true; {40, 20, 50}
		// gives 60, which is not below 50, so false.
		if((ranges[0]!=-1 &&  ranges[0]+ranges[1]<ranges[2]) && ranges[1]>0)
		{
			result = true;
		}
		
		return result;
	}
	
    /**
	 * Gets the photo URL from the traveler's profile. If it is empty, returns the traveler's own photo URL
	 * @param user
	 * @return
	 */
	public static String getTravelerPhotoUrl(Traveler user)
	{
		String photoUrl;
		
		// The profile photo wins when it is non-null and non-empty. Both user and user.getUser()
		// must be non-null.
		if(user.getUser().getPhoto()!=null && !user.getUser().getPhoto().equals(""))
		{
			photoUrl = user.getUser().getPhoto();
		}
		
		else
		{
			photoUrl = user.getPhotoUrl();
		}
		
		return photoUrl;
		
	}
    
	/**
	 * Returns the name from the traveler's profile. If it is empty, returns the traveler's own name
	 * @param user
	 * @return
	 */
	public static String getTravelerDisplayName(Traveler user)
    {
    	String displayName;
    	// Same preference rule as getTravelerPhotoUrl, applied to full names.
    	if(user.getUser().getFullName()!=null && !user.getUser().getFullName().equals(""))
    	{
    		displayName = user.getUser().getFullName();
    	}
    	else
    	{
    		displayName = user.getFullName();
    	}
    	
    	return displayName;
    	
    }
    
    /**
     * Loads up to two traveler avatars, optionally followed by an add friend icon
     * @param context
     * @param sortMode
     * @param friendArray
     * @param mAvatar1
     * @param mAvatar2
     * @param mAvatar3
     * @param isVisible
     */
    public static void showTravelerFriends(final Context context, int sortMode, ArrayList<Traveler> friendArray, ImageView mAvatar1, ImageView mAvatar2, ImageView mAvatar3,  boolean isVisible)
    {
    	// If any of the three views is null, nothing changes.
    	if(mAvatar1!=null && mAvatar2!=null && mAvatar3!=null)
		{
    		int count = 0;
    		
	    	// Sorting a copy leaves the caller's list in its original order.
	    	ArrayList<Traveler> tempFriendsArray = new ArrayList<Traveler>();
	    	
	    	tempFriendsArray.addAll(friendArray);

			// The tags are reset before any new image load starts.
			mAvatar1.setTag(null);
			mAvatar2.setTag(null);
			mAvatar3.setTag(null);
			
			EntitySorter.sortTravelers(tempFriendsArray, sortMode);
			
			// *************************Carga de avatares********************
			
	    	for(Traveler traveler: tempFriendsArray)
	    	{
	    		// Only the first two travelers after sorting get an avatar. The loop still walks
	    		// the rest without effect, so count ends at 0, 1 or 2.
	    		if(count<=1)
	    		{
		    		ImageUtils.displayPhotoFromPath(context, null, getTravelerPhotoUrl(traveler), selectImageView(count, mAvatar1, mAvatar2, mAvatar3), 4, R.drawable.loading_user_image, R.drawable.img_user_empty, true);
		    		count++;
	    		}
	    	}
	    	
	    	// The add-friend icon always goes into the slot right after the last avatar, or that
	    	// slot is hidden when isVisible is false. Any later slots are hidden. For example, one
	    	// friend with isVisible true gives a photo in slot 0, the icon in slot 1, and slot 2
	    	// gone.
	    	if(count==0)
	    	{
	    		if(isVisible)
	    		{
	    			selectImageView(0, mAvatar1, mAvatar2, mAvatar3).setImageResource(R.drawable.ic_add_friend);
		    		selectImageView(0, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
	    			selectImageView(0, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.GONE);
	    		}
	    		selectImageView(1, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.GONE);
	    		selectImageView(2, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.GONE);
	    	}
	    	
	    	if(count==1)
	    	{
	    		selectImageView(0, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.VISIBLE);
	    		if(isVisible)
	    		{
		    		selectImageView(1, mAvatar1, mAvatar2, mAvatar3).setImageResource(R.drawable.ic_add_friend);
		    		selectImageView(1, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
	    			selectImageView(1, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.GONE);
	    		}
	    		selectImageView(2, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.GONE);
	    	}
	    	
	    	if(count==2)
	    	{
	    		selectImageView(0, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.VISIBLE);
	    		selectImageView(1, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.VISIBLE);
	    		if(isVisible)
	    		{
		    		selectImageView(2, mAvatar1, mAvatar2, mAvatar3).setImageResource(R.drawable.ic_add_friend);
		    		selectImageView(2, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
	    			selectImageView(2, mAvatar1, mAvatar2, mAvatar3).setVisibility(View.GONE);
	    		}
	    	}
		}
    }
    
    /**
     * Maps 0, 1 and 2 to the matching varargs entry. Any other index returns null. Every call in
     * this class passes 0 to 2.
     */
    private static ImageView selectImageView(int index, ImageView... images)
	{
		ImageView imageView = null;
		
		switch(index)
		{
		case 0:
			imageView = images[0];
			break;
		case 1:
			imageView = images[1];
			break;
		case 2:
			imageView = images[2];
			break;
		}
		
		return imageView;
	}
    
    /**
     * Gets the cached user id (to be displayed if needed)
     * @param context
     * @return
     */
    public static int getUserId(Context context)
    {
    	int userId = -1;
    	if(context!=null)
    	{
    		// Reads from the "Settings" file rather than the default preferences. Returns -1 when
    		// the key is missing or the context is null. logout removes this key.
    		SharedPreferences preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    		userId = preferences.getInt("userid", -1);
    	}
    	return userId;
    }
    
    public static int getCityCategoryIcon(int categoryId)
    {
    	int iconResource;
    	// Ids 1 to 5 get specific icons. Every other id, including 0 and negatives, gets the
    	// all-places icon.
    	switch(categoryId)
    	{
    	case 1:
    		iconResource = R.drawable.ic_city_things_to_do;
    		break;
    	case 2:
    		iconResource = R.drawable.ic_city_food;
    		break;
    	case 3:
    		iconResource = R.drawable.ic_city_experiences;
    		break;
    	case 4:
    		iconResource = R.drawable.ic_city_accomodation;
    		break;
    	case 5:
    		iconResource = R.drawable.ic_city_transport;
    		break;
    	default:
    		iconResource = R.drawable.ic_city_allplaces;
    		break;
    	}
    	return iconResource;
    }
    
    /**
     * Gets a category icon from its identifier or its parent's identifier
     * @param category Category object
     * @return Category icon
     */
    public static int getCategoryGridIcon(Category category)
    {
    	int iconResource;
    	// Branches are tested in order from 1 to 5 and the first match wins. For example, a
    	// category with id 2 and parent 1 gets the things-to-do icon, because the first branch
    	// already matches its parent.
    	if(category.getId()==1 || category.getParentId()==1)
    	{
    		iconResource = R.drawable.ic_grid_things_to_do;
    	}
    	else if(category.getId()==2 || category.getParentId()==2)
    	{
    		iconResource = R.drawable.ic_grid_food;
    	}
    	else if(category.getId()==3 || category.getParentId()==3)
    	{
    		iconResource = R.drawable.ic_grid_experiences;
    	}
    	else if(category.getId()==4 || category.getParentId()==4)
    	{
    		iconResource = R.drawable.ic_grid_accomodation;
    	}
    	else if(category.getId()==5 || category.getParentId()==5)
    	{
    		iconResource = R.drawable.ic_grid_transport;
    	}
    	else
    	{
    		iconResource = R.drawable.ic_grid_city;
    	}
    	return iconResource;
    }
    
	/**
	 * Opens Location Settings page from the specified fragment, waiting for a result code.
	 * @param fragment Fragment that calls the intent for start activity
	 */
	public static void openLocationSettings(Fragment fragment)
	{
		if (fragment!=null)
		{
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// The calling fragment's onActivityResult receives request code 10 when the settings
			// screen returns.
			fragment.startActivityForResult(intent, 10);
		}
	}
	
	
	/**
	 * Checks if your trips update task is due
	 * @param context
	 * @return
	 */
	public static boolean isTripsUpdateDue(Context context)
	{
		
		// The default 0 makes the first check always due. The comparison is strict, so an update
		// exactly 86,400,000 ms (one day) ago is not yet due.
		long time = getLongPreference(context, "last_trips_update", 0);
		return new Date().getTime() - time > 86400000L;
	}
    
	/**
	 * Sets the last trip update time
	 * @param context
	 * @param time
	 */
	public static void setLastTripsUpdate(Context context, long time)
	{
		// Stored as a string, so it must be read with getLongPreference, as isTripsUpdateDue does.
		setLongPreference(context, "last_trips_update", time);
	}
	
	/**
	 * Gets an Integer with the current grid item width in pixels
	 * @return
	 */
	public static int getGridItemWidth(Context context)
	{
		// For example, a 1080px-wide screen at density 3.0 gives 1080 - 60 = 1020.
		return getScreenWidth(context)-(int)AppUtils.dpToPx(20, context);
	}
	
	public static String buildImageSizeName(int width, int height)
	{
		// For example, 1020 and 600 give "1020x600.png".
		return width+"x"+height+".png";
	}
	
	/**
	 * Gets the current grid thumbnail
	 * @param context
	 * @return
	 */
	public static String getGridImageName(Context context)
	{
		// At density 3.0, the 200dp height becomes 600px.
		return buildImageSizeName(getGridItemWidth(context), (int)(dpToPx(200, context)));
	}
	
	/**
	 * Gets the current screen size in pixels
	 * @return
	 */
	public static String getScreenSizeName(Context context)
	{
		return getScreenWidth(context)+"x"+getScreenHeight(context)+".png";
	}
	
	public static ApplicationTE getApp(Context context)
	{
		// The application object must be an ApplicationTE, or this cast throws ClassCastException.
		return (ApplicationTE) context.getApplicationContext();
	}
	
	/**
	 * Shows or updates a notification item for trip downloading task
	 * @param context
	 * @param trip
	 * @param percentage
	 */
	public static void showTripDownloadNotification(Context context, Trip trip, float percentage)
	{
		
		String message = "";
		float percentageToShow = percentage;
		
		// A null trip posts nothing.
		if (trip != null)
		{
			//Se valida si el porcentaje de descarga guardado en el viaje es mayor que el actual
			if (trip.getProgress() < 100 && trip.getProgress() > percentage)
			{
				message = context.getString(R.string.label_resuming_trip_downloading);
				percentageToShow = trip.getProgress();
			}
			else
			{
				message = String.format(context.getString(R.string.notif_download_progress),percentageToShow);
			}
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context)
					.setTicker(
							String.format(context.getString(R.string.notif_download_trip_title), trip.getTitle()))
					.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(
							String.format(context.getString(R.string.notif_download_trip_title), trip.getTitle()))
					.setProgress(100, (int) percentageToShow, false)
					.setWhen(0)
					.setContentText(message);

			Intent i = new Intent(context, Dispatcher.class);
			// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for Dispatcher and updates its
			// extras.
			PendingIntent p = PendingIntent.getActivity(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(p);

			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// A fixed id means each call replaces the same notification. Only one trip download
			// notification can be visible at a time.
			manager.notify(69, builder.build());
		}
	}
	
	/**
	 * Counts the places of a specific category
	 * @param placesArray
	 * @param categoryId
	 * @return
	 */
	public static int countPlacesOfCategory(ArrayList<Place> placesArray, int categoryId)
	{
		int result = 0;
		for(Place place : placesArray)
		{
			// Only the place's own category id is compared, never a parent id. Every place must
			// have a non-null category.
			if(place.getCategory().getId()==categoryId)
			{
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Gets the active Facebook session. If there are none, creates a new Session and sets it as the active one
	 * @param context
	 * @return
	 */
	public static Session getFacebookSession(Context context)
	{
		// An existing active session is returned as is. Otherwise a new session is created and
		// registered as active, so later getActiveSession calls return it. The session is not
		// opened here.
		Session session = Session.getActiveSession();

		if (session != null) {
			LogUtils.logDebug("", "Active Session");
		}
		
		if (session == null) {
			
			
			LogUtils.logDebug("", "New Session");
			session = new Session(context);
		    Session.setActiveSession(session);	
		}		
		
		return session;
	}
	
	public static void showLoading(ProgressBar progressBar, TextView loadingText)
	{
		// showLoading and showLoadingError toggle the same two views so that exactly one of them
		// is visible.
		progressBar.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.GONE);
	}
	
	public static void showLoadingError(ProgressBar progressBar, TextView loadingText, int errorTextId)
	{
		progressBar.setVisibility(View.GONE);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(errorTextId);
	}
	
	public static boolean isValidEmail(CharSequence email) {
		boolean result = false;
		// Null or empty input returns false. Anything else must fully match the platform
		// EMAIL_ADDRESS pattern.
		if(email!=null && !email.equals(""))
		{
			result = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
		
		return result;
	}
	
	public static void logEventFromResource(Context context, String eventCategory, String action, int labelResourceId)
	{
		
		
		if(context!=null)
		{
			// The label is resolved from the resource id, and the event value is fixed at 0.
			logEventWithValue(context, eventCategory, action, context.getString(labelResourceId), Long.valueOf(0));
		}
		
	}
	
	public static void logEvent(Context context, String eventCategory, String action, String label)
	{
		logEventWithValue(context, eventCategory, action, label, Long.valueOf(0));
	}
	
	public static void showToastResource(Context context, int resourceMessageId, int duration)
	{
		showToast(context, context.getString(resourceMessageId), duration);
	}
	
	
	/**
	 * Places the toast at the top centre, just below the action bar.
	 */
	private static Toast makeToast(Context context, String message, int duration)
	{
		Toast toast = Toast.makeText(context, message, duration);
		
		int actionBarHeight = 0;
		
		// The offset comes from the action bar only when the context is a BaseDrawerActivity that
		// has a support action bar.
		if(context!=null && context instanceof BaseDrawerActivity)
		{
			
			if ( ((BaseDrawerActivity)context).getSupportActionBar() != null ) {
				
				actionBarHeight = ((BaseDrawerActivity)context).getSupportActionBar().getHeight();
				
			
			}
			
		}
		
		// A height of 0, such as from a bar not yet laid out or from a non-drawer context, falls
		// back to 48dp. At density 2.0 that is 96px.
		if(actionBarHeight==0)
		{
			
			actionBarHeight = (int)dpToPx(48, context);
		}
		
		
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, actionBarHeight);
	
		return toast;
	}
	
	public static void showToast(Context context, String message, int duration)
	{
		if(context!=null)
		{
			Toast toast = makeToast(context, message, duration);

			if(toast!=null)
			{
				toast.show();
			}
		}
	}
	
	public static void showConnectionDialog(Context context)
	{
		if(context!=null)
		{
			
		// Shows a long toast, not a dialog, and picks the message from the active network.
		ConnectivityManager connectivityManager = (ConnectivityManager)context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Mobile is checked before WiFi. With mobile up, mode "0" gets the offline-mode message
		// and any other mode gets the WiFi-mode message.
		if(connectivityManager!=null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && 
    			connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting())
        {
			
			final String downloadMode = getStringPreference(context, "downloadmode", "");
			
			if(downloadMode.compareTo("0") == 0)
			{
				
				showToastResource(context, R.string.dialog_change_offline_download_mode, Toast.LENGTH_LONG);	
			}
			
			else
			{
				
				showToastResource(context, R.string.dialog_change_wifi_download_mode, Toast.LENGTH_LONG);
			}
			
			
			
       }

		else if(connectivityManager!=null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && 
    			connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting())
        {
			// WiFi only: the offline-mode message is shown whatever the current mode is.
			showToastResource(context, R.string.dialog_change_offline_download_mode, Toast.LENGTH_LONG);
        }
	
		else
		{
			
			// No mobile or WiFi connection is up, or the connectivity service is missing.
			showToastResource(context, R.string.dialog_conn_needed, Toast.LENGTH_LONG);
		}
		}
	}
	
	public static void logEventWithValue(Context context, String eventCategory, String action, String label, Long value)
	{
		if(context!=null)
		{
			// The singleton receives the context on every call, before its tracker is fetched. A
			// null tracker drops the event.
			AnalyticsManager.getInstance().setContext(context);

			AnalyticsTracker tracker = AnalyticsManager.getTracker();
			if(tracker!=null)
			{
				tracker.sendEvent(eventCategory, action, label, value);
			}
		}
	}
	
	
	
	/**
	 * Drops and recreates the database tables
	 */
	public static void clearCaches(Context context)
	{
		// This removes all data cached in those tables, not only one area.
		DbAdapter.getInstance(context).dropAndCreateTables();
	}
	
	
	public static void logout(Context context)
	{
		 // Auth keys live in the "Settings" file, while the tw_ keys and the sync settings live in
		 // the default preferences. Both stores must be cleared for a full sign-out.
		 SharedPreferences settings = context
					.getSharedPreferences(
							"Settings",
							Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("fb_token"); 
		editor.remove("authcode");
		editor.remove("userid");
		editor.remove("authtoken");
        editor.commit();
        
        Session session = Session.getActiveSession();
        if(session == null)
        {
            // A fresh Session is built when none is active, so the cached Facebook token is still
            // cleared.
            session = new Session(context.getApplicationContext());
        }
        session.closeAndClearTokenInformation();
        
        // Putting a null string through the editor removes the key.
        setStringPreference(context, "tw_token", null);  
        setStringPreference(context, "tw_token_secret", null);
        setStringPreference(context, "tw_user_id", null);
        
		// Returns the download mode to "2", which isNetworkAvailable treats as mobile or WiFi
		// allowed.
		AppUtils.setStringPreference(context, "downloadmode", "2");
		AppUtils.setLongPreference(context, "user_last_update", 0);
		AppUtils.setLongPreference(context, "discover_last_update", 0);
		
		AlarmScheduler.cancelAlarms(context);
	}

	public static String getErrorMessage(Exception exception) {
		
		// Null gives "". An ErrorException gives its own error message. Any other exception gives
		// getMessage, which may itself be null.
		if(exception==null)
		{
			return "";
		}
		else if(exception instanceof ErrorException)
		{
			return ((ErrorException)exception).getErrorMessage();
		}
		else
		{
			return exception.getMessage();
		}
	}
	
	
	public static void trackEvent(Context context, String id, JSONObject extraData)
	{
		// Events are dropped when the application has no event tracker.
		if (AppUtils.getApp(context).getEventTracker() != null)
		{
			AppUtils.getApp(context).getEventTracker().trackEvent(id, extraData);
		}
	}
	
	
	public static void trackScreen(Context context, String id)
	{
		// Same null guard as trackEvent.
		if (AppUtils.getApp(context).getEventTracker() != null)
		{
			AppUtils.getApp(context).getEventTracker().trackScreen(id);
		}
	}

	/**************************************** Push Module ******************************************/
	public static void subscribeChannel(Context context, Class dispatcher, int requestCount)
	{
		// Registers the given class as the default activity for incoming pushes.
		PushService.setDefaultPushCallback(context, dispatcher, requestCount);
	}

	public static void notifyServer(Context context, String user, String password)
	{
		ServerClient.notifyServer(context, user, password);
	}

	public static void unsubscribeChannel(Context context, String authCode, Class dispatcherClass)
	{
		// Only the channel named by authCode is unsubscribed.
		PushService.unsubscribe(context, authCode);
	}
	/**************************************** Push Module ******************************************/

	public static void setCacheValue(String key, Object value)
	{
		// Each put is saved immediately, so every call costs a full save.
		CacheStore.getInstance().put(key, value);
		 CacheStore.getInstance().save();
	}

	public static void removeCacheValue(String key)
	{
		// Like setCacheValue, every removal triggers a save.
		CacheStore.getInstance().remove(key);
		CacheStore.getInstance().save();
	}
	
	
	public static String httpPostRequest(String url) throws IOException
	{
		HttpPost httppost;
        // Only spaces are escaped, so other reserved characters must already be encoded by the
        // caller.
        url = url.replace(" ","%20");

		HttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(url);
		
		InputStream is = null;

		try
		{
		// Sends a POST with no body. This is blocking I/O and must run off the main thread.
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		is = entity.getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				is, "UTF-8"), 8);

		StringBuilder sb = new StringBuilder();
		String line = null;

		while ((line = reader.readLine()) != null)
		{
			// Each line gets "\n" appended, so line endings are normalised and a non-empty body
			// always ends with a newline.
			sb.append(line + "\n");
		}

		return sb.toString();
		}
		finally
		{
			// The finally block closes the stream and shuts down this call's client, so no
			// connection outlives the call, including when the read throws.
			if (is != null)
			{
				is.close();
			}
			httpclient.getConnectionManager().shutdown();
		}
	}

	
	public static void sendFeedbackEmail(Context context)
	{
		String mail = context.getString(R.string.mailfeedback);
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { mail });
		
		i.putExtra(android.content.Intent.EXTRA_SUBJECT,
				context.getString(R.string.subjet_feedback));
		
		// The body is only the version line, which reads "Version null" when the version lookup
		// failed.
		String msg = "Version " + AppUtils
				.getAppVersionName(context);
		
		i.putExtra(android.content.Intent.EXTRA_TEXT, msg);

		// The chooser lets the user pick the mail app and has an empty title.
		context.startActivity(Intent.createChooser(i, ""));
	}
	
	
public static void openRatingPage(Context context)
{
	
	// Logs a share event, opens the store listing, then records that the user should not be asked
	// to rate again.
	AppUtils.logEvent(context, "Share", "Send love", "Settings");
	
	
	SharedPreferences settings = context
			.getSharedPreferences("Settings",
					Context.MODE_PRIVATE);
	
	// If no app handles market: URIs, startActivity throws ActivityNotFoundException and the flag
	// below is never written.
	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
			.parse("market://details?id=com.torvera")));
	
	
	SharedPreferences.Editor editor = settings.edit();
	if (editor != null)
	{
		editor.putBoolean("dont_rate_again", true);
		editor.commit();
	}
	

	
}


	public static void deleteFacebookObject(Context context, String id) {
		
		
		 // Does nothing without an active session.
		 if (Session.getActiveSession() != null) {
			 
			    // Sends a DELETE request for the object id. The callback is empty, so success and
			    // failure are both ignored.
			    Request deletePhotoRequest = new Request(Session.getActiveSession(),
			            id, null, HttpMethod.DELETE, new Request.Callback() {
			                public void onCompleted(Response response) {
			                }
			            });
			    
			    Request.executeBatchAsync(deletePhotoRequest);
			}
	}
    
    
    @SuppressWarnings("deprecation")
	public static boolean checkPlayServices(final Activity activity, int errorMessageResourceId) {
        // Stays true only when the availability code is 0, the maps app is installed, and OpenGL
        // ES 2 is supported. Every other path shows UI and returns false.
        boolean result = true;

        final int resultCode = PlayServicesUtil.getAvailabilityCode(activity);

        // 0: services available
        if (resultCode == 0) {
         
        	// The dialog cannot be cancelled, and both buttons finish the activity. Install first
        	// opens the maps app's store page.
        	if(!isGoogleMapsInstalled(activity))
        	{
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(R.string.google_maps_not_installed);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.label_install_google_maps,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

										Intent i = new Intent(Intent.ACTION_VIEW, Uri
												.parse("market://details?id=com.google.android.apps.maps"));
										activity.startActivity(i);
									
										activity.finish();

									}
								});
						builder.setNegativeButton(R.string.label_not_now,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										
										activity.finish();

									}
								});
						AlertDialog alert = builder.create();
						alert.show();
						
						result = false;
        	}
        	
        	else if(!isOpenGlEs2Supported(activity))
        	{
        		// The only choice, OK, finishes the activity.
        		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(R.string.opengles_v2_not_supported);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

										activity.finish();

									}
								});
						AlertDialog alert = builder.create();
						alert.show();
						
						result = false;
        	}
        	
        } else {
        	// 1, 2, 3: errors that can be solved through the error dialog
        	switch(resultCode)
        	{
        	case 1:
        	case 2:
        	case 3:
	            // 16 is the request code for the resolution dialog. When no dialog is available,
	            // the user sees the toast and the activity closes.
	            Dialog dialog = PlayServicesUtil.getErrorDialog(resultCode, activity, 16);
	            if (dialog != null) {
	                dialog.show();

	            } else {
	            	
	            	showToastResource(activity, errorMessageResourceId, Toast.LENGTH_SHORT);
			        activity.finish();
	            }
	            
	            result = false;
	            break;
	            
        	default:
        		result = false;
        		
        		// Unresolvable codes show the caller's message and close the activity.
        		showToastResource(activity, errorMessageResourceId, Toast.LENGTH_SHORT);
		        activity.finish();
        		
        		break;
        	}
	        
        }

        return result;
    }
    
    
    public static boolean isOpenGlEs2Supported(Context context)
    {
    	ActivityManager activityManager =
			    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// reqGlEsVersion packs the major version in the upper 16 bits and the minor in the
			// lower 16. 0x20000 is 2.0, so 3.0 (0x30000) also passes.
			return configurationInfo.reqGlEsVersion >= 0x20000;
    }
    
    
    public static boolean isGoogleMapsInstalled(Activity activity)
    {
        try
        {
            // The lookup succeeds only when the package is present. NameNotFoundException means it
            // is absent.
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
    
	public static void setTextColorFromXml(Context context, TextView textView, int xmlId)
	{
		try{

			// Parses the color state list from the XML resource. Any failure leaves the text color
			// unchanged.
			XmlResourceParser parser = context.getResources().getXml(xmlId);
			textView.setTextColor(ColorStateList.createFromXml(context.getResources(), parser));

		}
		catch(Exception e)
		{
			//Do nothing 
		}

	}
}
