/*
 * Runnable that calls controller.a with the result of F.access$5900(controller, n.a).
 */
package com.crashlytics.android;

final class O
  implements Runnable
{
  private F controller;

  O(F controller)
  {
    this.controller = controller;
  }

  public final void run()
  {
    this.controller.a(F.access$5900(this.controller, n.a));
  }
}
