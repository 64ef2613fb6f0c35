/*
 * Lists the preferences of mFile under a message and edits one when its row is tapped. Checkboxes
 * toggle a boolean in the app's shared preferences. Text, number and password fields open an input
 * dialog backed by LibIMC.getprop and setprop. Lists open a single-choice dialog that stores the
 * chosen entry value. After each change the PreferenceAdapter is notified so the row shows the new
 * value. Checkboxes whose uses mention "boot" also register or unregister mFile's URL with LibIMC.
 */
package com.evrimex.sayler.mediacenter.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.PreferenceAdapter;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.Preference;

import java.util.ArrayList;

public class SetupFragment extends BaseFragment {
	@Override
	public int getViewId() {
		return FileItemList.VIEW_SETUP;
	}

	// Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings, container,
				false);
		TextView message = (TextView) root.findViewById(R.id.message);
		ListView listView = (ListView) root.findViewById(R.id.list);
		final Context context = getActivity();
		message.setText(mFile.getMessage());
		// The adapter is read back from the parent view on each tap, so the listener works on
		// whichever PreferenceAdapter is attached.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					int position, long id) {
				final PreferenceAdapter adapter = (PreferenceAdapter) parent
						.getAdapter();
				final Preference pref = (Preference) adapter.getItem(position);
				final SharedPreferences shared = Mediacenter
						.getAppPreferences();
				switch (pref.getType()) {
				case Preference.TYPE_CHECKBOX:
					// A key that has never been stored counts as false.
					boolean value = shared.getBoolean(pref.getName(), false);
					String uses = String.valueOf(pref.getUses());
					// Switching a boot-related option on needs confirmation: only after OK is it
					// registered with LibIMC and stored as true, and cancelling leaves it off.
					// Switching it off, or toggling any other checkbox, takes effect at once.
					if (!value && uses.contains("boot")) {
						new AlertDialogBuilder(context)
								.addDimBehind()
								.setMessage(R.string.run_in_background)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												LibIMC.addRunable(
														mFile.getURL(),
														pref.getName());
												SharedPreferences.Editor editor = shared
														.edit();
												editor.putBoolean(
														pref.getName(), true);
												editor.apply();
												adapter.notifyDataSetChanged();
											}
										})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										}).show();
					} else {
						SharedPreferences.Editor editor = shared.edit();
						editor.putBoolean(pref.getName(), !value);
						editor.apply();
						adapter.notifyDataSetChanged();
						// value holds the old state, so this unregisters a boot option that has
						// just been switched off.
						if (value && uses.contains("boot"))
							LibIMC.removeRunable(mFile.getURL(),
									pref.getName());
					}
					break;
				case Preference.TYPE_TEXT:
				case Preference.TYPE_NUMBER:
				case Preference.TYPE_PASSWORD:
					final EditText edit = new EditText(context);
					// The dialog's input type depends on the preference type; password fields are
					// text with hidden characters.
					switch (pref.getType()) {
					case Preference.TYPE_TEXT:
						edit.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
					case Preference.TYPE_NUMBER:
						edit.setInputType(InputType.TYPE_CLASS_NUMBER);
						break;
					case Preference.TYPE_PASSWORD:
						edit.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						break;
					}
					// The current value comes from LibIMC rather than the shared preferences, and
					// a null or empty result falls back to the preference default.
					String data = LibIMC.getprop(pref.getName(),
							pref.isEncrypted());
					edit.setText(TextUtils.isEmpty(data) ? pref.getDefault()
							: data);
					new AlertDialogBuilder(context)
							.addDimBehind()
							.setTitle(pref.getLabel())
							.setIcon(R.drawable.ic_action_keyboard)
							.setView(edit)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// The entered text is stored through LibIMC, with the
											// preference's encryption flag, and null is passed
											// when the field has no text.
											LibIMC.setprop(
													pref.getName(),
													edit.getText() != null ? edit
															.getText()
															.toString()
															: null,
													pref.isEncrypted());
											adapter.notifyDataSetChanged();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).show();
					break;
				case Preference.TYPE_LIST:
					final ArrayList<Preference.Entry> entries = pref
							.getEntries();
					// A list preference without entries does nothing when tapped.
					if (entries != null) {
						// Preselects the entry matching the stored value or the default. With no
						// match the first entry stays selected. For entry values a, b, c and
						// stored "b", checkedItem is 1.
						String selected = shared.getString(pref.getName(),
								pref.getDefault());
						int checkedItem = 0;
						String labels[] = new String[entries.size()];
						for (int i = 0; i < entries.size(); i++) {
							Preference.Entry entry = entries.get(i);
							labels[i] = entry.label;
							if (selected != null && selected.equals(entry.value))
								checkedItem = i;
						}
						new AlertDialogBuilder(context)
								.addDimBehind()
								.setTitle(pref.getLabel())
								.setSingleChoiceItems(labels, checkedItem,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Picking an entry closes the dialog and saves that
												// entry's value under the preference name at once,
												// with no OK step.
												dialog.cancel();
												SharedPreferences.Editor editor = shared
														.edit();
												editor.putString(
														pref.getName(),
														entries.get(which).value);
												editor.apply();
												adapter.notifyDataSetChanged();
											}
										}).show();
					}
					break;
				}
			}
		});
		listView.setAdapter(new PreferenceAdapter(context, mFile));
		// Restores the position given by getSelectedItemPosition before the list takes focus.
		listView.setSelection(getSelectedItemPosition());
		listView.requestFocus();
		return root;
	}
}
