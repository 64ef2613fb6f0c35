/*
 * Shows the app settings screen and keeps the summaries of the listed preferences equal to their
 * current values. invalidateSummary refreshes every listed summary when the screen is created, and
 * onSharedPreferenceChanged refreshes only the changed key. The "source" entry opens a
 * SourcesFragment on the back stack. The web server password is edited in its own dialog and
 * stored through LibIMC.
 */
package com.evrimex.sayler.mediacenter.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;

public class PreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Pairs of key and default: even indexes hold keys, and the following odd index holds the text
     * shown when nothing is stored. Each key's findPreference result is used without a null check,
     * so each key must exist in R.xml.preferences.
     */
    static final String[] sValues = {
            "udpxy_server", "192.168.0.1",
            "udpxy_port", "8080",
            "source", "http://www.teleguide.info/download/new3/xmltv.xml.gz",
            "resume_limit", "7",
            "file_caching", "1500",
            "network_caching", "300",
            "photo_interval", "3",
            "webserver_username", "admin",
            "webserver_port", "8081"
    };
    /**
     * Each key is cast to ListPreference, and its summary shows the label of the chosen entry
     * rather than the stored value.
     */
    static final String[] sListValues = {
            "dvdplayer", "videoplayer", "streamplayer",
            "audioplayer", "pictureviewer", "textviewer",
            "timezone", "store", "quality", "scaling", "subtitles_size",
            "subtitles_color", "subtitle_text_encoding", "opengl",
            "chroma_format", "auto_app"
    };

    private SharedPreferences mShared;

    private void invalidateSummary() {
        for (int i = 0; i < sValues.length; i += 2) {
            findPreference(sValues[i]).setSummary(mShared.getString(sValues[i], sValues[i+1]));
        }
        for (String key : sListValues) {
            ListPreference preference = (ListPreference) findPreference(key);
            preference.setSummary(preference.getEntry());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Registered here and unregistered in onDestroy.
        mShared = Mediacenter.getAppPreferences();
        mShared.registerOnSharedPreferenceChangeListener(this);
        findPreference("source").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The tag is the current back stack depth, for example "2" with two entries, and
                // serves as both the transaction tag and the back stack name.
                final String tag = Integer.toString(getFragmentManager().getBackStackEntryCount());
                getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fragment_show, R.animator.fragment_hide,
                        R.animator.fragment_show, R.animator.fragment_hide).replace(R.id.main_content,
                        new SourcesFragment().setTitle(R.string.sources).setIcon(R.drawable.ic_action_archive), tag)
                        .addToBackStack(tag).commit();
                return false;
            }
        });
        Preference password = findPreference("webserver_password");
        // A fixed mask, so the stored password never appears as the summary.
        password.setSummary("**********");
        password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                String text = LibIMC.getprop("webserver_password", true);
                final EditText edit = new EditText(getActivity());
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // An empty or missing stored value is shown as "admin".
                edit.setText(TextUtils.isEmpty(text) ? "admin" : text);
                new AlertDialogBuilder(getActivity()).addDimBehind().setTitle(preference.getTitle()).
                    setIcon(R.drawable.ic_action_keyboard).setView(edit).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LibIMC.setprop("webserver_password", edit.getText() != null ? edit.getText().toString() : null, true);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                return true;
            }
        });
        invalidateSummary();
    }

    @Override
    public void onDestroy() {
        mShared.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is handled by refreshing every summary.
        if (key != null) {
            for (int i = 0; i < sValues.length; i += 2) {
                if (key.equals(sValues[i])) {
                    findPreference(sValues[i]).setSummary(mShared.getString(sValues[i], sValues[i+1]));
                    // Keys are unique across both arrays, so the first match ends the search.
                    return;
                }
            }
            for (String s : sListValues) {
                if (key.equals(s)) {
                    ListPreference preference = (ListPreference) findPreference(s);
                    preference.setSummary(preference.getEntry());
                    return;
                }
            }
        } else {
            invalidateSummary();
        }
    }
}
