/*
 * Builds and shows an alert dialog on the stored activity. The body text from promptText.b() goes
 * into a TextView that auto-links every Linkify type, wrapped in a padded ScrollView. The dialog
 * always has a title and a neutral button, and it can't be cancelled. Negative and positive
 * buttons are added only when the matching promptOptions flags are set, and each listener is built
 * from this object.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

final class x
  implements Runnable
{
  private Activity activity;
  /**
   * Unlike the other fields, b and a are not private, so other classes in this package can read
   * them through the instance given to each listener.
   */
  final Crashlytics b;
  private ay promptOptions;
  final D a;
  private ak promptText;

  x(Crashlytics crashlytics, Activity activity, D promptSettings, ak promptText, ay promptOptions)
  {
    this.b = crashlytics;
    this.activity = activity;
    this.a = promptSettings;
    this.promptText = promptText;
    this.promptOptions = promptOptions;
  }

  public final void run()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    y neutralClickListener = new y(this);
    float density = this.activity.getResources().getDisplayMetrics().density;
    // The same screen density is passed to every padding computation in this method.
    int padding = Crashlytics.access$5600(this.b, density, 5);
    TextView textView = new TextView(this.activity);
    textView.setAutoLinkMask(Linkify.ALL);
    textView.setText(this.promptText.b());
    textView.setTextAppearance(this.activity, android.R.style.TextAppearance_Medium);
    textView.setPadding(padding, padding, padding, padding);
    textView.setFocusable(false);
    ScrollView scrollView = new ScrollView(this.activity);
    // Arguments are in setPadding order (left 14, top 2, right 10, bottom 12), each scaled through
    // access$5600 with the same density.
    scrollView.setPadding(Crashlytics.access$5600(this.b, density, 14), Crashlytics.access$5600(this.b, density, 2), Crashlytics.access$5600(this.b, density, 10), Crashlytics.access$5600(this.b, density, 12));
    scrollView.addView(textView);
    // With setCancelable(false), the back key and outside taps don't dismiss the dialog, so it
    // closes only through one of its buttons.
    builder.setView(scrollView).setTitle(this.promptText.a()).setCancelable(false).setNeutralButton(this.promptText.c(), neutralClickListener);
    // The negative button appears only when promptOptions.d is set.
    if (this.promptOptions.d)
    {
      builder.setNegativeButton(this.promptText.e(), new z(this));
    }
    // The positive button appears only when promptOptions.f is set.
    if (this.promptOptions.f)
    {
      builder.setPositiveButton(this.promptText.d(), new A(this));
    }
    builder.show();
  }
}
