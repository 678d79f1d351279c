// Stand-in for the Crashlytics SDK's neutral prompt button: does nothing.
package com.crashlytics.android;

import android.content.DialogInterface;

final class y
  implements DialogInterface.OnClickListener
{
  y(x prompt)
  {
  }

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
