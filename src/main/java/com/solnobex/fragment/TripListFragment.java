package com.solnobex.fragment;

import com.solnobex.activity.FragmentController;

/**
 * Registered under its tag in MainActivity; nothing navigates to it yet, so it shows the empty
 * fragment container.
 */
public class TripListFragment extends BaseSolnobexFragment {

	public TripListFragment(FragmentController fragmentController) {
		super(fragmentController);
	}
}
