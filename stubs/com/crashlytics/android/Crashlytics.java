// Stand-in for the Crashlytics crash-report SDK: start() does nothing and nothing is sent anywhere.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

public class Crashlytics
{
  F h = new F();

  public static void start(Context paramContext)
  {
  }

  /** Whether to ask the user before sending a report: never, since none is sent. */
  boolean m()
  {
    return false;
  }

  static int access$5600(Crashlytics paramCrashlytics, float paramDensity, int paramDp)
  {
    return (int)(paramDp * paramDensity + 0.5F);
  }

  static void access$5800(Crashlytics paramCrashlytics, Context paramContext, float paramFloat)
  {
  }

  /** The user's answer to the send prompt; the prompt is never shown, so the answer is yes. */
  static Boolean access$5900(Crashlytics paramCrashlytics, Activity paramActivity, D paramPromptSettings)
  {
    return Boolean.TRUE;
  }
}
