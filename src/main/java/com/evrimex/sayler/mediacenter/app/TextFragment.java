/*
 * Displays the text of an asset file in a scrollable, padded, monospace TextView. The asset name
 * comes from the "URL" argument set by newFragment or, after recreation, from the saved state.
 * onSaveInstanceState writes the name back under the same key.
 */
package com.evrimex.sayler.mediacenter.app;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;

import java.io.InputStream;

public class TextFragment extends BaseFragment {
	private String mFileName;

	public static TextFragment newFragment(String url) {
		Bundle args = new Bundle();
		args.putString("URL", url);
		TextFragment fragment = new TextFragment();
		fragment.setArguments(args);
		return fragment;
	}

	// Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView textView = new TextView(getActivity());
		textView.setBackgroundResource(R.drawable.foreground);
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.normal_text_size));
		textView.setTypeface(Typeface.MONOSPACE);
		int border = getResources().getDimensionPixelSize(R.dimen.long_padding);
		textView.setPadding(border, border, border, border);
		// Saved state takes precedence over the arguments; with neither, mFileName stays null and
		// the view is left empty.
		if (savedInstanceState != null) {
			mFileName = savedInstanceState.getString("URL");
		} else if (getArguments() != null) {
			mFileName = getArguments().getString("URL");
		}
		if (mFileName != null) {
			AssetManager assetManager = getActivity().getAssets();
			try {
				InputStream inputStream = assetManager.open(mFileName);
				// The buffer is sized from available(), and only the size bytes actually read are
				// decoded with the platform default charset.
				byte[] buffer = new byte[inputStream.available()];
				int size = inputStream.read(buffer);
				inputStream.close();
				textView.setText(new String(buffer, 0, size));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return textView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("URL", mFileName);
	}
}
