package com.crashlytics.android;

final class O
  implements Runnable
{
  private F a;

  O(F paramCrashController)
  {
    this.a = paramCrashController;
  }

  public final void run()
  {
    // The result computed from the controller and n.a is handed back to the same controller.
    this.a.a(F.access$5900(this.a, n.a));
  }
}
