/*
 * Callable that hands its stored date, thread and throwable to F.access$5700 on the stored
 * controller. It returns null, so it fits wherever a Callable is required but yields no value.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class X
  implements Callable
{
  private F controller;
  private Date date;
  private Thread thread;
  private Throwable throwable;

  X(F controller, Date date, Thread thread, Throwable throwable)
  {
    this.controller = controller;
    this.date = date;
    this.thread = thread;
    this.throwable = throwable;
  }

  public final Object call()
    throws Exception
  {
    F.access$5700(this.controller, this.date, this.thread, this.throwable);
    return null;
  }
}
