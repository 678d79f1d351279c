/*
 * Runnable that passes its stored date, thread and throwable to F.access$6100. It does this only
 * while controller.m.get() is false; once that flag is true, running it does nothing.
 */
package com.crashlytics.android;

import java.util.Date;

final class Z
  implements Runnable
{
  private F controller;
  private Date date;
  private Thread thread;
  private Throwable throwable;

  Z(F controller, Date date, Thread thread, Throwable throwable)
  {
    this.controller = controller;
    this.date = date;
    this.thread = thread;
    this.throwable = throwable;
  }

  public final void run()
  {
    if (!this.controller.m.get())
      F.access$6100(this.controller, this.date, this.thread, this.throwable);
  }
}
