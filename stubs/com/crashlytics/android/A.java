// Stand-in for the Crashlytics SDK's positive prompt button: does nothing.
package com.crashlytics.android;

import android.content.DialogInterface;

final class A
  implements DialogInterface.OnClickListener
{
  A(x prompt)
  {
  }

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
