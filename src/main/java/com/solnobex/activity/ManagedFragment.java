/*
 * Lets MainActivity notify a screen it is leaving and ask whether it needs login.
 */
package com.solnobex.activity;

public interface ManagedFragment {
    void onFragmentStackChanged();
    boolean needLogin();
}
