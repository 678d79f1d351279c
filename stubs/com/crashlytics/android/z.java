// Stand-in for the Crashlytics SDK's negative prompt button: does nothing.
package com.crashlytics.android;

import android.content.DialogInterface;

final class z
  implements DialogInterface.OnClickListener
{
  z(x prompt)
  {
  }

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
