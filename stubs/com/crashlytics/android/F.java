// Stand-in for the Crashlytics SDK's crash controller: records nothing.
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

final class F
{
  final AtomicBoolean m = new AtomicBoolean();

  void e()
  {
  }

  void a(Object paramObject)
  {
  }

  static Object access$5900(F paramCrashController, n paramn)
  {
    return null;
  }

  static void access$5700(F paramCrashController, Date paramDate, Thread paramThread, Throwable paramThrowable)
  {
  }

  static void access$6100(F paramCrashController, Date paramDate, Thread paramThread, Throwable paramThrowable)
  {
  }
}
