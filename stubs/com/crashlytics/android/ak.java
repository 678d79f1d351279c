// Stand-in for the Crashlytics SDK's prompt texts: title, message and button labels.
package com.crashlytics.android;

interface ak
{
  String a();

  String b();

  String c();

  String d();

  String e();
}
