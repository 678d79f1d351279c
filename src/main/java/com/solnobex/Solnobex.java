/*
 * Application subclass whose onCreate fetches the shared Configuration and default
 * SharedPreferences and initialises Skyhook location lookup. It then sets loginType from stored
 * preferences and writes a note into the home directory if the note is not already there.
 * loginType is Off when there is no stored API key, Guest when pref_as_guest is true, and User
 * otherwise.
 */
package com.solnobex;

import android.app.Application;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybemex.common.util.LocationGetter;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Solnobex extends Application
{
  /**
   * Static and null at start, so one PendingIntent slot is shared across the process; nothing in
   * this class assigns it.
   */
  public static PendingIntent sAutoSyncSender = null;
  private Configuration mConf;
  private SharedPreferences mPref;

  public void onCreate()
  {
    this.mConf = Configuration.getInstance(this);
    this.mPref = PreferenceManager.getDefaultSharedPreferences(this);
    LocationGetter.initSkyhook(this);
    // When Utils.isEmptyString accepts the stored key, Off is chosen whatever pref_as_guest holds.
    if (Utils.isEmptyString(this.mPref.getString("pref_user_api_key", null)))
      this.mConf.loginType = Configuration.LoginType.Off;
    else if (this.mPref.getBoolean("pref_as_guest", false))
      this.mConf.loginType = Configuration.LoginType.Guest;
    else
      this.mConf.loginType = Configuration.LoginType.User;
    // Put a warning note into the home directory once
    File readme = new File(this.mConf.getHomeDir(), "readme.txt");
    // The note is written only while readme.txt is absent, so an existing file is left untouched.
    if (!readme.exists())
    {
      FileWriter writer = null;
      try
      {
        writer = new FileWriter(readme);
        writer.write(getString(R.string.msg_homeDirWarning));
        writer.flush();
      }
      catch (IOException e)
      {
        // The note is optional: the failure is logged and startup goes on.
        Log.e(e.getMessage(), e);
      }
      finally
      {
        // writer is still null here if the FileWriter constructor threw.
        Utils.closeStream(writer);
      }
    }
  }
}
