// Stand-in for a Crashlytics SDK internal: a Runnable whose work is a().
package com.crashlytics.android;

abstract class i
  implements Runnable
{
  abstract void a();

  public void run()
  {
    a();
  }
}
