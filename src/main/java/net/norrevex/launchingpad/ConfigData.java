/*
 * Holds the launcher configuration as static state shared by every class that reads it. Initialize
 * records the context, device identifiers, base URL and a map of installed packages, and must run
 * first. StartBuildData then parses a cached copy from app-private storage and asks the server for
 * the latest one on a background thread. ParseConfigData checks the header before ParseData
 * rebuilds accounts, apps, versions, the featured list and the grids, each resolving ids through
 * maps filled earlier in the same parse. Each successful parse sends empty message 0 to the
 * caller's handler, and a fetched config that parses is also written back to disk.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigData
{
	static final String		TAG = "ConfigData";
	/**
	 * Revision of the last config that parsed completely, starting at 0; ParseFromWWW sends it to
	 * the server.
	 */
	static int				mRevisionID = 0;
	/**
	 * The header's protocol_ver must equal this, and it is sent with every request and logged
	 * event.
	 */
	static final int		PROTOCOL_VERSION = 100;
	/**
	 * Set only at the very end of ParseData; cleared at the start of ParseData and of
	 * ParseFromDisk, so it stays false after a parse that threw.
	 */
	static boolean			mConfigDataValid = false;

	/**
	 * Keyed by package name and filled once by Initialize; a Version counts as installed when its
	 * url_scheme is one of these keys.
	 */
	static HashMap<String, PackageInfo>		mInstalledPackages;
	/**
	 * Both maps are keyed by the "$oid" inside each object's "_id" and are replaced on every
	 * ParseData.
	 */
	static HashMap<String, Account>			mapAccount;
	static HashMap<String, App>				mapApp;
	static ArrayList<Version>				listVersion;
	static ArrayList<Grid>					listGrids;
	static ConfigData.Featured				mFeatured;
	/**
	 * The app whose valid version's bundleid equals this package name, or null when none matches;
	 * its filters trim the featured and grid lists.
	 */
	static ConfigData.App					mThisApp;

	static Context		mContext;
	static String		mDeviceID;
	static String		mPackageName;
	static String		mDeviceModel;
	static String		mBaseURL;
	static boolean		mForceToWeb;

	/**
	 * Receives empty message 0 after each successful parse, from disk or from the web.
	 */
	static Handler		mConfigEventHandler;
	
	public static class Account
	{
		String id;
		String name;

		/**
		 * A missing key throws JSONException, which aborts the whole parse in ParseData.
		 */
		Account(JSONObject obj) throws JSONException
		{
			id = obj.getJSONObject("_id").getString("$oid");
			name = obj.getString("name");
		}
	}

	/**
	 * One build of an App for some platforms and language; its constructor registers itself with
	 * the parent App and scores itself.
	 */
	public static class Version
	{
		/**
		 * With filepath "p" and filename_banner "b" this requests
		 * "/dslp_assets/apps/p/banners/b_android.jpg" and "…/b_android_landscape.jpg", each with
		 * its own placeholder; nothing loads unless both names are set.
		 */
		public void LoadBanner()
		{
			if (filename_banner != null && filepath != null) 
			{
				String url = "/dslp_assets/apps/" + filepath + "/banners/" + filename_banner + "_android";
				// The landscape name is copied before ".jpg" is added, so its suffix lands before
				// the extension.
				String url_landscape = url;
				url_landscape += "_landscape";
				url_landscape += ".jpg";
				url += ".jpg";
				refBannerImage = BitmapManager.GetWWWBitmap(url, BitmapManager.mBannerPlaceHolder);
				refBannerImage_Landscape = BitmapManager.GetWWWBitmap(url_landscape, BitmapManager.mBannerPlaceHolder_Landscape);
			}
		}
		public void LoadIcon()
		{
			if (filename_icon != null && filepath != null) 
			{
				String url = "/dslp_assets/apps/" + filepath + "/icons/" + filename_icon + "@2x.jpg";
				refIconImage = BitmapManager.GetWWWBitmap(url, BitmapManager.mIconPlaceHolder);
			}
		}
		/**
		 * Exact, case-sensitive match on "android"; an empty list gives false.
		 */
		public boolean isSupportAndroid()
		{
			boolean result = false;
			for (int i = 0; i < target_platforms.size(); i++) 
			{
				if (target_platforms.get(i).compareTo("android") == 0) 
				{
					result = true;
					break;
				}
			}
			return result;
		}
		/**
		 * Compares with the default locale's language code, such as "en", so "en_US" would not
		 * match.
		 */
		public boolean isDedicatedLanguageMatched()
		{
			Locale local = Locale.getDefault();
			return dedicated_language.compareTo(local.getLanguage()) == 0;
		}
		/**
		 * Score 0 means no Android support, 1 means Android, 2 means Android plus the device
		 * language; the language only counts once Android matches. findValidVersion never picks a
		 * score of 0.
		 */
		public void GenerateMatchScore()
		{
			score = 0;
			if (isSupportAndroid() == true) 
			{
				score++;
				if (isDedicatedLanguageMatched() == true) 
				{
					score++;
				}
			}
		}

		String id;
		String app_id;
		String app_id_of_market;
		String app_url_of_market;
		String badge;
		String dedicated_language;
		String filename_banner;
		String filename_icon;
		String filepath;
		String bundleid;
		ArrayList<String> target_devices;
		ArrayList<String> target_platforms;
		String url_scheme;
		String version_name;

		WWWBitmap			refBannerImage;
		WWWBitmap			refBannerImage_Landscape;
		WWWBitmap			refIconImage;
		App					refApp;
		int					score;
		boolean				installed;

		/**
		 * Keys _id, app_id, app_id_of_market, dedicated_language, url_scheme and version_name are
		 * required; the others stay null when absent. app_id must name an app already in mapApp,
		 * and Initialize must already have filled mInstalledPackages.
		 */
		Version(JSONObject obj) throws JSONException
		{
			id = obj.getJSONObject("_id").getString("$oid");
			app_id = obj.getString("app_id");
			app_id_of_market = obj.getString("app_id_of_market");
			if (obj.has("app_url_of_market") == true) 
			{
				app_url_of_market = obj.getString("app_url_of_market");
			}
			if (obj.has("badge") == true) 
			{
				badge = obj.getString("badge");
			}
			dedicated_language = obj.getString("dedicated_language");
			if (obj.has("filename_banner") == true) 
			{
				filename_banner = obj.getString("filename_banner");
			}
			if (obj.has("filename_icon") == true) 
			{
				filename_icon = obj.getString("filename_icon");
			}
			if (obj.has("filepath") == true) 
			{
				filepath = obj.getString("filepath");
			}
			// Both lists exist even without their keys, so isSupportAndroid can always iterate
			// them.
			target_devices = new ArrayList<String>();
			target_platforms = new ArrayList<String>();
			if (obj.has("target_devices") == true) 
			{
				JSONArray ja_target_devices = obj.getJSONArray("target_devices");
				for (int i = 0; i < ja_target_devices.length(); i++) 
				{
					target_devices.add(ja_target_devices.getString(i));
				}
			}
			if (obj.has("target_platforms") == true) 
			{
				JSONArray ja_target_platforms = obj.getJSONArray("target_platforms");
				for (int i = 0; i < ja_target_platforms.length(); i++) 
				{
					target_platforms.add(ja_target_platforms.getString(i));
				}
			}
			if (obj.has("bundleid") == true) 
			{
				bundleid = obj.getString("bundleid");
			}
			url_scheme = obj.getString("url_scheme");
			version_name = obj.getString("version_name");
			refApp = ConfigData.mapApp.get(app_id);
			refApp.addVersion(this);
			
			if (mInstalledPackages.get(url_scheme) != null) 
			{
				installed = true;
			}
			else
			{
				installed = false;
			}
			
			// The score is fixed here, so a later locale change is not reflected until the next
			// parse.
			GenerateMatchScore();
		}
	}

	/**
	 * The featured app list and its transition delay; featured_apps and refApps are kept parallel,
	 * index for index.
	 */
	public static class Featured
	{
		String					id;
		ArrayList<String>		featured_apps;								// App id 
		ArrayList<App>			refApps;
		double					trans_delay;

		/**
		 * Keeps an app only when it is in mapApp, has a valid version and is not filtered by
		 * mThisApp, so mThisApp must be set first; unknown ids are logged and skipped.
		 */
		@SuppressWarnings("unused")
		Featured(JSONObject obj) throws JSONException
		{
			id = obj.getJSONObject("_id").getString("$oid");
			JSONArray ja_featured_apps = obj.getJSONArray("featured_apps");
			featured_apps = new ArrayList<String>();
			refApps = new ArrayList<App>();
			Log.i(TAG, "featured app count ; " + Integer.toString(ja_featured_apps.length()));
			for (int i = 0; i < ja_featured_apps.length(); i++)
			{
				String app_id = ja_featured_apps.getString(i);
				App app = ConfigData.mapApp.get(app_id);
				if (app == null)
				{
					Log.w(TAG, "can't find featured app : " + app_id);
				}
				else
				{
					// getValidVersion may load the banner and icon the first time an app is asked.
					Version version = app.getValidVersion();
					if (version == null)
					{
						continue;
					}
					else
					{
						if (ConfigData.mThisApp != null && ConfigData.mThisApp.isFiltered(app) == true)
						{
							Log.i(TAG, "grid filtered : " + app.app_name);
						}
						else
						{
							featured_apps.add(app_id);
							refApps.add(app);							
						}
					}
				}
			}
			// Read after the loop, and required: a missing trans_delay throws.
			trans_delay = obj.getDouble("trans_delay");
			
		}


	}

	/**
	 * A titled list of apps, filtered like Featured except that unknown app ids are skipped
	 * without a log line.
	 */
	public static class Grid
	{
		String id;
		String title;
		ArrayList<String> apps;
		ArrayList<App> refApps;

		Grid(JSONObject obj) throws JSONException
		{
			id = obj.getJSONObject("_id").getString("$oid");
			title = obj.getString("title");
			JSONArray ja_apps = obj.getJSONArray("apps");
			apps = new ArrayList<String>();
			refApps = new ArrayList<App>();
			for (int i = 0; i < ja_apps.length(); i++)
			{
				String app_id = ja_apps.getString(i);
				App app = ConfigData.mapApp.get(app_id);
				if (app == null)
				{
					continue;
				}
				else
				{
					Version version = app.getValidVersion();
					if (version == null)
					{
						continue;
					}
					else
					{
						if (ConfigData.mThisApp != null && ConfigData.mThisApp.isFiltered(app) == true)
						{
							Log.i(TAG, "grid filtered : " + app.app_name);
						}
						else
						{
							apps.add(app_id);
							refApps.add(app);							
						}
					}
				}
			}
		}
			
	}
	
	/**
	 * An app entry with its owning account, its versions and the filters it applies to other apps
	 * when it is this app.
	 */
	public static class App
	{
		String id;
		String account_id;
		double age_rating;
		String app_name;
		String genre_main;
		String genre_sub;
		String orientation;

		ArrayList<String>		filter_apps;				// Banners of these apps are not shown.
		ArrayList<String>		filter_companies;			// Banners is not shown when the app is owned by this Company.
		/**
		 * Starts at -1, which disables the rating filter.
		 */
		double					filter_rating_over;			// Banners is not shown when this rating is higher

		Account refAccount;
		ArrayList<Version> versions;
		Version refValidVersion;

		/**
		 * refAccount is resolved from mapAccount, so accounts must be parsed first, and is null
		 * for an unknown account; versions starts empty and is filled by Version constructors.
		 */
		App(JSONObject obj) throws JSONException
		{
			id = obj.getJSONObject("_id").getString("$oid");
			account_id = obj.getString("account");
			age_rating = obj.getDouble("age_rating");
			app_name = obj.getString("app_name");
			genre_main = obj.getString("genre_main");
			genre_sub = obj.getString("genre_sub");
			orientation = obj.getString("orientation");
			if (obj.has("filter_apps") == true)
			{
				filter_apps = new ArrayList<String>();
				JSONArray ja = obj.getJSONArray("filter_apps");
				for (int i = 0; i < ja.length(); i++)
				{
					filter_apps.add(ja.getString(i));
				}
			}
			if (obj.has("filter_companies") == true)
			{
				filter_companies = new ArrayList<String>();
				JSONArray ja = obj.getJSONArray("filter_companies");
				for (int i = 0; i < ja.length(); i++)
				{
					filter_companies.add(ja.getString(i));
				}
			}
			filter_rating_over = -1.0;
			if (obj.has("filter_rating_over") == true)
			{
				filter_rating_over = obj.getDouble("filter_rating_over");
			}
			refAccount =  ConfigData.mapAccount.get(account_id);
			versions = new ArrayList<Version>();
		}

		public void addVersion(Version v) 
		{
			versions.add(v);
		}
		/**
		 * Only a found version is cached, so an app with none rescans, and logs a warning, on
		 * every call.
		 */
		public Version getValidVersion()
		{
			if (refValidVersion != null) 
			{
				return refValidVersion;
			}
			else
			{
				return findValidVersion();
			}
		}
		
		/**
		 * Picks the highest score, the first one on ties since the test is strict: scores 1, 2, 2
		 * pick index 1. score_max starts at 0, so versions scoring 0 are never chosen and all zero
		 * gives null. The chosen version's banner and icon load here, once per parse.
		 */
		public Version findValidVersion()
		{
			Version result = null;
			if (versions.size() != 0) 
			{
				int score_max = 0;
				int max_index = -1;
				Version version;
				for (int i = 0; i < versions.size(); i++) 
				{
					version = versions.get(i);
					if (version.score > score_max) 
					{
						score_max = version.score;
						max_index = i;
					}
				}
				if (max_index == -1) 
				{
					Log.w(TAG, "can't find valid version : " + app_name);
					result = null;
				}
				else
				{
					Log.i(TAG, "found valid version : " + app_name);
					refValidVersion = versions.get(max_index);
					refValidVersion.LoadBanner();
					refValidVersion.LoadIcon();
					result = refValidVersion;
				}
			}
			return result;
		}
		/**
		 * Called on this app with a candidate; true when the candidate's id is in filter_apps, its
		 * account id is in filter_companies, or its age_rating exceeds filter_rating_over. With a
		 * limit of 12, a rating of 12 passes and 15 is filtered. An app never filters itself.
		 */
		public boolean isFiltered(App target_app)
		{
			boolean result = false;
			if (target_app == this)
			{
				return false;
			}
			if (filter_apps != null)
			{
				for (int i = 0; i < filter_apps.size(); i++)
				{
					if (target_app.id.compareTo(filter_apps.get(i)) == 0)
					{
						Log.i(TAG, "filtered app :" + target_app.app_name);
						return true;
					}
				}
			}
			if (filter_companies != null)
			{
				for (int i = 0; i < filter_companies.size(); i++)
				{
					if (target_app.refAccount.id.compareTo(filter_companies.get(i)) == 0)
					{
						Log.i(TAG, "filtered company : " + target_app.app_name);
						return true;						
					}
				}
			}
			if (filter_rating_over != -1 && filter_rating_over < target_app.age_rating)
			{
				result = true;
				Log.i(TAG, "filtered rating :" + Double.toString(filter_rating_over) + ">=" + Double.toString(target_app.age_rating));
			}

			return result;
		}
	}

	/**
	 * Must run before StartBuildData: Version constructors read mInstalledPackages, and requests
	 * send the device fields stored here.
	 */
	public static void Initialize(Context context, String base_url, boolean force_to_web)
	{
		mInstalledPackages = new HashMap<String, PackageInfo>();
		mContext = context;
		TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mDeviceID = tMgr.getDeviceId();
		mPackageName = mContext.getPackageName();
		mDeviceModel = Build.MODEL;		
		// GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept.
		List<PackageInfo> applist = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		int jend = applist.size();
		for (int j = 0; j < jend; j++)
		{
			PackageInfo pi = applist.get(j);
			mInstalledPackages.put(pi.packageName, pi);
		}
		
		mBaseURL = base_url;
		mForceToWeb = force_to_web;
	}
	
	/**
	 * Order matters. Accounts come before apps (App resolves refAccount), apps before versions
	 * (Version resolves refApp), versions before FindThisApp, and mThisApp before the layout,
	 * whose lists apply its filters. The collections are replaced as parsing goes, so
	 * mConfigDataValid is cleared first and set, with the new revision id, only after everything
	 * parsed.
	 */
	public static void ParseData(JSONObject data) throws JSONException
	{
		mConfigDataValid = false;
		// Read before anything is replaced, so a missing revision_id leaves the previous data in
		// place.
		int revision_id = data.getInt("revision_id");
		// From here on the old collections are gone; an exception partway through leaves partial
		// data with mConfigDataValid false.
		mapAccount = new HashMap<String, Account>();
		mapApp = new HashMap<String, App>();
		listVersion = new ArrayList<Version>();
		listGrids = new ArrayList<Grid>();
		
		JSONArray json_accounts = data.getJSONArray("accounts");
		JSONArray json_apps = data.getJSONArray("apps");
		JSONArray json_versions = data.getJSONArray("versions");
		
		for (int i = 0; i < json_accounts.length(); i++) 
		{
			Account account = new Account(json_accounts.getJSONObject(i));
			mapAccount.put(account.id, account);
		}
		for (int i = 0; i < json_apps.length(); i++)
		{
			App app = new App(json_apps.getJSONObject(i));
			mapApp.put(app.id, app);
		}

		for (int i = 0; i < json_versions.length(); i++)
		{
			Version version = new Version(json_versions.getJSONObject(i));
			listVersion.add(version);
		}

		mThisApp = FindThisApp();
		if (mThisApp != null)
		{
			Log.i(TAG, "this app : " + mThisApp.app_name);
		}
		else
		{
			Log.e(TAG, "could not found this app :" + mPackageName);
		}
		
		// layout
		JSONObject json_layout = data.getJSONObject("layout");
		mFeatured = new Featured(json_layout.getJSONObject("featured"));

		JSONArray json_grids = json_layout.getJSONArray("grids");
		for (int i = 0; i < json_grids.length(); i++) 
		{
			listGrids.add(new Grid(json_grids.getJSONObject(i)));
		}
		
		Log.i(TAG, "accounts : " + Integer.toString(mapAccount.size()));
		Log.i(TAG, "apps : " + Integer.toString(mapApp.size()));
		Log.i(TAG, "verions : " + Integer.toString(listVersion.size()));

		mRevisionID = revision_id;
		mConfigDataValid = true;
	}

	/**
	 * Walks the apps in HashMap order and asks each for its valid version, which caches versions
	 * and loads images for every app that has one. A null bundleid never matches.
	 */
	public static App FindThisApp()
	{
		Iterator<App> iter = mapApp.values().iterator();
		App app;
		while (iter.hasNext()) 
		{
			app = iter.next();
			Version version = app.getValidVersion();
			if (version == null) 
			{
				continue;
			}
			else
			{
				if (mPackageName.equals(version.bundleid)) 
				{
					return app;
				}
			}
		}
		return null;
	}
	/**
	 * Expects {"header":{"protocol_ver":100,"result":"OK"},"data":{…}}. Returns true only when
	 * ParseData finishes; malformed JSON or any thrown exception is printed and gives false. A
	 * protocol mismatch or a result other than "OK" leaves the current data and flag as they were.
	 */
	public static boolean ParseConfigData(String configData)
	{
		boolean result = false;
		try 
		{
			JSONObject json = new JSONObject(configData);
			JSONObject json_header = json.getJSONObject("header");

			// check protocol version
			if (json_header.getInt("protocol_ver") == PROTOCOL_VERSION) 
			{
				// check result
				if (json_header.getString("result").compareTo("OK") == 0) 
				{
					// parse data
					JSONObject json_data = json.getJSONObject("data");
					ParseData(json_data);
					result = true;
				}
				else
				{
					Log.w(TAG, "reuslt is fail : " + json_header.getString("result"));
				}
			}
			else
			{
				Log.e(TAG, "protocol_version is different : " + Integer.toString(PROTOCOL_VERSION) + " != " + Integer.toString(json_header.getInt("protocol_ver")));
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The handler is stored before ParseFromDisk because that call may message it. The disk parse
	 * runs on the caller's thread, and the web fetch answers later, so the handler can be messaged
	 * twice.
	 */
	public static void StartBuildData(Handler handler)
	{		
		mConfigEventHandler = handler;
		
		ParseFromDisk();
		ParseFromWWW();
	}
	
	public static boolean ParseFromDisk()
	{
		boolean result = false;
		// With no cached file the flag stays false until the web config parses.
		mConfigDataValid = false;
		String configData = LoadFromDisk();
		if (configData != null && ParseConfigData(configData) == true) 
		{
			Log.i(TAG, "ParseFromDisk success");
			mConfigEventHandler.sendEmptyMessage(0);
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds mBaseURL +
	 * "/getLatestConfig?protocol_ver=100&revision_id=…&device=…&platform=android&bundleid=…&udid=…".
	 * After a successful disk parse the cached revision is the one sent. The reply arrives on
	 * mWWWHandler.
	 */
	public static void ParseFromWWW()
	{
		String url = mBaseURL + "/getLatestConfig?protocol_ver=" + Integer.toString(PROTOCOL_VERSION);
		url += "&revision_id=" + Integer.toString(mRevisionID);
		url += "&device=" + UrlEncode(mDeviceModel);
		url += "&platform=android";
		url += "&bundleid=" + UrlEncode(mPackageName);
		url += "&udid=" + UrlEncode(mDeviceID);
		HttpCall call = new HttpCall(mWWWHandler, url, 0);
		call.start();
	}
	/**
	 * Created when the class is first used, so with no looper given it runs on that thread's
	 * looper. A reply is saved and announced only when it parses, so a failed or non-"OK" reply
	 * keeps the old cache.
	 */
	static Handler mWWWHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
 			HttpCall call = (HttpCall)msg.obj;
			if (call.mSuccess == true) 
			{ 
				Log.i(TAG, "webcall success : " + call.mAddr);
				if (ConfigData.ParseConfigData(call.mResult) == true)
				{
					SaveToDisk(call.mResult);
					mConfigEventHandler.sendEmptyMessage(0);
				}
			}
			else
			{
				Log.e(TAG, "webcall fail : " + call.mAddr);
			}
		}
	};
	
	/**
	 * Lives in the app's private files directory.
	 */
	final static String FILE_NAME = "DSLP_ConfigData.txt";
	/**
	 * Returns null when the file is missing or any read fails. readUTF expects the length-prefixed
	 * format that SaveToDisk writes.
	 */
	public static String LoadFromDisk()
	{
		String result = null;
		try 
		{
			FileInputStream fis = mContext.openFileInput(FILE_NAME);
			if (fis != null) 
			{
				DataInputStream dataIO = new DataInputStream(fis);
				result = new String();
				try
				{
					result = dataIO.readUTF();
				}
				finally
				{
					dataIO.close();
					fis.close();
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}
	/**
	 * writeUTF throws for text over 65535 encoded bytes. The file is already truncated by then and
	 * closed, and the error is swallowed, so the next LoadFromDisk finds no config.
	 */
	public static void SaveToDisk(String data)
	{
		try 
		{
			// MODE_PRIVATE replaces any existing file.
			FileOutputStream fos = mContext.openFileOutput(FILE_NAME,  Context.MODE_PRIVATE);
			if (fos != null) 
			{
				DataOutputStream dataIO = new DataOutputStream(fos);
				try
				{
					dataIO.writeUTF(data);
				}
				finally
				{
					fos.close();
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Posts a form body such as
	 * "protocol_ver=100&platform=android&device=…&udid=…&bundleid=…&event=…&param1=…&param2=…" to
	 * mBaseURL + "/logEvent". The handler is null, so nothing reports whether it was delivered.
	 */
	public static void LogEvent(String event, String param1, String param2)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("protocol_ver").append("=").append(PROTOCOL_VERSION).append("&");
		buffer.append("platform").append("=").append("android").append("&");
		buffer.append("device").append("=").append(UrlEncode(mDeviceModel)).append("&");
		buffer.append("udid").append("=").append(UrlEncode(mDeviceID)).append("&");
		buffer.append("bundleid").append("=").append(UrlEncode(mPackageName)).append("&");
		buffer.append("event").append("=").append(UrlEncode(event)).append("&");
		buffer.append("param1").append("=").append(UrlEncode(param1)).append("&");
		buffer.append("param2").append("=").append(UrlEncode(param2));
		HttpCallPost call = new HttpCallPost(null, mBaseURL + "/logEvent", buffer.toString(), 0);
		call.start();
	}
	/**
	 * A query or form value, URL-encoded; a missing one is sent empty.
	 */
	static String UrlEncode(String value)
	{
		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch does not fire in
			// practice.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}
}
