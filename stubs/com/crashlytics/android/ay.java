// Stand-in for the Crashlytics SDK's prompt options: which buttons the prompt shows.
package com.crashlytics.android;

final class ay
{
  boolean d;
  boolean f;
}
