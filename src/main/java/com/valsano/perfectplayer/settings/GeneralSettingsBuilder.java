/*
 * Fills the settings screen from the playlist and EPG databases that PlaylistUpdater holds. build
 * lists each stored playlist and source as a sub-screen, adds an entry at the end of each group to
 * create a new one, and adds the plugins folder setting. The entries inside each sub-screen are
 * not persistent. They share one listener that writes the edited field to the row, refreshes the
 * sub-screen's summary and marks a reload as pending. Sub-screens are ordered by their row's
 * number, which nextNumber reads back to number new rows.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;

import com.hypespp.po.R;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.database.PlaylistDatabase;
import com.valsano.perfectplayer.epg.EpgSource;

/**
 * The entries built from the databases the updater holds open: each playlist of playlist.db (name,
 * URL, type, secondary, enabled, auto update, visible, remove) and each EPG source of epg.db (URL,
 * format, shift, remove) as a screen of its own, an entry to add one of each, and the plugins
 * folder. Every change is written to its row at once and marks the reload pending; an empty URL is
 * refused. While the updater loads they are shown disabled.
 */
public class GeneralSettingsBuilder {

    // Below every playlist or source added later
    private static final int LAST = Integer.MAX_VALUE - 1;

    private final SettingsFragment fragment;
    private final PreferenceScreen screen;
    /**
     * When true, every entry built here is disabled.
     */
    private final boolean locked;
    private final Context context;

    public GeneralSettingsBuilder(SettingsFragment fragment, PreferenceScreen screen, boolean locked) {
        this.fragment = fragment;
        this.screen = screen;
        this.locked = locked;
        this.context = fragment.getActivity();
    }

    public void build() {
        PlaylistDatabase playlists = PlaylistUpdater.playlistDatabase;
        EpgDatabase epgs = PlaylistUpdater.epgDatabase;
        // The add entries write to both databases, so they are usable only when both are open and
        // the screen is not locked.
        boolean enabled = !locked && playlists != null && epgs != null;

        final PreferenceGroup playlistGroup = (PreferenceGroup) screen.findPreference("pref_key_playlists");
        if (playlists != null) {
            for (Account account : playlists.getPlaylists(1))
                addPlaylist(playlistGroup, account);
        }
        addNew(playlistGroup, "pref_key_add_playlist", R.string.pref_title_add_playlist, enabled, new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                String url = ((String) value).trim();
                // A blank URL is refused; returning false leaves the entry as it was and adds
                // nothing.
                if (url.isEmpty()) return false;
                Account account = new Account();
                // Numbered after the highest sub-screen already in the group.
                account.number = nextNumber(playlistGroup);
                account.name = context.getString(R.string.pref_playlist_default_name, account.number);
                account.url = url;
                account.type = 1;
                account.enabled = true;
                account.autoUpdate = true;
                account.visible = true;
                // The row is stored before its sub-screen is added, so the sub-screen's keys and
                // remove action use the account as stored.
                PlaylistUpdater.playlistDatabase.addPlaylist(account);
                addPlaylist(playlistGroup, account);
                fragment.markReloadPending();
                // the field stays empty for the next one
                return false;
            }
        });

        final PreferenceGroup epgGroup = (PreferenceGroup) screen.findPreference("pref_key_epg_sources");
        if (epgs != null) {
            for (EpgSource source : epgs.listSources(2))
                addEpgSource(epgGroup, source);
        }
        // Same steps as for a playlist, but against epg.db.
        addNew(epgGroup, "pref_key_add_epg_source", R.string.pref_title_add_epg_source, enabled, new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                String url = ((String) value).trim();
                if (url.isEmpty()) return false;
                EpgSource source = new EpgSource();
                source.number = nextNumber(epgGroup);
                source.userId = Integer.toString(source.number);
                source.url = url;
                source.format = 1;
                // The insert returns the source's id. addEpgSource needs it for its entry keys and
                // its remove action.
                source.id = PlaylistUpdater.epgDatabase.addSource(source);
                addEpgSource(epgGroup, source);
                fragment.markReloadPending();
                return false;
            }
        });

        FolderPreference plugins = new FolderPreference(fragment);
        plugins.setKey("pref_key_plugins_dir");
        plugins.setTitle(R.string.pref_general_title_plugins_dir);
        ((PreferenceGroup) screen.findPreference("pref_key_general")).addPreference(plugins);
        // The stored folder is read into the preference when it joins the group, so the summary is
        // taken only after that.
        plugins.setSummary(plugins.getText());
        plugins.setEnabled(!locked);
        // This entry stays persistent, so returning true stores the folder; the listener only
        // mirrors it in the summary.
        plugins.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                preference.setSummary((String) value);
                return true;
            }
        });
    }

    /** The group's last entry, which takes a URL or a file for a new row. */
    private void addNew(PreferenceGroup group, String key, int title, boolean enabled, Preference.OnPreferenceChangeListener listener) {
        FilePreference entry = new FilePreference(fragment);
        // LAST keeps the entry below every numbered sub-screen, and nextNumber skips it.
        entry.setOrder(LAST);
        add(group, entry, key, title, listener);
        entry.setEnabled(enabled);
    }

    /** The number after the highest of the group's screens (their order is their number). */
    private static int nextNumber(PreferenceGroup group) {
        int number = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            int order = group.getPreference(i).getOrder();
            // For example, sub-screens ordered 1 and 3 plus the add entry give 4; a group with
            // only the add entry gives 1.
            if (order != LAST) number = Math.max(number, order);
        }
        return number + 1;
    }

    private PreferenceScreen addScreen(PreferenceGroup group, int number, String title, String summary) {
        PreferenceScreen item = screen.getPreferenceManager().createPreferenceScreen(context);
        // The order doubles as the row's number, which nextNumber reads back.
        item.setOrder(number);
        item.setTitle(title);
        item.setSummary(summary);
        group.addPreference(item);
        item.setEnabled(!locked);
        return item;
    }

    private void addPlaylist(final PreferenceGroup group, final Account account) {
        final PreferenceScreen item = addScreen(group, account.number, account.name, account.url);
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                String key = preference.getKey();
                // Each key ends in its field's name, so one listener serves every entry of this
                // sub-screen and the suffix picks the field.
                if (key.endsWith("_name")) {
                    account.name = (String) value;
                } else if (key.endsWith("_url")) {
                    String url = ((String) value).trim();
                    // A blank URL is refused and nothing is written, so the old URL stays.
                    if (url.isEmpty()) return false;
                    account.url = url;
                } else if (key.endsWith("_type")) {
                    // The list's values are numbers as strings, parsed back to the int type.
                    account.type = Integer.parseInt((String) value);
                } else if (key.endsWith("_secondary")) {
                    // Checkboxes pass a Boolean as the new value.
                    account.secondary = (Boolean) value;
                } else if (key.endsWith("_enabled")) {
                    account.enabled = (Boolean) value;
                } else if (key.endsWith("_auto_update")) {
                    account.autoUpdate = (Boolean) value;
                } else if (key.endsWith("_visible")) {
                    account.visible = (Boolean) value;
                }
                // Each accepted change writes the whole row. The title and summary are refreshed,
                // since the name or the URL may have changed.
                PlaylistUpdater.playlistDatabase.updatePlaylist(account);
                item.setTitle(account.name);
                item.setSummary(account.url);
                fragment.markReloadPending();
                return true;
            }
        };
        // Keys carry the row's id, so the entries of different playlists never share a key.
        String key = "pref_key_playlist_" + account.id;
        addText(item, new EditTextPreference(context), key + "_name", R.string.pref_playlist_title_name, account.name, listener);
        addText(item, new FilePreference(fragment), key + "_url", R.string.pref_playlist_title_url, account.url, listener);
        ListPreference type = new ListPreference(context);
        type.setEntries(R.array.array_playlist_type);
        type.setEntryValues(R.array.array_number_values);
        add(item, type, key + "_type", R.string.pref_playlist_title_type, listener);
        type.setValue(Integer.toString(account.type));
        // ListPreference fills %s with the selected entry's label, so the summary follows the
        // value.
        type.setSummary("%s");
        addCheckBox(item, key + "_secondary", R.string.pref_playlist_title_secondary, account.secondary, listener);
        addCheckBox(item, key + "_enabled", R.string.pref_playlist_title_enabled, account.enabled, listener);
        addCheckBox(item, key + "_auto_update", R.string.pref_playlist_title_auto_update, account.autoUpdate, listener);
        addCheckBox(item, key + "_visible", R.string.pref_playlist_title_visible, account.visible, listener);
        addRemove(group, item, new Runnable() {
            public void run() {
                PlaylistUpdater.playlistDatabase.deletePlaylist(account.id);
            }
        });
    }

    private void addEpgSource(final PreferenceGroup group, final EpgSource source) {
        // A source's title is the default name with its number; edits refresh only the URL
        // summary.
        final PreferenceScreen item = addScreen(group, source.number, context.getString(R.string.pref_epg_default_name, source.number), source.url);
        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                String key = preference.getKey();
                if (key.endsWith("_url")) {
                    String url = ((String) value).trim();
                    if (url.isEmpty()) return false;
                    source.url = url;
                } else if (key.endsWith("_format")) {
                    source.format = Integer.parseInt((String) value);
                } else if (key.endsWith("_shift")) {
                    try {
                        // A shift that is not a whole number, such as "1.5", is refused and the
                        // old shift is kept. A sign is allowed, so "-2" parses to -2.
                        source.timeShift = Integer.parseInt(((String) value).trim());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
                PlaylistUpdater.epgDatabase.updateSource(source);
                item.setSummary(source.url);
                fragment.markReloadPending();
                return true;
            }
        };
        String key = "pref_key_epg_source_" + source.id;
        addText(item, new FilePreference(fragment), key + "_url", R.string.pref_playlist_title_url, source.url, listener);
        ListPreference format = new ListPreference(context);
        format.setEntries(R.array.array_epg_format);
        format.setEntryValues(R.array.array_number_values);
        add(item, format, key + "_format", R.string.pref_epg_title_format, listener);
        format.setValue(Integer.toString(source.format));
        format.setSummary("%s");
        EditTextPreference shift = new EditTextPreference(context);
        // A number keyboard with a minus sign; the listener still checks what is typed.
        shift.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        addText(item, shift, key + "_shift", R.string.pref_epg_title_shift, Integer.toString(source.timeShift), listener);
        addRemove(group, item, new Runnable() {
            public void run() {
                PlaylistUpdater.epgDatabase.deleteSource(source.id);
            }
        });
    }

    private void add(PreferenceGroup item, Preference preference, String key, int title, Preference.OnPreferenceChangeListener listener) {
        preference.setKey(key);
        // The databases hold these values, so nothing is stored in shared preferences under these
        // per-row keys.
        preference.setPersistent(false);
        preference.setTitle(title);
        item.addPreference(preference);
        preference.setOnPreferenceChangeListener(listener);
    }

    private void addText(PreferenceGroup item, final EditTextPreference preference, String key, int title, String text, final Preference.OnPreferenceChangeListener listener) {
        add(item, preference, key, title, new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference changed, Object value) {
                // The summary shows the new text only if the row listener accepted it. A refused
                // value leaves both the row and the summary as they were.
                if (!listener.onPreferenceChange(changed, value)) return false;
                changed.setSummary((String) value);
                return true;
            }
        });
        preference.getEditText().setSingleLine(true);
        // The field starts with the row's current value, and the summary shows it too.
        preference.setText(text);
        preference.setSummary(text);
    }

    private void addCheckBox(PreferenceGroup item, String key, int title, boolean checked, Preference.OnPreferenceChangeListener listener) {
        CheckBoxPreference checkBox = new CheckBoxPreference(context);
        add(item, checkBox, key, title, listener);
        // Checked after it is added, from the row's own value.
        checkBox.setChecked(checked);
    }

    /** The entry that deletes the row, closes its screen and drops it from the list. */
    private void addRemove(final PreferenceGroup group, final PreferenceScreen item, final Runnable delete) {
        Preference remove = new Preference(context);
        remove.setTitle(R.string.pref_title_remove);
        item.addPreference(remove);
        remove.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The row is deleted first. The sub-screen's dialog is closed if it is open, and
                // then the sub-screen leaves the list.
                delete.run();
                if (item.getDialog() != null) item.getDialog().dismiss();
                group.removePreference(item);
                // Removing a playlist or source changes what the reload must read, so a reload is
                // marked pending as for any edit.
                fragment.markReloadPending();
                return true;
            }
        });
    }
}
