// Stand-in for the Crashlytics crash-report SDK: start() does nothing and nothing is sent anywhere.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

public class Crashlytics
{
  F h = new F();

  public static void start(Context context)
  {
  }

  /** Whether to ask the user before sending a report: never, since none is sent. */
  boolean m()
  {
    return false;
  }

  static int access$5600(Crashlytics crashlytics, float density, int dp)
  {
    return (int)(dp * density + 0.5F);
  }

  static void access$5800(Crashlytics crashlytics, Context context, float b)
  {
  }

  /** The user's answer to the send prompt; the prompt is never shown, so the answer is yes. */
  static Boolean access$5900(Crashlytics crashlytics, Activity activity, D promptSettings)
  {
    return Boolean.TRUE;
  }
}
