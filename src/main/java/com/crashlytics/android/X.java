package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Callable wrapper that defers one controller call taking a date, a thread and a throwable.
 */
final class X
  implements Callable
{
  private F d;
  private Date a;
  private Thread b;
  private Throwable c;

  X(F paramCrashController, Date paramDate, Thread paramThread, Throwable paramThrowable)
  {
    this.d = paramCrashController;
    this.a = paramDate;
    this.b = paramThread;
    this.c = paramThrowable;
  }

  public final Object call()
    throws Exception
  {
    // An exception thrown here reaches whoever invokes call(). The result is always null.
    F.access$5700(this.d, this.a, this.b, this.c);
    return null;
  }
}
