// Stand-in for a Crashlytics SDK internal: the value O hands to the crash controller.
package com.crashlytics.android;

final class n
{
  static final n a = new n();
}
