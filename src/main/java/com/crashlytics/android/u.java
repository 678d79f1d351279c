package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u
  implements E
{
  private Crashlytics crashlytics;
  private Context context;

  u(Crashlytics crashlytics, Context context)
  {
    this.crashlytics = crashlytics;
    this.context = context;
  }

  public final Object a(aT promptInfo)
  {
    // Delegates only when the context is an Activity and crashlytics.m() holds. Otherwise it answers true
    // without delegating.
    if ((this.context instanceof Activity) && (this.crashlytics.m()))
      return Crashlytics.access$5900(this.crashlytics, (Activity)this.context, promptInfo.c);
    return Boolean.TRUE;
  }
}
