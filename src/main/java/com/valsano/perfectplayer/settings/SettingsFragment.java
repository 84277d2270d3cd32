/*
 * Builds and maintains the app's settings screen from the preferences XML, then adds a few items
 * in code (backup, restore, reset, unlock, review) and hands other sections to the playback and
 * general settings builders. onCreate fills in the summaries and enabled states. While the
 * fragment is resumed it listens to shared-preference changes and records what kind of follow-up
 * each change needs in a set of flags. When it detaches, those flags tell the PlaylistUpdater host
 * whether to apply view changes, reload the playlist or channels, and show a restart notice. File
 * and folder choices go out to FilePicker under a single request code and come back through
 * onActivityResult, which routes them by the "caller" extra.
 */
package com.valsano.perfectplayer.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.util.ImageLoader;
import com.valsano.perfectplayer.util.FilePicker;
import com.valsano.perfectplayer.util.FileDownloader;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code shared by every FilePicker launch here: logos folder, backup folder and restore
     * file. onActivityResult tells them apart only by the "caller" extra echoed back in the
     * result.
     */
    static final int FILE_PICKER_ACTION = 23522432;

    /**
     * The flags below are cleared in onCreate, set by onSharedPreferenceChanged or
     * markReloadPending, and read once in onDetach. They describe changes made between those two
     * points.
     */
    private boolean reloadPending = false;
    private boolean refreshRequested = false;
    private boolean restartNeeded = false;
    private boolean managementChanged = false;
    private boolean channelViewChanged = false;
    private boolean clockChanged = false;
    /**
     * Receives the deferred work in onDetach. While it is null, onCreate treats settings as
     * unlocked and onDetach does nothing.
     */
    private PlaylistUpdater host = null;

    /**
     * Shows the stored server text as the summary, or the generic summary string when the text is
     * null or empty. When locked, the field is disabled so the source cannot change while the host
     * still has work pending.
     */
    private void initDataSourcePreferences(boolean locked) {

        final EditTextPreference url = (EditTextPreference) findPreference("pref_key_iptv_data_server");
        if (url.getText() != null && url.getText().length() > 0) {
            url.setSummary(url.getText());
        } else {
            url.setSummary(MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
        }
        if (locked) {
            url.setEnabled(false);
        }
    }

    private void initLogosPreferences(boolean locked) {

        final EditTextAndButtonPreference logos = (EditTextAndButtonPreference) findPreference("pref_key_logos_dir");
        // The summary comes from the preference's stored path, not from the text field the browse
        // button reads.
        logos.setSummary(logos.getPath());
        if (locked) {
            logos.setEnabled(false);
        } else {
            logos.getBrowseButton().setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Without write permission the click does nothing; no picker is opened.
                    if (!MainActivity.instance.hasWriteStoragePermission()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), FilePicker.class);
                    // Starts the picker in the folder currently typed in the field, so an unsaved
                    // edit is honoured. An empty field leaves startDir unset and the picker's
                    // default applies.
                    String startDir = logos.getPathField().getText().toString();
                    if (startDir.length() > 0) {
                        intent.putExtra("startDir", startDir);
                    }
                    intent.putExtra("selectDir", true);
                    // The preference key is echoed back, and onActivityResult uses it to find this
                    // preference and write the chosen folder into its path field.
                    intent.putExtra("caller", logos.getKey());
                    startActivityForResult(intent, FILE_PICKER_ACTION);
                }
            });
        }
        // The icon is set whether or not the preference is locked.
        logos.getBrowseButton().setImageResource(R.drawable.ic_folder2);
    }

    private void loadPreferences() {

        // Must run before every other init method, because each of them looks up preferences that
        // this XML creates.
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Relabels the transparency choices as plain numbers 1..n and marks the current theme's
     * default with the localized word for default. If the theme's blend mode is 3, the labels
     * become "1", "2", "3 (default)", "4" and so on. Only when themeChanged is set is the value
     * reset to that default. The control is enabled only in the full version.
     */
    private void initDisplayPreferences(boolean themeChanged) {
        int defaultTransparency = ThemeLoader.getThemeBlendMode(((ListPreference) findPreference("pref_key_theme")).getValue());
        String defaultString = MainActivity.appContext.getString(R.string.text_default).toLowerCase();

        ListPreference tpa = (ListPreference) findPreference("pref_key_transparency");
        CharSequence[] entries = tpa.getEntries();
        for (int j = 0; j < entries.length; j++) {
            // Entry j shows level j + 1, so a blend mode outside 1..entries.length marks no entry.
            if (j + 1 == defaultTransparency) {
                entries[j] = (j + 1) + " (" + defaultString + ")";
            } else {
                entries[j] = Integer.toString(j + 1);
            }
        }
        if (themeChanged) {
            // Setting the value persists it, so while the change listener is registered this can
            // also report a transparency change.
            tpa.setValue(Integer.toString(defaultTransparency));
        }
        // The summary is read after any reset, so it shows the new entry label.
        tpa.setSummary(tpa.getEntry());
        tpa.setEnabled(MainActivity.fullVersionUnlocked);
    }

    private void initUDPXYPreference() {

        UDPXYPreference pref = (UDPXYPreference) findPreference("pref_key_udpxy_server");
        // Falls back to the generic summary string when the server address is null or empty.
        pref.setSummary(TextUtils.isEmpty(pref.getServerAddress()) ?
                MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : pref.getServerAddress());
    }

    private void initExtraPreferences(boolean locked) {

        // The playback section is built by PlaybackSettingsBuilder against the same screen, and
        // receives the same lock state.
        new PlaybackSettingsBuilder(this, getPreferenceScreen(), locked).build();
    }

    private void initLanguagePreference() {

        ListPreference lng = (ListPreference) findPreference("pref_key_language");
        lng.setSummary(lng.getEntry());
    }

    private void initAdvancedPreferences(boolean locked) {

        new GeneralSettingsBuilder(this, getPreferenceScreen(), locked).build();
    }

    private void initThemePreference() {

        ListPreference theme = (ListPreference) findPreference("pref_key_theme");
        theme.setSummary(theme.getEntry());
    }

    /**
     * Clock size and position depend on the show-clock checkbox. They are disabled, but keep their
     * summaries, while the clock is hidden.
     */
    private void initClockPreferences(boolean enabled) {

        ListPreference clockSize = (ListPreference) findPreference("pref_key_clock_font_size");
        clockSize.setSummary(clockSize.getEntry());
        clockSize.setEnabled(enabled);

        ListPreference clockPosition = (ListPreference) findPreference("pref_key_clock_position");
        clockPosition.setSummary(clockPosition.getEntry());
        clockPosition.setEnabled(enabled);
    }

    private void initFontPreference() {

        ListPreference font = (ListPreference) findPreference("pref_key_font_size");
        font.setSummary(font.getEntry());
    }

    /**
     * Reads the checkbox's current state so the dependent clock items start out consistent with
     * it.
     */
    private void initClockPreferences() {

        CheckBoxPreference clock = (CheckBoxPreference) findPreference("pref_key_show_clock");
        initClockPreferences(clock.isChecked());
    }

    private void initDecoderPreference() {

        ListPreference decoder = (ListPreference) findPreference("pref_key_decoder");
        decoder.setSummary(decoder.getEntry());
    }

    private void initBufferTypePreference() {

        ListPreference bufferType = (ListPreference) findPreference("pref_key_buffer_type");
        bufferType.setSummary(bufferType.getEntry());
    }

    private void initUserAgentPreference() {

        EditTextPreference userAgent = (EditTextPreference) findPreference("pref_key_user_agent");
        // With no user agent stored, the summary is set from null text.
        userAgent.setSummary(userAgent.getText());
    }

    private void initLaunchAtStartupPreference() {

        CheckBoxPreference lcs = (CheckBoxPreference) findPreference("pref_key_play_last_channel_at_startup");
        lcs.setEnabled(MainActivity.fullVersionUnlocked);
    }

    private void initAFRPreference() {

        CheckBoxPreference afr = (CheckBoxPreference) findPreference("pref_key_afr");
        // Frame-rate matching can be toggled only on API 23 (M) or later; older devices see it
        // disabled.
        afr.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Used only when the host has pending work. It disables the four assignment/management mode
     * checkboxes and the supposed-logos download option, so none of them can change during that
     * work.
     */
    private void setLoadingState() {

        ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setEnabled(false);
        ((CheckBoxPreference) findPreference("pref_key_download_supposed_logos")).setEnabled(false);
        ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setEnabled(false);
        ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setEnabled(false);
        ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setEnabled(false);
    }

    private void initBackupPreference() {

        Preference backupPref = findPreference("pref_key_backup_settings");
        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Backup needs write permission; without it the click is consumed and nothing
                // opens.
                if (!MainActivity.instance.hasWriteStoragePermission()) {
                    return true;
                }
                Intent intent = new Intent(getActivity(), FilePicker.class);
                // A folder is chosen, and onActivityResult passes it to SettingsBackup.backupTo.
                intent.putExtra("selectDir", true);
                intent.putExtra("caller", "pref_key_backup_settings");
                startActivityForResult(intent, FILE_PICKER_ACTION);
                return true;
            }
        });
    }

    private void initRestorePreference() {

        Preference restorePref = findPreference("pref_key_restore_settings");
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Restore only needs read permission. The picker selects a single file filtered by
                // the backup extension.
                if (!MainActivity.instance.hasReadStoragePermission()) {
                    return true;
                }
                Intent intent = new Intent(getActivity(), FilePicker.class);
                intent.putExtra("selectDir", false);
                intent.putExtra("filterExt", ".ppbck");
                intent.putExtra("caller", "pref_key_restore_settings");
                startActivityForResult(intent, FILE_PICKER_ACTION);
                return true;
            }
        });
    }

    private void initResetToDefaultsPreference() {

        Preference defaultsPref = findPreference("pref_key_reset_to_defaults");
        defaultsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Asks for confirmation before resetting. Only the positive button acts; the
                // negative button has no listener and just closes the dialog.
                new AlertDialog.Builder(getActivity().getWindow().getContext())
                        .setTitle(MainActivity.appContext.getString(R.string.pref_defaults_title_reset_to_defaults))
                        .setMessage(MainActivity.appContext.getString(R.string.pref_defaults_confirm_question_reset_to_defaults))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(MainActivity.appContext.getString(R.string.text_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Reset passes a null URL to restartWithUrl, whereas
                                        // restore passes the chosen backup path.
                                        MainActivity.instance.restartWithUrl(null);
                                    }
                                })
                        .setNegativeButton(MainActivity.appContext.getString(R.string.text_no), null)
                        .show();
                return true;
            }
        });
    }

    private void initUnlockFullVersionPreference() {

        // Created in code rather than in XML. The key is set so updateLicenseState can later find
        // it with findPreference.
        Preference unlockFullPref = new Preference(getActivity());
        unlockFullPref.setTitle(MainActivity.appContext.getString(R.string.pref_title_unlock_full_version));
        unlockFullPref.setKey("pref_key_unlock_full_version");
        getPreferenceScreen().addPreference(unlockFullPref);
        // Once the full version is unlocked the item stays visible but disabled and gets no click
        // listener.
        if (MainActivity.fullVersionUnlocked) {
            unlockFullPref.setEnabled(false);
        } else {
            unlockFullPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    MainActivity.instance.unlockFullVersion();
                    return true;
                }
            });
        }
    }

    /**
     * Adds a review item only if no review has been recorded and the first settings visit was more
     * than 48 hours ago. For example, a first visit at time T only stores T. A visit at T + 1 h
     * adds nothing, and a visit at T + 49 h shows the item.
     */
    private void initLeaveAReviewPreference() {

        if (MainActivity.preferences.getLong("pref_key_last_app_reviewed", 0) != 0) {
            return;
        }
        long firstSettingsShowed = MainActivity.preferences.getLong("pref_key_first_settings_showed", 0);
        long now = System.currentTimeMillis();
        // The first visit only records its timestamp. The item cannot appear until a later visit.
        if (firstSettingsShowed == 0) {
            SharedPreferences.Editor editor = MainActivity.preferences.edit();
            editor.putLong("pref_key_first_settings_showed", now);
            editor.apply();
            return;
        }
        if (now <= firstSettingsShowed + 172800000) { // 48 * 60 * 60 * 1000
            return;
        }
        final Preference review = new Preference(getActivity());
        review.setTitle(MainActivity.appContext.getString(R.string.pref_title_leave_a_review));
        getPreferenceScreen().addPreference(review);
        review.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                String packageName = MainActivity.instance.getPackageName();
                try {
                    // Tries the store app's scheme first and falls back to the web page when no
                    // activity handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                // The item is disabled and the review time stored after either launch succeeds.
                // Because the stored time is non-zero, the item never appears again.
                review.setEnabled(false);
                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                editor.putLong("pref_key_last_app_reviewed", System.currentTimeMillis());
                editor.apply();
                return true;
            }
        });
    }

    /**
     * Applies an unlock to the screen without rebuilding it. The null checks cover the case where
     * these items were not found on the screen.
     */
    public void updateLicenseState() {

        Preference unlockFullPref = findPreference("pref_key_unlock_full_version");
        if (unlockFullPref != null) {
            unlockFullPref.setEnabled(false);
        }
        Preference startupLastChannel = findPreference("pref_key_play_last_channel_at_startup");
        if (startupLastChannel != null) {
            startupLastChannel.setEnabled(true);
        }
    }

    public void setHost(PlaylistUpdater host) {
        this.host = host;
    }

    /**
     * Lets other code in this package request a full playlist reload when the fragment detaches,
     * without a preference change triggering it.
     */
    void markReloadPending() {

        reloadPending = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or foreign results are ignored. A result without extras also returns early.
        if (requestCode == FILE_PICKER_ACTION && resultCode == Activity.RESULT_OK) {
            Bundle res = data.getExtras();
            if (res == null) {
                return;
            }
            String chosenPath = (String) res.get("chosenDir");
            String caller = (String) res.get("caller");
            // Routing is by the echoed key: path-type preferences get the chosen path, and the two
            // action keys start backup or restore. Any other key is ignored.
            Preference pref = findPreference(caller);
            if (pref instanceof EditTextAndButtonPreference) {
                ((EditTextAndButtonPreference) pref).getPathField().setText(chosenPath);
            } else if (pref instanceof FolderPreference) {
                ((FolderPreference) pref).setPath(chosenPath);
            } else if (pref instanceof FilePreference) {
                ((FilePreference) pref).setPath(chosenPath);
            } else if ("pref_key_backup_settings".equals(caller)) {
                boolean success = new SettingsBackup().backupTo(chosenPath);
                // Backup runs synchronously here, and a short toast reports its boolean outcome.
                Toast.makeText(MainActivity.appContext, success ? R.string.text_success : R.string.text_failure, Toast.LENGTH_SHORT).show();
            } else if ("pref_key_restore_settings".equals(caller)) {
                MainActivity.instance.restartWithUrl(chosenPath);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If the main activity is not fully set up, the fragment removes itself and returns before
        // any preference is loaded. The remaining lifecycle methods then have no preference screen
        // to work with.
        if (MainActivity.appContext == null || MainActivity.instance == null || !MainActivity.created) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        // Flags are cleared so that only changes made in this instance count toward onDetach.
        reloadPending = false;
        refreshRequested = false;
        restartNeeded = false;
        managementChanged = false;
        channelViewChanged = false;
        clockChanged = false;
        // Settings are locked only while a host exists and reports pending work. The lock disables
        // the data source, the logos folder, the mode checkboxes and parts of the builder-made
        // sections.
        boolean locked = host != null && host.hasPendingWork();
        loadPreferences();
        initDataSourcePreferences(locked);
        initLogosPreferences(locked);
        initUDPXYPreference();
        initLanguagePreference();
        initThemePreference();
        initFontPreference();
        // Passing false keeps the stored transparency value and only rebuilds its labels.
        initDisplayPreferences(false);
        // Reads the show-clock checkbox so the clock size and position items start enabled or
        // disabled to match it.
        initClockPreferences();
        initDecoderPreference();
        initBufferTypePreference();
        initUserAgentPreference();
        initLaunchAtStartupPreference();
        initAFRPreference();
        // Runs after the individual init methods, so the disabled state of these checkboxes is not
        // overwritten by anything above.
        if (locked) {
            setLoadingState();
        }
        initBackupPreference();
        initRestorePreference();
        initResetToDefaultsPreference();
        initUnlockFullVersionPreference();
        initLeaveAReviewPreference();
        // The builder sections come last, so their items follow the code-added items on the
        // screen.
        initExtraPreferences(locked);
        initAdvancedPreferences(locked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The screen is painted black behind the preference list; a null view is returned
        // unchanged.
        if (view != null) view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Deferred work is handed over only if a host is set and still running; otherwise every
        // recorded change is dropped.
        if (host != null && host.isRunning()) {
            // View and clock changes are applied first, before any reload is requested.
            host.applyPreferences(channelViewChanged, clockChanged);
            // A full reload takes precedence: if both reloadPending and managementChanged are set,
            // only requestReload is called.
            if (reloadPending) {
                host.requestReload(true, false, refreshRequested, false);
            } else if (managementChanged) {
                host.requestChannelsReload();
            }
            // Restart-only settings such as theme, language, font size and transparency are not
            // applied live; the host is asked to post a notice instead.
            if (restartNeeded) {
                host.postNotification(MainActivity.appContext.getString(R.string.text_info),
                        MainActivity.appContext.getString(R.string.text_need_restart), 1, 5000);
            }
        }
    }

    @Override
    public void onPause() {

        // The listener is active only between onResume and onPause. Changes persisted while paused
        // do not set any flag.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, final String key) {

        // A null key would make the string switch throw NullPointerException, so it is ignored.
        if (key == null) {
            return;
        }
        switch (key) {
            case "pref_key_iptv_data_server": {
                EditTextPreference url = (EditTextPreference) findPreference(key);
                String text = null;
                if (url.getText() != null) {
                    // The text is cleaned by removing the characters the pattern matches, such as
                    // line breaks and tabs, and then trimmed. It is written back and then shown as
                    // the summary, with the generic string when it ends up null or empty.
                    text = url.getText().replaceAll("[\n|\t]", "").trim();
                }
                url.setText(text);
                url.setSummary(text != null && text.length() > 0 ? text : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
                // Any edit to the data source, even one that leaves the text unchanged, schedules
                // a full reload on detach.
                reloadPending = true;
                break;
            }
            case "pref_key_logos_dir": {
                EditTextAndButtonPreference logos = (EditTextAndButtonPreference) findPreference(key);
                String text = null;
                if (logos.getPath() != null) {
                    text = logos.getPath().replaceAll("[\n|\t]", "").trim();
                }
                logos.setPath(text);
                logos.setSummary(text);
                // Storage permission is checked only when the new logos location is a local path.
                if (FileDownloader.isLocalPath(text)) {
                    MainActivity.instance.hasWriteStoragePermission();
                }
                reloadPending = true;
                break;
            }
            case "pref_key_udpxy_server": {
                UDPXYPreference pref = (UDPXYPreference) findPreference(key);
                String text = pref.getServerAddress();
                pref.setSummary(TextUtils.isEmpty(text) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : text);
                break;
            }
            case "pref_key_user_agent": {
                EditTextPreference userAgent = (EditTextPreference) findPreference(key);
                String text = null;
                if (userAgent.getText() != null) {
                    text = userAgent.getText().replaceAll("[\n|\t]", "").trim();
                }
                userAgent.setText(text);
                userAgent.setSummary(text);
                break;
            }
            // These choices only update their summary and require an app restart; the null check
            // covers keys not present on the screen.
            case "pref_key_transparency":
            case "pref_key_config":
            case "pref_key_font_size":
            case "pref_key_language": {
                ListPreference pref = (ListPreference) findPreference(key);
                if (pref != null) {
                    pref.setSummary(pref.getEntry());
                }
                restartNeeded = true;
                break;
            }
            // Pending image loads are dropped before the transparency labels are rebuilt, so the new
            // theme's default is marked.
            case "pref_key_theme":
                ImageLoader.reset();
                initDisplayPreferences(true);
                // This pref variable is scoped to the whole switch block, and the later unbraced
                // cases assign to it instead of declaring their own.
                ListPreference pref = (ListPreference) findPreference(key);
                if (pref != null) {
                    pref.setSummary(pref.getEntry());
                }
                restartNeeded = true;
                break;
            case "pref_key_decoder":
            case "pref_key_buffer_type":
                // Decoder and buffer type changes update only their summaries. No flag is set, so
                // they cause no reload, restart notice or view refresh.
                pref = (ListPreference) findPreference(key);
                if (pref != null) {
                    pref.setSummary(pref.getEntry());
                }
                break;
            case "pref_key_download_supposed_logos":
                reloadPending = true;
                break;
            case "pref_key_show_channels_groups_as_folders":
            case "pref_key_enable_perfect_remote":
                channelViewChanged = true;
                break;
            case "pref_key_show_clock":
                // Toggling the clock only enables or disables its dependent items; clockChanged is
                // set only by the size and position cases.
                initClockPreferences(((CheckBoxPreference) findPreference(key)).isChecked());
                break;
            case "pref_key_clock_font_size":
            case "pref_key_clock_position":
                pref = (ListPreference) findPreference(key);
                if (pref != null) {
                    pref.setSummary(pref.getEntry());
                }
                clockChanged = true;
                break;
            case "pref_key_epgs_assign_mode":
                // The four modes exclude one another: checking one unchecks the other three. Each
                // uncheck persists a change that can re-enter this method under that key.
                if (((CheckBoxPreference) findPreference(key)).isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                    managementChanged = true;
                } else {
                    // Switching EPG assign mode off asks for a full reload, while the other three
                    // modes only ask for a channel reload.
                    reloadPending = true;
                }
                break;
            case "pref_key_logos_assign_mode":
                // Both branches set managementChanged, so either toggle of this mode leads to
                // requestChannelsReload on detach unless a full reload is pending.
                if (((CheckBoxPreference) findPreference(key)).isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                    managementChanged = true;
                } else {
                    managementChanged = true;
                }
                break;
            case "pref_key_groups_management_mode":
                // Same exclusion as above for groups management: turning it on clears the other
                // three modes, and either direction marks a channel reload.
                if (((CheckBoxPreference) findPreference(key)).isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_channels_management_mode")).setChecked(false);
                    managementChanged = true;
                } else {
                    managementChanged = true;
                }
                break;
            case "pref_key_channels_management_mode":
                // Same exclusion for channels management. If turning it on unchecks EPG assign
                // mode and that change comes back through this listener, the EPG case sets
                // reloadPending, so a full reload replaces the channel reload.
                if (((CheckBoxPreference) findPreference(key)).isChecked()) {
                    ((CheckBoxPreference) findPreference("pref_key_epgs_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_logos_assign_mode")).setChecked(false);
                    ((CheckBoxPreference) findPreference("pref_key_groups_management_mode")).setChecked(false);
                    managementChanged = true;
                } else {
                    managementChanged = true;
                }
                break;
            case "pref_key_pin":
                // Changing the PIN resets the last unlock time that PlayerOverlayView keeps,
                // setting it back to zero.
                PlayerOverlayView.lastPinUnlockMillis = 0;
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Gives the fragment's root view focus once it is started; getView can be null if no view
        // was created, in which case nothing happens.
        View fragmentView = getView();
        if (fragmentView != null) {
            fragmentView.requestFocus();
        }
    }
}
