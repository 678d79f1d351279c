package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u
  implements E
{
  private Crashlytics b;
  private Context a;

  u(Crashlytics paramCrashlytics, Context paramContext)
  {
    this.b = paramCrashlytics;
    this.a = paramContext;
  }

  public final Object a(aT paramPromptInfo)
  {
    // Delegates only when the context is an Activity and b.m() holds. Otherwise it answers true
    // without delegating.
    if ((this.a instanceof Activity) && (this.b.m()))
      return Crashlytics.access$5900(this.b, (Activity)this.a, paramPromptInfo.c);
    return Boolean.valueOf(true);
  }
}
