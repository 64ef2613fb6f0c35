package com.evrimex.sayler.mediacenter.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.ListAdapter;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;
import java.util.HashMap;

public class SourcesFragment extends BaseFragment {
	private ListAdapter mAdapter;
	/**
	 * App preferences, fetched once when the fragment is constructed.
	 */
	private SharedPreferences mShared = Mediacenter.getAppPreferences();
	private ArrayList<FileItem> mSources = new ArrayList<FileItem>();

	private void requestList() {
		// A fresh File is built and prepared on each call, so the items are read anew every time.
		File file = new File("sources://");
		file.prepare();
		ArrayList<FileItem> list = file.getItems();
		// A null item list leaves the current rows and checks unchanged.
		if (list != null) {
			mSources.clear();
			mSources.addAll(list);
			// With nothing stored, the built-in default path is the one treated as chosen.
			String source = mShared.getString("source",
					"http://www.teleguide.info/download/new3/xmltv.xml.gz");
			for (FileItem item : mSources) {
				// Every item whose path equals the stored source is checked, and all others are
				// unchecked.
				item.setChecked(source.equals(item.getPath()));
			}
			mAdapter.setItems(mSources);
			mAdapter.notifyDataSetChanged();
		}
	}

	// Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_sources, container,
				false);
		View add = root.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText edit = new EditText(getActivity());
				edit.setInputType(InputType.TYPE_CLASS_TEXT);
				new AlertDialogBuilder(getActivity())
						.setTitle(R.string.source)
						.setView(edit)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										HashMap<String, String> data = new HashMap<String, String>();
										data.put("url",
												edit.getText() != null ? edit
														.getText().toString()
														: null);
										// Sends the entered text under the "url" key with index 0,
										// or null when the field has no text.
										LibIMC.set("sources://", 0, data);
										requestList();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).show();
			}
		});
		ListView listView = (ListView) root.findViewById(R.id.list);
		mAdapter = new ListAdapter(getActivity(), mSources, false);
		mAdapter.setEditing(true);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileItem file = mSources.get(position);
				// Tapping the row that is already checked changes nothing and writes nothing.
				if (!file.isChecked()) {
					for (FileItem item : mSources)
						item.setChecked(false);
					file.setChecked(true);
					SharedPreferences.Editor editor = mShared.edit();
					editor.putString("source", file.getPath());
					editor.apply();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileItem file = mSources.get(position);
				LibIMC.remove("sources://", file.getId());
				requestList();
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});
		requestList();
		listView.setFocusable(true);
		listView.requestFocus();
		listView.setSelection(0);
		return root;
	}

	@Override
	public void onDestroyView() {
		mSources.clear();
		mAdapter = null;
		super.onDestroyView();
	}
}
