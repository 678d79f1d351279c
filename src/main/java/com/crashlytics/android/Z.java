package com.crashlytics.android;

import java.util.Date;

final class Z
  implements Runnable
{
  private F d;
  private Date a;
  private Thread b;
  private Throwable c;

  Z(F paramCrashController, Date paramDate, Thread paramThread, Throwable paramThrowable)
  {
    this.d = paramCrashController;
    this.a = paramDate;
    this.b = paramThread;
    this.c = paramThrowable;
  }

  public final void run()
  {
    // The flag is read when the task runs, not when it is created, so setting it before then skips
    // the call.
    if (!this.d.m.get())
      F.access$6100(this.d, this.a, this.b, this.c);
  }
}
