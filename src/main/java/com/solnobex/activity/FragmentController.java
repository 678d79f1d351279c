/*
 * Contract through which screens drive the hosting activity: fetch the shared fragment for one of
 * the tag constants, move to it with or without history, go back, show or hide the tab bar and the
 * progress spinner, and borrow the single map view.
 */
package com.solnobex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.maps.MapView;

/**
 * FragmentController
 */
public interface FragmentController {
    // Tag for fragment
    String  TAG_MAP            = "tag_map";
    String  TAG_FEED           = "tag_feed";
    String  TAG_SPIKE          = "tag_spike";
    String  TAG_START          = "tag_start";
    String  TAG_LOGIN          = "tag_login";
    String  TAG_PROFILE        = "tag_profile";
    String  TAG_ADVANCE        = "tag_advance";
    String  TAG_TRIP_LIST      = "tag_trip_list";
    String  TAG_TRIP_FORM      = "tag_trip_form";
    String  TAG_FEATURED_SPIKE = "tag_featured_spike";
    String  TAG_WEB_VIEW       = "tag_web_view";

    Activity getActivity();
    MapView getMapView();
    Fragment getFragment(String tag);
    /**
     * With addToHistory false, all history is dropped and the target becomes the new root.
     */
    void navigateTo(String tag, Bundle arguments, boolean addToHistory);
    void navigateTo(String tag, Bundle arguments, boolean addToHistory, int transition);
    void showTabBar(boolean show);
    void goBack();
    void startIndeterminateProgressBar();
    void stopIndeterminateProgressBar();
}
