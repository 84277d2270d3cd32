package com.valsano.perfectplayer.settings;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.hypespp.po.R;

/**
 * The playback entries that the playback code reads and the XML does not hold, in the playback
 * category: whether the player's volume is the system's music volume (PlaybackController, on by
 * default).
 */
public class PlaybackSettingsBuilder {

    private final SettingsFragment fragment;
    private final PreferenceScreen screen;

    public PlaybackSettingsBuilder(SettingsFragment fragment, PreferenceScreen screen, boolean locked) {
        this.fragment = fragment;
        this.screen = screen;
    }

    public void build() {
        CheckBoxPreference systemVolume = new CheckBoxPreference(fragment.getActivity());
        // The key the playback code reads.
        systemVolume.setKey("pref_key_change_system_volume");
        systemVolume.setTitle(R.string.pref_playback_title_change_system_volume);
        // The default applies while nothing is stored. It must be set before addPreference, where
        // the initial value is loaded.
        systemVolume.setDefaultValue(true);
        ((PreferenceGroup) screen.findPreference("pref_key_playback")).addPreference(systemVolume);
    }
}
