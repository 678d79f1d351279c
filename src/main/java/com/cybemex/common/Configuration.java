package com.cybemex.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;

import com.cybemex.R;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.io.File;

/**
 * Application wide configuration should go here.<br>
 * <b>It <u>must</u> be initiated in the Application Object.</b>
 * 
 */
public abstract class Configuration {

	/**
	 * Release candidate build option.
	 */
	public static final boolean BUILD_OPTION_RC = true;

	/**
	 * Only a valuable accuracy, will be used to calculate to make sure the GPS signal is strong.
	 */
	public static final int LOCATION_UPDATE_MIN_ACCURACY = 80;

	/**
	 * The duration between each location updates.
	 */
	public static final int LOCATION_UPDATE_INTERVAL_MILLIS = 1000;

	/**
	 * Minimum password length allowed.
	 */
	public static final int MIN_PASSWORD_LENGTH = 6;

	/**
	 * Thumbnail height in pixels.
	 */
	public static final int THUMBNAIL_HEIGHT = 150;
	/**
	 * Thumbnail width in pixels.
	 */
	public static final int THUMBNAIL_WIDTH = 113;

	/**
	 * Double thumbnail height in pixels.
	 */
	public static final int THUMBNAIL2X_HEIGHT = THUMBNAIL_HEIGHT * 2;
	/**
	 * Double thumbnail width in pixels.
	 */
	public static final int THUMBNAIL2X_WIDTH = THUMBNAIL_WIDTH * 2;

	public static final int STATIC_MAP_UPDATE_DURATION = 10 * 1000;

	/**
	 * Mutable on purpose: init overwrites it with the subclass's getAppTag().
	 */
	public static String TAG = "WDCommon";

	private static Configuration instance;

	private boolean mDebuggable;

	protected Application mAppContext;

	protected String mVersionName;

	protected String mMainVersion;

	protected String mBuildNum;

	protected String mPackageName;

	protected String mBuildDate;

	protected File mHomeDir;

	protected File mCacheDir;

	protected File mTempDir;

	/**
	 * The subclass needs a no-argument constructor, because init creates it through
	 * Class.newInstance().
	 */
	protected Configuration() {

	}

	public Application getAppContext() {
		return mAppContext;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public String getMainVersion() {
		return mMainVersion;
	}

	public String getBuildNum() {
		return mBuildNum;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getBuildDate() {
		return mBuildDate;
	}

	public File getHomeDir() {
		// The directory is recreated on demand because the clear methods and outside tools can
		// delete it. Callers receive the path even if mkdirs fails.
		if (!mHomeDir.exists()) {
			mHomeDir.mkdirs();
		}
		return mHomeDir;
	}

	public File getCacheDir() {
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		return mCacheDir;
	}

	public File getTempDir() {
		if (!mTempDir.exists()) {
			mTempDir.mkdirs();
		}
		return mTempDir;
	}

	/**
	 * Return the dump directory, now is same as temporary folder.
	 */
	public File getDumpDir() {
		// Dumps share the temp directory, so clearTempFolder() also deletes them.
		return getTempDir();
	}

	/**
	 * 
	 * @return indicator whether in debug mode or not.
	 */
	public boolean isDebuggable() {
		return mDebuggable;
	}

	/**
	 * Whether the application should act as the system camera.
	 * 
	 * @return default implementation true.
	 */
	public boolean shouldPretendSystemCamera() {
		return true;
	}

	/**
	 * Whether synced photos should be moved to {@link Configuration#getCacheDir()} right after sync.
	 * 
	 * @return default implementation false.
	 */
	public boolean shouldMovePhotoToCacheAfterSync() {
		return false;
	}

	/**
	 * Return the web site
	 */
	public abstract String getWebSite();

	/**
	 * Return the database name.
	 */
	public abstract String getDatabaseName();

	/**
	 * Return the database version, the application should control the version by itself.
	 */
	public abstract int getDatabaseVersion();

	/**
	 * Return default server url.
	 */
	public abstract String getServerUrl();

	/**
	 * Return the tag for the Log.
	 */
	public abstract String getAppTag();

	/**
	 * Return the max retry count for server connection.
	 * 
	 * @return default value is 0.
	 */
	public int getServerConnectionRetryCount() {
		return 0;
	}

	/**
	 * Return the cosuming limit for the queued requests to be executed.
	 * 
	 * @return default implementation 5.
	 */
	public int getQueuedRequestConsumingLimit() {
		return 5;
	}

	protected abstract void initInstance(Context c);

	/**
	 * Return whether write to GPS Log file.
	 * 
	 * @return default implementation false.
	 */
	public boolean enableGPSLogFile() {
		return false;
	}

	/**
	 * Initialize the globle Configuration.
	 * 
	 * @return the instance of a child class of Configuration.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Configuration> T init(Application context) {
		try {
			String packageName = context.getPackageName();
			// The concrete class must be named Configuration, sit directly in the application's
			// package and have an accessible no-argument constructor. Otherwise the reflection
			// fails and init throws UDeliveryException.
			Class<?> configClass = Class.forName(packageName + "." + Configuration.class.getSimpleName());
			instance = (T) configClass.newInstance();
			// TAG is replaced as soon as the subclass exists, so every later step already logs
			// under the application's own tag.
			TAG = instance.getAppTag();

			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_META_DATA);

			// Initialize basic information must be ready.
			instance.mAppContext = context;
			instance.mVersionName = packageInfo.versionName;
			instance.mBuildNum = context.getString(R.string.build_num);
			instance.mMainVersion = context.getString(R.string.build_version);
			instance.mBuildDate = context.getString(R.string.build_date);
			instance.mPackageName = packageName;
			// The home directory is a public external storage folder named by getAppTag(). Cache
			// and temp live inside it, so clearing home removes them too.
			instance.mHomeDir = Environment.getExternalStoragePublicDirectory(instance.getAppTag());
			// getHomeDir() creates the home directory first; without that, createNewFile would
			// fail on a missing parent. The .nomedia file keeps media scanners out of this tree.
			File noMedia = new File(instance.getHomeDir(), ".nomedia"); // Create .nomedia file.
			if (!noMedia.exists()) {
				noMedia.createNewFile();
			}
			// Cache and temp paths are only assigned here. Their getters create the directories on
			// first use.
			instance.mCacheDir = new File(instance.mHomeDir, ".caches");
			instance.mTempDir = new File(instance.mHomeDir, ".tmp");
			// Taken from the manifest's debuggable flag. It chooses between the debug and release
			// map keys.
			instance.mDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

			Log.deleteOutDateLogFile();
			// The subclass hook runs last, so it can rely on every base field and directory getter
			// set above.
			instance.initInstance(context);
		} catch (Exception e) {
			throw new UDeliveryException("Initial Configuration Failed.", e);
		}
		return (T) instance;
	}

	/**
	 * Initialize and Return the globle configuration instance, you can use the static method
	 * {@link Configuration#init(Application)} for initialization in the Application Object.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Configuration> T getInstance(Application appContext) {
		// Lazy variant: the first call performs the full init. The no-argument getInstance()
		// throws instead.
		if (instance == null) {
			return init(appContext);
		} else {
			return (T) instance;
		}
	}

	/**
	 * The unchecked cast means asking for the wrong subclass type fails with ClassCastException at
	 * the caller, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Configuration> T getInstance() {
		if (instance == null) {
			throw new UDeliveryException("Configuration is not initialized.");
		} else {
			return (T) instance;
		}
	}

	/**
	 * Clear the temporary folder, in order to release the space.
	 */
	public void clearTempFolder() {
		Log.d("Recycle temporary folder.");
		Utils.deleteFolder(getTempDir());
		mTempDir.mkdirs();
	}

	public void clearCacheFolder() {
		Log.d("Recycle cache folder.");
		Utils.deleteFolder(getCacheDir());
		mCacheDir.mkdirs();
	}

	public void clearHomeFolder() {
		Log.d("Recycle cache folder.");
		// Removes the whole tree, including .nomedia, .caches and .tmp. Only home is recreated
		// here; the others come back through their getters, and .nomedia only on the next init.
		Utils.deleteFolder(getHomeDir());
		mHomeDir.mkdirs();
	}

	/**
	 * Return the application context.
	 * 
	 * @throws IllegalArgumentException if Configuration is not initialized.
	 */
	public static Application getApplicationContext() {
		// This throws IllegalArgumentException, while getInstance() throws UDeliveryException for
		// the same uninitialized state.
		if (instance == null) {
			throw new IllegalArgumentException("Configuration is not initialized.");
		} else {
			return instance.getAppContext();
		}
	}

	/**
	 * Get system service. <b>ONLY available after initialization.</b>
	 * 
	 * @throws IllegalArgumentException if Configuration is not initialized.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSystemService(String name) {
		if (instance == null) {
			throw new IllegalArgumentException("Configuration is not initialized.");
		} else {
			return (T) instance.getAppContext().getSystemService(name);
		}
	}

	/**
	 * This goes through getApplicationContext(), so it also throws before init.
	 */
	public static Resources getResources() {
		return getApplicationContext().getResources();
	}

	public static String getString(int resId) {
		return getApplicationContext().getString(resId);
	}

	public static String getString(int resId, Object... formatArgs) {
		return getApplicationContext().getString(resId, formatArgs);
	}
}
