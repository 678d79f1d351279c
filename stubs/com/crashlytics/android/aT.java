// Stand-in for the Crashlytics SDK's prompt info.
package com.crashlytics.android;

final class aT
{
  D c;
}
