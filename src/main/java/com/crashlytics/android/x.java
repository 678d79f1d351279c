package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

final class x
  implements Runnable
{
  private Activity c;
  final Crashlytics b;
  private ay e;
  final D a;
  private ak d;

  x(Crashlytics paramCrashlytics, Activity paramActivity, D paramPromptSettings, ak paramPromptText, ay paramPromptOptions)
  {
    this.b = paramCrashlytics;
    this.c = paramActivity;
    this.a = paramPromptSettings;
    this.d = paramPromptText;
    this.e = paramPromptOptions;
  }

  /**
   * Builds and shows an AlertDialog, so this must run on a thread with a Looper, normally the UI
   * thread.
   */
  public final void run()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.c);
    y localNeutralClickListener = new y(this);
    float f = this.c.getResources().getDisplayMetrics().density;
    // The same screen density f is passed to every padding computation in this method.
    int i = Crashlytics.access$5600(this.b, f, 5);
    TextView localTextView = new TextView(this.c);
    // 15 is WEB_URLS(1) | EMAIL_ADDRESSES(2) | PHONE_NUMBERS(4) | MAP_ADDRESSES(8), so every link
    // kind becomes clickable.
    localTextView.setAutoLinkMask(15);
    localTextView.setText(this.d.b());
    localTextView.setTextAppearance(this.c, android.R.style.TextAppearance_Medium);
    localTextView.setPadding(i, i, i, i);
    localTextView.setFocusable(false);
    ScrollView localScrollView = new ScrollView(this.c);
    // Padding arguments are left, top, right, bottom: 14, 2, 10, 12.
    localScrollView.setPadding(Crashlytics.access$5600(this.b, f, 14), Crashlytics.access$5600(this.b, f, 2), Crashlytics.access$5600(this.b, f, 10), Crashlytics.access$5600(this.b, f, 12));
    localScrollView.addView(localTextView);
    // The dialog is not cancelable. The neutral button is always added, so there is always at
    // least one way to dismiss it.
    localBuilder.setView(localScrollView).setTitle(this.d.a()).setCancelable(false).setNeutralButton(this.d.c(), localNeutralClickListener);
    // The negative button appears only when e.d is set.
    if (this.e.d)
    {
      z localNegativeClickListener = new z(this);
      localBuilder.setNegativeButton(this.d.e(), localNegativeClickListener);
    }
    // The positive button appears only when e.f is set.
    if (this.e.f)
    {
      A localPositiveClickListener = new A(this);
      localBuilder.setPositiveButton(this.d.d(), localPositiveClickListener);
    }
    localBuilder.show();
  }
}
