// Stand-in for a Crashlytics SDK internal: answers a prompt.
package com.crashlytics.android;

interface E
{
  Object a(aT promptInfo);
}
