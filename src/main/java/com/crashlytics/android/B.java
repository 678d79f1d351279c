/*
 * Runs the startup work for a Crashlytics instance in a(), inherited from i. It passes the stored
 * context and float b to Crashlytics.access$5800, then calls crashlytics.h.e(). Any Exception is
 * logged through ba.b instead of being rethrown.
 */
package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class B extends i
{
  private Crashlytics crashlytics;
  private Context context;
  private float b;
  private CountDownLatch latch;

  B(Crashlytics crashlytics, Context context, float b, CountDownLatch latch)
  {
    this.crashlytics = crashlytics;
    this.context = context;
    this.b = b;
    this.latch = latch;
  }

  public final void a()
  {
    try
    {
      Crashlytics.access$5800(this.crashlytics, this.context, this.b);
      this.crashlytics.h.e();
      return;
    }
    catch (Exception e)
    {
      ba.b("Problem encountered during Crashlytics initialization.", e);
    }
    finally
    {
      // Counting down in finally releases any thread waiting on this latch whether the work
      // succeeded or threw.
      this.latch.countDown();
    }
  }
}
