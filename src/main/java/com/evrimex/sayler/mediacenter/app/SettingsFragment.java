/*
 * Shows a padded frame with the id R.id.nav_settings, whose content is replaced by a new
 * PreferencesFragment each time the fragment starts.
 */
package com.evrimex.sayler.mediacenter.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrimex.sayler.mediacenter.R;

public class SettingsFragment extends BaseFragment {
	@Override
	public int getMenuId() {
		return R.id.nav_settings;
	}

	// Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		root.setId(R.id.nav_settings);
		int border = getResources().getDimensionPixelSize(R.dimen.long_padding);
		root.setPadding(border, border, border, border);
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The frame gets its id in onCreateView so that this replace has a container to target.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.nav_settings, new PreferencesFragment()).commit();
	}
}
