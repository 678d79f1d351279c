/*
 * Base for the app's fragments. It keeps a FragmentController for subclasses, gives each instance
 * an empty arguments Bundle, hides the activity's indeterminate progress indicator on start and
 * hands out the activity's loader manager.
 */
package com.solnobex.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.solnobex.activity.FragmentController;
import com.cybemex.common.activity.BaseFragment;

public class BaseSolnobexFragment extends BaseFragment {

	private FragmentController mFragmentController;
	
	protected FragmentController getFragmentController() {
		return mFragmentController;
	}
	
	public BaseSolnobexFragment(FragmentController fragmentController) {
		super();
		mFragmentController = fragmentController;
		setArguments(new Bundle());
	}

	@Override
	public void onStart() {
		super.onStart();
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public LoaderManager getLoaderManager() {
		// Returning the activity's manager shares loaders with the activity and its other
		// fragments, and it needs an attached activity.
		return getActivity().getSupportLoaderManager();
	}
}
