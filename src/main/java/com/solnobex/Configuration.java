/*
 * Adds this app's fixed values to the shared Configuration base and chooses which backend the app
 * talks to. initInstance reads pref_local_server and sets serverEnv to Local when that value is
 * non-null, otherwise Production. Each URL getter then switches on serverEnv, splicing localServer
 * into the Local URLs. initInstance never selects Sandbox; that value comes only from assigning
 * the public serverEnv field.
 */
package com.solnobex;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cybemex.common.util.Log;
import com.welrinia.gpslog.entity.LogEntry;

import java.io.File;

public class Configuration extends com.welrinia.gpslog.common.Configuration
{
  public static final float ACCEPTED_ACCURACY = 100.0F;
  private static final String APP_TAG = "Solnobex";
  public static final String CACHE_PREFIX_AVATAR = "avatar_";
  public static final String CACHE_PREFIX_FLAG = "flag_";
  public static final String CACHE_SUFFIX_BIG_MAP = "_bigmap";
  public static final String CACHE_SUFFIX_PREVIEW = "_preview";
  public static final String CACHE_SUFFIX_THUMBNAIL = "_thumb";
  public static final String DATABASE_NAME = "solnobex.db";
  public static final String WEBSITE_URL = "http://service.example/";
  private String mAppName;
  /**
   * Stays Production until initInstance runs, so the URL getters give Production URLs before
   * initialisation.
   */
  public ServerEnv serverEnv = ServerEnv.Production;
  /**
   * host:port that the Local URLs use in place of the fixed address. It comes from the setting
   * pref_local_server, a default SharedPreferences string or else the system property of that name.
   */
  public String localServer;

  protected void initInstance(Context context)
  {
    // Both branches select Production unless pref_local_server is set, then Local. Only the log
    // level differs: VERBOSE when debuggable, DEBUG otherwise.
    this.localServer = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_local_server", System.getProperty("pref_local_server"));
    if (isDebuggable())
    {
      Log.LEVEL = android.util.Log.VERBOSE;
      // Only null selects Production, so an empty string stored under pref_local_server still
      // selects Local and produces an empty host.
      this.serverEnv = this.localServer == null ? ServerEnv.Production : ServerEnv.Local;
      return;
    }
    Log.LEVEL = android.util.Log.DEBUG;
    this.serverEnv = this.localServer == null ? ServerEnv.Production : ServerEnv.Local;
  }

  public String getDatabaseName()
  {
    return "solnobex.db";
  }

  public String getAppTag()
  {
    return "Solnobex";
  }

  public boolean isFullVersion()
  {
    return true;
  }

  public boolean shouldPretendSystemCamera()
  {
    return true;
  }

  public String getAppName(Context context)
  {
    // The name is cached on the first call: it is app_name, a space and getMainVersion(). Later
    // calls return it unchanged and ignore their context argument.
    if (this.mAppName == null)
      this.mAppName = (context.getString(R.string.app_name) + " " + getMainVersion());
    return this.mAppName;
  }

  public Uri getLogEntryUri()
  {
    return Uri.parse("content://" + getPackageName() + "/" + LogEntry.class.getSimpleName());
  }

  public Uri getFeedUri(String feedName)
  {
    // feedName is inserted without escaping, so a name that contains slashes produces several path
    // segments.
    return Uri.parse("content://" + getPackageName() + "/" + feedName);
  }

  public String getServerUrl()
  {
    String str;
    switch (this.serverEnv)
    {
    case Production:
      str = "https://sync.service.example/";
      break;
    case Sandbox:
      str = "http://sync.sandbox.service.example/";
      break;
    case Local:
      // If serverEnv is Local while localServer is null, the concatenation puts the text null in
      // place of the host.
      str = "http://" + this.localServer + "/~devuser/app_sync/app/comms/";
      break;
    default:
      // None of the three constants reaches this default, and a null serverEnv throws
      // NullPointerException at the switch instead.
      str = null;
    }
    return str;
  }

  public String getWebServerUrl()
  {
    String str;
    switch (this.serverEnv)
    {
    case Production:
      str = "https://service.example/";
      break;
    case Sandbox:
      str = "http://sandbox.service.example/";
      break;
    case Local:
      str = "http://" + this.localServer + "/";
      break;
    default:
      str = null;
    }
    return str;
  }

  public String getAPIServerUrl()
  {
    String str;
    switch (this.serverEnv)
    {
    case Production:
      str = "https://api.service.example/";
      break;
    // Sandbox uses the same base here as in the web and external-image getters.
    case Sandbox:
      str = "http://sandbox.service.example/";
      break;
    case Local:
      str = "http://" + this.localServer + "/";
      break;
    default:
      str = null;
    }
    return str;
  }

  public String getImageAPIServerUrl()
  {
    String str;
    switch (this.serverEnv)
    {
    case Production:
      str = "https://gi-cdn.images.example/";
      break;
    case Sandbox:
      // Unlike the bare Production base, the Sandbox and Local image URLs end in an endpoint path
      // with no trailing slash.
      str = "http://sync.sandbox.service.example/get_image";
      break;
    case Local:
      str = "http://" + this.localServer + "/~devuser/app_sync/app/comms/getimage.php";
      break;
    default:
      str = null;
    }
    return str;
  }

  public String getExternalImageAPIServerUrl()
  {
    String str;
    switch (this.serverEnv)
    {
    case Production:
      str = "https://gs-cdn.images.example/";
      break;
    case Sandbox:
      str = "http://sandbox.service.example/";
      break;
    case Local:
      str = "http://" + this.localServer + "/";
      break;
    default:
      str = null;
    }
    return str;
  }

  /**
   * Unlike WEBSITE_URL, this value has no trailing slash, so callers who join a path onto it must
   * add the slash themselves.
   */
  public String getWebSite()
  {
    return "http://service.example";
  }

  public File getFeedDir()
  {
    // The directory and any missing parents are created on first use, and the File is returned
    // whether or not mkdirs succeeded.
    File feedDir = new File(getCacheDir(), "feed");
    if (!feedDir.exists())
      feedDir.mkdirs();
    return feedDir;
  }

  public int getServerConnectionRetryCount()
  {
    return 3;
  }

  public boolean shouldMovePhotoToCacheAfterSync()
  {
    return true;
  }

  public static enum ServerEnv
  {
    Production,
    Sandbox,
    Local
  }
}
