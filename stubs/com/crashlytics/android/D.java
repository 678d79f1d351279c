// Stand-in for the Crashlytics SDK's prompt settings.
package com.crashlytics.android;

final class D
{
}
