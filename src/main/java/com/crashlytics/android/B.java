package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the startup work once and always releases the latch, so a thread waiting on it is never
 * left blocked.
 */
final class B extends i
{
  private Crashlytics d;
  private Context a;
  private float b;
  private CountDownLatch c;

  B(Crashlytics paramCrashlytics, Context paramContext, float paramFloat, CountDownLatch paramCountDownLatch)
  {
    this.d = paramCrashlytics;
    this.a = paramContext;
    this.b = paramFloat;
    this.c = paramCountDownLatch;
  }

  public final void a()
  {
    try
    {
      // Any exception from these two calls is logged and swallowed, not rethrown, so startup
      // continues without them.
      Crashlytics.access$5800(this.d, this.a, this.b);
      this.d.h.e();
      return;
    }
    catch (Exception localException)
    {
      ba.b("Problem encountered during Crashlytics initialization.", localException);
    }
    finally
    {
      // Runs after the early return as well as after a caught exception, so the count always drops
      // by one.
      this.c.countDown();
    }
  }
}
