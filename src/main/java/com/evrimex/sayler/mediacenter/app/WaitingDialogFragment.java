/*
 * Shows a frameless progress indicator as a dialog fragment. The mDisplayed flag, set by show and
 * cleared in onDismiss, makes repeated show calls add it only once and makes dismiss act only
 * while it is shown. While cancelable, the back key dismisses it and notifies the
 * OnCanceledListener, if one is set.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrimex.sayler.mediacenter.R;

public class WaitingDialogFragment extends DialogFragment {
	protected static final String TAG = WaitingDialogFragment.class
			.getSimpleName();
	private boolean mDisplayed = false;
	private OnCanceledListener mOnCanceledListener;

	public interface OnCanceledListener {
		public void onCanceled();
	}

	@Override
	public void dismiss() {
		// dismiss calls made while the dialog is not shown are ignored.
		if (mDisplayed)
			super.dismiss();
	}

	// DialogFragment
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppThemePanel);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		View progress = inflater.inflate(R.layout.progress, container, false);
		// The progress view has a fixed size of 144 by 144 pixels inside the frame.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(144, 144);
		root.addView(progress, lp);
		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mDisplayed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set in onResume, when getDialog returns the created dialog.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (isCancelable() && keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					if (mOnCanceledListener != null)
						mOnCanceledListener.onCanceled();
					return true;
				}
				// Any other key, or back while not cancelable, returns false and is left to the
				// dialog's normal handling.
				return false;
			}
		});
	}

	public void setOnDialogCanceled(OnCanceledListener listener) {
		mOnCanceledListener = listener;
	}

	public void show(FragmentManager manager) {
		if (!mDisplayed) {
			mDisplayed = true;
			show(manager, TAG);
		}
	}
}
