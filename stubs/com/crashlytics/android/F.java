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

  void a(Object result)
  {
  }

  static Object access$5900(F controller, n value)
  {
    return null;
  }

  static void access$5700(F controller, Date date, Thread thread, Throwable throwable)
  {
  }

  static void access$6100(F controller, Date date, Thread thread, Throwable throwable)
  {
  }
}
