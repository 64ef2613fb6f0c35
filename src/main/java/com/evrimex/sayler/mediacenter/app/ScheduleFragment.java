/*
 * Shows a list of records from LibIMC and refreshes it every 3000 ms while the view exists.
 * requestList copies the latest records into mRecords, the list the RecordAdapter displays, then
 * reposts itself through mHandler. Tapping a row opens an action dialog whose choices call LibIMC
 * and refresh at once. The caption flag survives recreation through the saved state bundle.
 */
package com.evrimex.sayler.mediacenter.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.Record;
import com.evrimex.sayler.mediacenter.adapter.RecordAdapter;

import java.util.ArrayList;

public class ScheduleFragment extends BaseFragment {
	private static final String EXTRA_CAPTION = "CAPTION";
	private RecordAdapter mRecordAdapter;
	/**
	 * When true, the view gets a translucent dark background and a visible caption; set by
	 * setCaption and restored under EXTRA_CAPTION.
	 */
	private boolean mCaption = false;
	/**
	 * Shared with the adapter, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<Record> mRecords = new ArrayList<Record>();
	private Handler mHandler = new Handler();

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			requestList();
		}
	};

	private void requestList() {
		// Removing pending callbacks first keeps a single refresh scheduled when requestList is
		// also called from onCreateView or a dialog action.
		mHandler.removeCallbacks(mRunnable);
		ArrayList<Record> records = LibIMC.getRecords();
		// A null result keeps the previous rows on screen, and polling still continues.
		if (records != null) {
			mRecords.clear();
			mRecords.addAll(records);
			mRecordAdapter.notifyDataSetChanged();
		}
		mHandler.postDelayed(mRunnable, 3000);
	}

	// BaseFragment
	@Override
	public int getMenuId() {
		return R.id.nav_scheduler;
	}

	// Fragment
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mCaption = savedInstanceState.getBoolean(EXTRA_CAPTION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_scheduler, container,
				false);
		if (mCaption) {
			root.setBackgroundColor(0x9f000000);
			root.findViewById(R.id.fragment_scheduler_caption).setVisibility(
					View.VISIBLE);
		}
		ListView listView = (ListView) root
				.findViewById(R.id.fragment_scheduler_list);
		mRecordAdapter = new RecordAdapter(getActivity(), mRecords);
		listView.setAdapter(mRecordAdapter);
		listView.setOnItemClickListener(this);
		requestList();
		listView.setFocusable(true);
		listView.requestFocus();
		listView.setSelection(0);
		return root;
	}

	@Override
	public void onDestroyView() {
		// Must run before the adapter is set to null, or a pending refresh would call
		// notifyDataSetChanged on null.
		mHandler.removeCallbacksAndMessages(null);
		mRecords.clear();
		mRecordAdapter = null;
		super.onDestroyView();
	}

	// AdapterView.OnItemClickListener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final Record item = mRecords.get(position);
		AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
		builder.addDimBehind();
		builder.setTitle(R.string.action);
		// Cancel is offered unless the record is cancelling or cancelled; resume only for
		// cancelled records or states numbered at or above STATE_ERROR; remove always.
		if (item.state != Record.STATE_CANCEL
				&& item.state != Record.STATE_CANCELED) {
			builder.addItem(R.drawable.ic_action_cancel, R.string.cancel, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LibIMC.cancelRecord(item.id);
							requestList();
						}
					});
		}
		if (item.state == Record.STATE_CANCELED
				|| item.state >= Record.STATE_ERROR) {
			builder.addItem(R.drawable.ic_action_refresh, R.string.resume, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LibIMC.resumeRecord(item.id);
							requestList();
						}
					});
		}
		builder.addItem(R.drawable.ic_action_remove, R.string.remove, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LibIMC.removeRecord(item.id);
						requestList();
					}
				});
		builder.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_CAPTION, mCaption);
	}

	/**
	 * Returns this for chaining; it must be called before onCreateView to affect the layout.
	 */
	public ScheduleFragment setCaption() {
		mCaption = true;
		return this;
	}
}
