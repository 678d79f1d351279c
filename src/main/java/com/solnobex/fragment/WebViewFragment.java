/*
 * Opens a URL passed in the fragment arguments in a WebView with JavaScript turned on. Before
 * loading, it appends the stored user id, API key and app locale as query parameters. A progress
 * bar is shown in place of the WebView until the page finishes loading. On a load error it reports
 * the error and navigates back.
 */
package com.solnobex.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solnobex.R;
import com.solnobex.activity.ControllerArguments;
import com.solnobex.activity.FragmentController;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.Utils;

public class WebViewFragment extends BaseSolnobexFragment {

  private WebView mWebView;
  private ProgressBar mProgressBar;
  private SharedPreferences mPref;

  public WebViewFragment(FragmentController fragmentController) {
    super(fragmentController);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    setContentView(R.layout.webview);
    // The close button in the shared webview layout is hidden here, so leaving this screen goes
    // through the fragment controller's back navigation.
    findViewById(R.id.btn_close).setVisibility(View.GONE);
    mWebView = (WebView) findViewById(R.id.webview);


    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setWebViewClient(mWebViewClient);

    mProgressBar = (ProgressBar) findViewById(R.id.progress_webview);

    return mContainer;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The URL is built here rather than in onCreateView because it needs the arguments and
    // preferences together; each part is added only when it is non-empty.
    final StringBuilder url = new StringBuilder(ControllerArguments.getWebUrl(getArguments()));

    final String userId = mPref.getString("pref_user_id", null);
    if (!Utils.isEmptyString(userId)) {
      url.append("&user_id=").append(userId);
    }
    final String userAPIKey = mPref.getString("pref_user_api_key", null);
    if (!Utils.isEmptyString(userAPIKey)) {
      url.append("&user_api_key=").append(userAPIKey);
    }

    final String localeTag = getString(R.string.app_locale);
    if (!Utils.isEmptyString(localeTag)) {
      url.append("&lang=").append(localeTag);
    }

    // Without a query part yet, the first appended '&' has to start it
    if (url.indexOf("?") < 0) {
      // Example: a base of "path/page" with user id 7 and locale en becomes
      // "path/page&user_id=7&lang=en", and this step turns it into "path/page?user_id=7&lang=en".
      int firstAMP = url.indexOf("&");
      if (firstAMP >= 0) {
        url.replace(firstAMP, firstAMP + 1, "?");
      }
    }

    mProgressBar.setVisibility(View.VISIBLE);
    mProgressBar.bringToFront();
    // The WebView stays hidden behind the progress bar until onPageFinished shows it.
    mWebView.setVisibility(View.GONE);
    mWebView.loadUrl(url.toString());
    // Only the argument URL is logged, without the parameters appended above.
    Log.d("Loading url to webview :: %s", ControllerArguments.getWebUrl(getArguments()));
  }

  private WebViewClient mWebViewClient = new WebViewClient() {

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The failing URL carries the user id and API key, so it is left out of the log and toast.
      String errorMsg = String.format("Open url failed with error code %d. %s", errorCode, description);
      Log.e(errorMsg);
      Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
      // On any load error the user is returned to the previous screen, so a blank or partly loaded
      // page is never left open.
      getFragmentController().goBack();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Runs for each finished load, so later page loads show the view and hide the progress bar
      // again.
      mWebView.setVisibility(View.VISIBLE);
      mWebView.requestFocus(View.FOCUS_DOWN);
      mProgressBar.setVisibility(View.GONE);
    }

  };
}
