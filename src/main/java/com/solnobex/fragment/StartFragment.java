package com.solnobex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnobex.R;
import com.solnobex.activity.FragmentController;

/**
 * Root of the start tab, the screen the app opens on. A new spike is started with the centre
 * button over this tab.
 */
public class StartFragment extends BaseSolnobexFragment {

	public StartFragment(FragmentController fragmentController) {
		super(fragmentController);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setContentView(R.layout.start);
		return mContainer;
	}
}
