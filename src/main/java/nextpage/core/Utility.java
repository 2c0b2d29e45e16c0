/*
 * Gathers the helpers an Android app needs around one Context: network checks, sound, clipboard,
 * share and view intents, dialogs, screen size, update timing, geocoding, database setup and image
 * loading. Nearly every method reads the context field, and the update and database methods also
 * read the settings store built in the constructor. ShouldCheckForUpdates reads the date that
 * CheckedForUpdates writes under the key "UpdateCheckedOn", so a caller asks first and records the
 * check afterwards. GetLocationInfo fills only the coordinates, so a caller sets Query before
 * passing the result to ShowOnMap.
 */
package nextpage.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.service.MarketService;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.SQLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
	/**
	 * The one player left from the last PlaySound call, released when the next one starts.
	 */
	MediaPlayer mp;
	public String PACKAGE_NAME;
	String TAG = "NextPage.core.Utility";
	
	Context _context;
	AppSettings appSettings;
	
	public Utility(Context context) {
		String packageName = context.getPackageName();
		// Only package names containing "com.welvotra" get a context and settings; for any other
		// package both stay null and every method that uses them throws NullPointerException.
		if (packageName.contains("com.welvotra")) {
			_context = context;
			appSettings = new AppSettings(_context);
		}		
	}

	/**
	 * Returns true only when there is an active network and it reports both available and
	 * connected; with no active network the first test fails and the rest are not evaluated.
	 */
	public boolean IsNetConnectionAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager)  _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		else {
			Log.d("Net check", "Internet Connection Not Present");
			return false;
		}
	}

	/**
	 * A new player is made on each call, and the field keeps only the latest; the one before it is
	 * released first. A failed create lands in the catch and is only logged.
	 */
	public void PlaySound(int resourceId) {
		try {

			if (mp != null) mp.release();
			mp = MediaPlayer.create(_context, resourceId);
			mp.start();

		} catch (Exception e) {
			Log.e("PlayTick", e.toString());

		}

	}
	
	public void SetClipboard(String text) {
		// Before Honeycomb only the older text clipboard exists; later versions store a labelled
		// ClipData as the primary clip.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);			
		}
		else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
		}
	}
	
	public void GetClipboard() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.getText();
		}
		else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
	        clipboard.getPrimaryClip();
		}
	}
	
	public void ShareViaText(String subject, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The new-task flag lets the chooser start from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		_context.startActivity(Intent.createChooser(intent, "Share via"));
	}
	
	public void SharePngFile(String subject, File file) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/png");
		// The file is shared as a file URI, so the receiving app must be able to read that path.
		Uri uri = Uri.fromFile(file);
		share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		_context.startActivity(Intent.createChooser(share, "Share Image"));
	}

	public void ShareVia(String subject, String contentHtml) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("text/html");		
		// The HTML is converted to styled text before sending, so targets receive formatted text,
		// not raw markup.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contentHtml));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		_context.startActivity(Intent.createChooser(intent, "Share via"));
	}
	
	public void ShareApp() {
		String appName = (String) GetResourceValue("app_name");
		// The alert does not stop the share; a missing name goes through String.format and appears
		// as "null" in the subject and message.
		if (appName == null || appName.length() <= 0) ShowAlert("App name missing", "App name not found in resources.");
		
		String subject = String.format("Try %s", appName);
		String message = String.format("I just installed %s. I think you would love it. Visit %s to try.", appName, GetPlayStoreAppUrl());
		this.ShareViaText(subject, message);
	}
	
	public String GetPlayStoreAppUrl() {
		// Built from the running package name, for example "com.example.app" gives the store
		// details page for that id.
		return "https://play.google.com/store/apps/details?id="+ this._context.getPackageName();
	}
	
	public boolean IsDebugMode(Context context)
	{        
	    PackageManager pm = context.getPackageManager();
	    boolean isDebug = false;
	    try {
	        ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
	        if ((appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
	            isDebug = true;
	        }
	        else{
	            isDebug = false;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return isDebug;
	}

	public void ShowTacAppsInPlayStore() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=pub:That+App+Company"));
		_context.startActivity(intent);
	}
	
    public void CheckAppVersion(Activity activity){
        // Delegates to the library's market version check, bound to the given activity so it can
        // show its own prompt.
        new MarketService(activity).level(1).checkVersion();
	}
    
    public void ShowToast(String content) {
    	Toast.makeText(_context, content, Toast.LENGTH_SHORT).show();
    }
    
    public void ShowAlert(String title, String message) {
    	// Not cancelable, so back and outside taps do nothing and the empty OK handler is the only
    	// way the dialog closes.
    	AlertDialog alertDialog = new AlertDialog.Builder(_context).create();
    	alertDialog.setTitle(title);
    	alertDialog.setMessage(message);
    	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
     	   @Override
     	   public void onClick(DialogInterface dialog, int which) {
     	   }
     	});
     	alertDialog.setCancelable(false);
     	alertDialog.show();
    }
    
    /**
     * Sizes are in density-independent pixels; as an inner class it needs a Utility instance to be
     * created.
     */
    public class ScreenSize {
    	public float Height;
    	public float Width;
    }
    
    public ScreenSize GetScreenSize() {
	   DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
	   ScreenSize ss = new ScreenSize();
	   // Dividing raw pixels by density converts to dp, for example 1920 px at density 3.0 gives a
	   // height of 640.
	   ss.Height =  (displayMetrics.heightPixels / displayMetrics.density);
	   ss.Width = (displayMetrics.widthPixels / displayMetrics.density);

	   return ss;
    }
    
	public boolean ShouldCheckForUpdates() throws SQLException {
		// A SettingId of zero or below means no stored row.
		AppSettings.AppSetting appSetting = appSettings.Get("UpdateCheckedOn");
		if (appSetting.SettingId <=0) {
			appSetting.Key = "UpdateCheckedOn";
			// A missing date is set ten days back, so the test below always returns true on first
			// use: ten days ago is before five days ago.
			appSetting.Value = DateTime.now().minusDays(10).toString("dd-MM-yyyy");
		}		
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy");
		DateTime last = formatter.parseDateTime(appSetting.Value);
		// True once the stored date is more than five days old; a date four days old returns
		// false.
		return last.isBefore(DateTime.now().minusDays(5));				
	}
	
	public class LocationInfo {
		public double Latitude;
		public double Longitude;
		public String Query;		
	}
	
	public LocationInfo GetLocationInfo(String address){
	   LocationInfo locationInfo = new LocationInfo();
	   // The address is URL-encoded so spaces and symbols survive in the query string.
	   String url = "http://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(address) + "&sensor=false";
	   HttpGet httpGet = new HttpGet(url);
	   HttpClient client = new DefaultHttpClient();
	   HttpResponse response;
	   StringBuilder stringBuilder = new StringBuilder();
	   try {
	      response = client.execute(httpGet);
	      HttpEntity entity = response.getEntity();
	      InputStream stream = entity.getContent();
	      int b;
	      // Each byte read becomes one char in the builder.
	      while ((b = stream.read()) != -1) {
	      stringBuilder.append((char) b);
	      }
	      stream.close();
	   }catch (ClientProtocolException e) {
		   Log.e(TAG, e.toString());
	   }catch (IOException e) {
		   Log.e(TAG, e.toString());
	   }
	   // The client is shut down whether or not the request succeeded, since both failure paths
	   // only log.
	   client.getConnectionManager().shutdown();

	   JSONObject jsonObject = new JSONObject();
	   try {
	      // If the request failed the builder is empty, parsing throws, and the caller gets a
	      // LocationInfo with both coordinates at 0.0.
	      jsonObject = new JSONObject(stringBuilder.toString());
	      // Takes only the first entry of "results"; an empty array throws and lands in the catch
	      // below.
	      locationInfo.Longitude = ((JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
	      locationInfo.Latitude = ((JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");

	      Log.d("latitude", String.valueOf(locationInfo.Latitude));
	      Log.d("longitude", String.valueOf(locationInfo.Longitude));

	   }
	   catch (JSONException e) {
		   Log.e(TAG, e.toString());
	   }
	   return locationInfo;
	}
	
	public void ShowOnMap(LocationInfo locationInfo) {
		// Coordinates become the geo URI's position and the encoded Query its search term.
		String geoUri = String.format("geo:%s,%s?q=", locationInfo.Latitude, locationInfo.Longitude) + URLEncoder.encode(locationInfo.Query);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
	    // Names the maps app's activity directly, so the intent goes straight to that app instead
	    // of a chooser.
	    intent.setClassName("com.google.android.apps.maps",
	                "com.google.android.maps.MapsActivity");
	    _context.startActivity(intent);
	}
	
	public void CheckedForUpdates() throws SQLException {
		AppSettings.AppSetting appSetting = appSettings.Get("UpdateCheckedOn");
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy");
		// Records today in the same dd-MM-yyyy pattern that ShouldCheckForUpdates parses.
		appSetting.Value = DateTime.now().toString(formatter);
		appSettings.Save(appSetting);
	}
	
	public boolean TableExists(String tableName, String dbName) {
		SqliteOpenHelper dbHelper = new SqliteOpenHelper(_context, dbName);
		
		SQLiteDatabase mDataBase = dbHelper.getReadableDatabase();
		// The table name is bound as a parameter rather than spliced into the SQL text.
		String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?;";
		Cursor cur = mDataBase.rawQuery(sql, new String[] { String.valueOf(tableName) });
		boolean exists = cur.getCount() > 0;
		cur.close();
		// Cursor and helper are both closed before returning, so no handle outlives the call.
		dbHelper.close();
		return exists;
	}

	public boolean DatabaseExists(String dbName){

		// This checks the context's databases folder, where the helpers open the file.
		String DB_PATH = _context.getDatabasePath(dbName).getParent() + "/";

		File dbFile = new File(DB_PATH + dbName);
		// True only when the file is present; says nothing about its tables or contents.
		return dbFile.exists();

	}
	
	public void PrepareDatabase() throws SQLException {
		// The empty name means the helper keeps its own default database name.
		PrepareDatabase("");
	}

	public void PrepareDatabase(String dbName) throws SQLException {
		DefaultDataHelper _db = new DefaultDataHelper(_context);
		if (dbName != "") {
			_db.MyDbName = dbName;
		}
		String dbVersion = appSettings.Get("DbVersion").Value;
		// Old data is deleted when the stored DbVersion is missing or differs from the DbVersion
		// string resource, which must exist or toString throws.
		if (dbVersion == null || dbVersion == "" || !dbVersion.equals(GetResourceValue("DbVersion").toString())) {
			_db.DeleteOldDatabase();
		}
		// A fresh helper is built after any deletion, and the existence check uses that helper's
		// DbName().
		_db = new DefaultDataHelper(_context);
		if (!DatabaseExists(_db.DbName()))
			throw new SQLException("The database could not be copied from assets.");
	}
	
	public void PlayYouTubeVideo(String videoId) {
		// The vnd.youtube scheme opens the video id in an app that handles that scheme.
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		_context.startActivity(i);
	}
	
	public Object GetResourceValue(String name) {
		// getIdentifier returns 0 for an unknown name, which this turns into null instead of an
		// exception.
		int key = _context.getResources().getIdentifier(name, "string", _context.getPackageName());
		if (key <= 0) return null;
		return _context.getString(key);
	}
	
	public boolean IsOnline() {
		boolean reachable = false;
		try{
		    // Both the DNS lookup and the reachability probe block the calling thread.
		    InetAddress ia = InetAddress.getByName("google.com");
		    ia.isReachable(3);
		    // Any lookup and probe that completes without an exception counts as online
		    reachable = true;

		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
		return reachable;
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Writable needs the fully mounted state; a read-only mount returns false here but true in
		// the read check below.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();

		if ( Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
			return true;
		}
		return false;
	}

	public ImageLoader ImageLoader() {
        // Cached images go under this subfolder of the app's own cache directory.
        File cacheDir = StorageUtils.getOwnCacheDirectory(_context, "UniversalImageLoader/Cache");
 
		// Create configuration for ImageLoader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(_context.getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75, null)
				.threadPoolSize(5)
				.threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(_context, 5 * 1000, 30 * 1000))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.enableLogging()
				.build();
		// Get the singleton instance of ImageLoader and initialize it with the configuration.
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, so this configuration is shared by every caller
		// of getInstance.
		imageLoader.init(config);
		return imageLoader;
	}

	public DisplayImageOptions GetImageLoaderOptions() {
		// Looks up a drawable named "loading" in the app package; if none exists the id is 0.
		int loadingImageRes = _context.getResources().getIdentifier("loading", "drawable", _context.getPackageName());
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(loadingImageRes)			// Display Stub Image
				.cacheInMemory()					// Cache image in MemoryCache
				.cacheOnDisc()						// Cache image on disc
				.build();
		// Images built with these options are cached both in memory and on disc after first load.
		return 	options;
	}
}
