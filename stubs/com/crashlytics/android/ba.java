// Stand-in for the Crashlytics SDK's logger: writes to the device log only.
package com.crashlytics.android;

import android.util.Log;

final class ba
{
  static void b(String message, Throwable throwable)
  {
    Log.e("Crashlytics", message, throwable);
  }
}
