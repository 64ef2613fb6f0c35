/*
 * Shows the settings of one plugin, identified by the package path passed in the PACKAGE intent
 * extra. LibIMC resolves the path to a plugin id and label. It then receives this activity in
 * addPluginPreferences, and each add method here appends one preference to mScreen. Every key is
 * prefixed with the plugin id, so many plugins can share the default preferences file without
 * clashing. Summaries are refreshed after the screen is built and on every preference change. If
 * the id cannot be resolved, the activity finishes at once.
 */
package com.evrimex.sayler.mediacenter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

public class PreferencesPlg extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Intent extra key carrying the plugin package path.
     */
    public final static String PACKAGE = "PACKAGE";
    private String mId    = null;
    private String mLabel = null;
    private PreferenceScreen mScreen;
    private SharedPreferences mShared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get package path
        String path = getIntent().getStringExtra(PACKAGE);
        // A null id means the path is not a known plugin, and nothing else is set up.
        mId = LibIMC.getPluginId(path);
        if (mId == null) {
            finish();
        } else {
            // get plugin label
            mLabel = LibIMC.getPluginLabel(path);
            setTitle(getString(R.string.settings) + " / " + mLabel);

            // create preference screen
            mScreen = getPreferenceManager().createPreferenceScreen(this);

            // add preferences from package
            LibIMC.addPluginPreferences(path, this);
            setPreferenceScreen(mScreen);

            // register shared preferences change listener
            mShared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // mShared is assigned before refresh because refresh reads stored values through it.
            mShared.registerOnSharedPreferenceChangeListener(this);

            // refresh
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // mShared stays null when onCreate finished early for an unknown plugin.
        if (mShared != null)
            mShared.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    protected void addEditText(String key, String title,
            String type, String defval, String summary) {

        EditTextPreference editPref = new EditTextPreference(this);

        // For example, id radio and key url give the stored key radio_url.
        editPref.setKey(mId + "_" + key);
        editPref.setDialogTitle(title);
        editPref.setTitle(title);
        editPref.setDefaultValue(defval);

        // Any type other than password or number keeps the default text input.
        if (type.equals("password"))
            editPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else if (type.equals("number"))
            editPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        // refresh, run right after the screen is built, replaces this summary with the stored
        // value, or with asterisks for a password.
        editPref.setSummary(summary);
        mScreen.addPreference(editPref);
    }

    protected void addCheckBox(String key, String title, boolean defval, String summary) {
        CheckBoxPreference checkPref = new CheckBoxPreference(this);
        checkPref.setKey   (mId + "_" + key);
        checkPref.setTitle (title);
        // Check boxes are never touched by refresh, so this summary stays as given.
        checkPref.setDefaultValue(defval);
        checkPref.setSummary(summary);
        mScreen.addPreference(checkPref);
    }

    protected void addListPreference(String key, String title,
            String[] entries, String[] values, String defval, String summary) {

        ListPreference listPref = new ListPreference(this);

        listPref.setKey(mId + "_" + key);
        listPref.setDialogTitle(title);
        listPref.setTitle(title);
        listPref.setEntries(entries);
        listPref.setEntryValues(values);
        listPref.setDefaultValue(defval);
        listPref.setSummary(summary);

        mScreen.addPreference(listPref);
    }

    // refresh preferences summary
    private void refresh() {
        // Only direct children of the screen are visited.
        for (int i = 0; i < mScreen.getPreferenceCount(); ++i) {
            Preference p = mScreen.getPreference(i);
            // The exact class is compared, so subclasses of EditTextPreference or ListPreference
            // are skipped.
            if (EditTextPreference.class.equals(p.getClass())) {
                EditTextPreference edit = (EditTextPreference) p;
                // Password fields are recognized by the variation bit set in addEditText. A number
                // field has input type 0x02, and 0x02 & 0x80 is 0, so its stored value is shown.
                if ((edit.getEditText().getInputType()
                        & InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    edit.setSummary("**********");
                } else
                    edit.setSummary(mShared.getString(edit.getKey(), null));
            } else if (ListPreference.class.equals(p.getClass())) {
                ListPreference lp = (ListPreference) p;

                // With no stored value, the summary passed to addListPreference stays.
                String val = mShared.getString(lp.getKey(), null);
                if (val != null) {
                    CharSequence[] entries = lp.getEntries();
                    CharSequence[] values = lp.getEntryValues();

                    // Assumes values holds at least as many items as entries.
                    for (int max = entries.length, j = 0; j < max; ++j) {
                        // The summary shows the readable entry for the stored value. For example,
                        // a value found at index 2 shows entries[2], and a value with no match
                        // leaves the summary unchanged.
                        if (val.equals(values[j])) {
                            lp.setSummary(entries[j]);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change, from this plugin or another, re-reads all summaries.
        refresh();
    }
}
