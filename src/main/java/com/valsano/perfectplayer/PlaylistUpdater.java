/*
 * Runs a background worker thread that keeps playlists, EPG sources, channel lists and logos
 * loaded, and pushes the results to the overlay view on the main thread. Other threads request
 * work through synchronized setters that raise flags. Each pass of the run loop copies those flags
 * under the lock, does the downloading and parsing outside it, then clears them and marks the
 * worker idle. The two static databases are opened when the thread starts and are closed and
 * nulled when a dispose request is seen, so requests made before that are ignored. Every view
 * update goes through a Handler post to the main looper.
 */
package com.valsano.perfectplayer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.hypespp.po.R;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.database.PlaylistDatabase;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelHelper;
import com.valsano.perfectplayer.channel.ChannelOrder;
import com.valsano.perfectplayer.channel.PlaylistLoader;
import com.valsano.perfectplayer.channel.StreamDownloader;
import com.valsano.perfectplayer.draw.NetworkChecker;
import com.valsano.perfectplayer.logo.LogoDownloader;
import com.valsano.perfectplayer.logo.UrlResolver;
import com.valsano.perfectplayer.epg.ChannelStore;
import com.valsano.perfectplayer.epg.JtvLoader;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.EpgUpdateChecker;
import com.valsano.perfectplayer.epg.XmltvLoader;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PlaylistUpdater extends Thread {

    /**
     * Static and shared: null before run opens it and again after disposal, which is why
     * requestReload returns early while either database is null.
     */
    public static PlaylistDatabase playlistDatabase;
    public static EpgDatabase epgDatabase;

    private static final String logTag = "a";
    /**
     * Static and volatile, so it is shared across instances: requestDispose sets it and run clears
     * it after disposing. A new instance's run first waits while it is set, so it cannot open the
     * databases until an earlier worker has finished closing them.
     */
    private static volatile boolean stopRequested;

    private PlayerOverlayView view = null;
    /**
     * In quick mode the old-file cleanup and the daily update check are skipped, and a first pass
     * that shows cached channels does no real reload.
     */
    private boolean quickMode = false;
    private ArrayList<Account> playlists = null;
    private Account defaultPlaylist = null;
    private ChannelStore channelStore = null;
    private ArrayList<EpgSource> epgSources = null;
    private EpgSource defaultEpg = null;
    /**
     * Stays null until the first pass computes it; resolveChannel returns null while it is null.
     */
    private Boolean dbMode = null;

    private boolean reloadPlaylists = true;
    private boolean reloadEpgs = true;
    private boolean forceUpdate = false;
    private boolean reloadChannels = true;
    private boolean firstLoad = true;
    private boolean showNotification = false;
    private boolean showProgress = true;
    /**
     * Channels queued by setPendingChannels for a logo download in the next pass; requestReload
     * and the other request methods discard them.
     */
    private ArrayList<Channel> pendingChannels = null;
    /**
     * Bit 1 means a reload is wanted, bit 2 show progress, bit 4 EPG only. For example,
     * showProgress true and epgOnly false give 1 + 2 = 3. The value is replayed through
     * requestReload when the current pass ends.
     */
    private int pendingFlags = 0;
    /**
     * Starts true, so hasPendingWork reports work until the first pass ends and early non-forced
     * requestReload calls are deferred into pendingFlags.
     */
    private boolean busy = true;
    /**
     * When management mode is off, the run loop clears this flag again.
     */
    private boolean managementDirty = false; // set after a pass in channels management mode; further requests are then dropped
    /**
     * Both times are in milliseconds; zero means no full load has happened yet, which makes the
     * idle check consider a stale-file reload at its next minute tick.
     */
    private long lastFullLoad = 0;
    private long lastCheck = 0;
    private ArrayList<Channel> loadedChannels = null;
    /**
     * Channels from playlists marked secondary; they go to setChannelsVOD instead of the main
     * list.
     */
    private ArrayList<Channel> secondaryChannels = null;
    private boolean disposed = false;
    private boolean deleteDatabases = false;

    public PlaylistUpdater(PlayerOverlayView view, boolean quickMode) {
        this.view = view;
        this.quickMode = quickMode;
        this.view.setSplashStart(true);
    }

    /**
     * Posts the given list objects themselves to the main thread; this method makes no copy, so
     * callers pass clones when they keep changing their own list.
     */
    private void publishChannels(final ArrayList<Channel> channels, final ArrayList<Account> playlists, final boolean showProgress, final boolean epgChannelsOnly) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.onChannelsLoaded(channels, playlists, showProgress, epgChannelsOnly);
            }
        });
    }

    /**
     * Decides, for each loaded channel, whether logoFileName keeps its value or is replaced by the
     * URL UrlResolver derives from the channel name. A channel with an existing file or a logoUrl
     * keeps its logo, unless supposed logos are enabled and a supposed icon resolves. In that case
     * the name is cleared, optionally saved in previousLogo, and the channel is skipped.
     */
    private void applyLogoPaths(boolean downloadSupposedLogos, boolean rememberPrevious) {
        boolean fileExists, useSupposedLogo;

        // Nothing is changed when no channels are loaded or no download directory is available.
        if (this.loadedChannels == null) return;

        String downloadDir = FileDownloader.getDownloadDir();

        if (downloadDir == null) return;

        for (Channel channel : this.loadedChannels) {
            String logoUrl = UrlResolver.resolveLogo(channel.name);
            if (channel.logoFileName != null) {
                fileExists = (new File(downloadDir, channel.logoFileName)).isFile();
                useSupposedLogo = downloadSupposedLogos && !TextUtils.isEmpty(UrlResolver.resolveIcon(channel.name));

                // An existing file or a logoUrl counts as a usable logo; rememberPrevious is
                // stored on the channel so the fall-through below knows whether to keep the old
                // name.
                if (fileExists || channel.logoUrl != null) {
                    channel.rememberLogo = rememberPrevious;
                    if (useSupposedLogo) {
                        if (rememberPrevious) {
                            channel.previousLogo = channel.logoFileName;
                        }
                        channel.logoFileName = null;
                    }
                } else {
                    // The file is missing and there is no URL: the stale name is dropped only when
                    // supposed logos are enabled and no logo resolves. Otherwise the block below
                    // may overwrite it.
                    if (downloadSupposedLogos && TextUtils.isEmpty(logoUrl)) {
                        channel.logoFileName = null;
                    }
                }
                // Channels switched to a supposed icon keep a null name here, so the resolved logo
                // URL below is not applied to them.
                if (useSupposedLogo) continue;
            }

            if (!TextUtils.isEmpty(logoUrl)) {
                // Reads the rememberLogo value the channel currently holds, which the branch above
                // sets only for channels with a usable logo.
                if (rememberPrevious && channel.rememberLogo) {
                    channel.previousLogo = channel.logoFileName;
                }
                channel.logoFileName = logoUrl;
            }
        }
    }

    private void postVodChannels(final ArrayList<Channel> channels) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setChannelsVOD(channels);
            }
        });
    }

    /**
     * Polls the static stop flag every 100 ms; an interrupt is only logged and polling continues.
     */
    private void waitWhileStopRequested() {
        while (true) {
            synchronized (this) {
                if (!stopRequested) break;
            }

            try {
                this.sleep(100);
            } catch (InterruptedException e) {
                Log.e(logTag, e.getMessage());
            }
        }
    }

    /**
     * Clears every request flag and the pending logo list; busy and pendingFlags are left to the
     * run loop.
     */
    private void resetFlags() {
        this.reloadPlaylists = false;
        this.reloadEpgs = false;
        this.forceUpdate = false;
        this.reloadChannels = false;
        this.showNotification = false;
        this.showProgress = false;
        this.pendingChannels = null;
    }

    /**
     * Dismisses the view's status display; run calls it only when the network is connected at
     * startup.
     */
    private void postViewReady() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.dismissStatus();
            }
        });
    }

    /**
     * Asks for at most one storage permission per call. Write permission wins when the logos
     * directory is local. Otherwise read permission is asked when the plugins directory, any
     * playlist URL or any EPG URL is a local path. It iterates the lists filled by requestReload.
     */
    private void requestStoragePermission() {
        int mode = 0; // 1 = read permission, 2 = write permission
        if (FileDownloader.isLocalPath(MainActivity.preferences.getString("pref_key_logos_dir", null)))
            mode = 2;
        if (mode == 0 && FileDownloader.isLocalPath(MainActivity.preferences.getString("pref_key_plugins_dir", null)))
            mode = 1;
        if (mode == 0) {
            for (Account playlist : this.playlists) {
                if (FileDownloader.isLocalPath(playlist.url)) {
                    mode = 1;
                    break;
                }
            }
        }
        if (mode == 0) {
            for (final EpgSource epg : this.epgSources) {
                if (FileDownloader.isLocalPath(epg.url)) {
                    mode = 1;
                    break;
                }
            }
        }

        if (mode > 0) {
            final int promptMode = mode;
            // The permission check touches the activity, so it runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (promptMode == 2)
                        MainActivity.instance.hasWriteStoragePermission();
                    else
                        MainActivity.instance.hasReadStoragePermission();
                }
            });
        }
    }

    /**
     * Returns an EPG-matched copy of the given channel and leaves the argument untouched. It
     * returns null while a pass is busy or before the first pass has set dbMode. Because it holds
     * the lock during matching, request methods wait until it returns.
     */
    public synchronized Channel resolveChannel(Channel channel) {
        Channel resolved = null;

        if (!this.busy && this.channelStore != null && this.dbMode != null) {
            ArrayList<Channel> channels = new ArrayList<>(1);
            Channel clone = new Channel(channel);
            channels.add(clone);
            this.channelStore.matchEpg(channels, this.dbMode, false, true);
            resolved = channels.get(0);
        }

        return resolved;
    }

    public void postProgress(final float progress, final boolean show) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.setLoadingProgress(progress, show);
            }
        });
    }

    public void postNotification(final String title, final String message, final int icon, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.showOsdMessage(title, message, icon, duration);
            }
        });
    }

    /**
     * A null list is ignored. Otherwise every reload flag except showProgress is cleared, so the
     * next pass only downloads logos for these channels; a second call replaces the list rather
     * than adding to it.
     */
    public synchronized void setPendingChannels(ArrayList<Channel> channels) {
        if (channels == null) return;

        this.reloadPlaylists = false;
        this.reloadEpgs = false;
        this.forceUpdate = false;
        this.reloadChannels = false;
        this.showNotification = false;

        this.pendingChannels = channels;
    }

    /**
     * The loop sees the static flag at the start of its next pass; with deleteDatabases true both
     * database files are also deleted there.
     */
    public synchronized void requestDispose(boolean deleteDatabases) {
        PlaylistUpdater.stopRequested = true;
        this.deleteDatabases = deleteDatabases;
    }

    public void applyPreferences(boolean channelViewChanged, boolean clockChanged) {
        view.applyPreferences(channelViewChanged, clockChanged);
    }

    /**
     * Rebuilds the playlist and EPG source lists from the databases and raises all three reload
     * flags. Before run has opened the databases the call is silently ignored. While a pass is
     * running and forceActivate is false, only pendingFlags is recorded, so the request is
     * replayed when the pass ends.
     */
    public synchronized void requestReload(boolean showNotification, boolean showProgress, boolean epgOnly, boolean forceActivate) {
        if (playlistDatabase == null || epgDatabase == null) return;

        if (!forceActivate && this.hasPendingWork()) {
            this.pendingFlags = 1 + (showProgress ? 2 : 0) + (epgOnly ? 4 : 0);
            return; // re-requested when the current pass ends
        }

        // When UpdatePolicy is available, a default playlist and a default EPG source are fetched
        // once, or created with number -1 if the database has none; their cache names are fixed.
        if (UpdatePolicy.isAvailable()) {
            if (this.defaultPlaylist == null) {
                ArrayList<Account> tmpPlaylists = playlistDatabase.getPlaylists(2);
                if (tmpPlaylists.size() > 0)
                    this.defaultPlaylist = tmpPlaylists.get(0);
                else {
                    this.defaultPlaylist = new Account();
                    this.defaultPlaylist.number = -1;
                    this.defaultPlaylist.id = playlistDatabase.addPlaylist(this.defaultPlaylist);
                }
                this.defaultPlaylist.cacheName = "playlist0";
                this.defaultPlaylist.encoding = "UTF8";
            }

            if (this.defaultEpg == null) {
                ArrayList<EpgSource> tmpEpgSources = epgDatabase.listSources(4);
                if (tmpEpgSources.size() > 0) {
                    this.defaultEpg = tmpEpgSources.get(0);
                } else {
                    this.defaultEpg = new EpgSource();
                    this.defaultEpg.userId = "0";
                    this.defaultEpg.number = -1;
                    this.defaultEpg.downloadCase = 2;
                    this.defaultEpg.id = epgDatabase.addSource(this.defaultEpg);
                }
                this.defaultEpg.cacheName = "epg0";
            }
        }

        // Cache names follow the playlist number, so playlist 3 uses "playlist3".
        this.playlists = playlistDatabase.getPlaylists(1);
        for (Account account : this.playlists) {
            account.cacheName = "playlist" + Integer.toString(account.number);
            account.encoding = "UTF8";
        }

        // Set before the loop, so an EPG-only reload skips the change detection below.
        this.forceUpdate = epgOnly;
        ArrayList<EpgSource> tmpEpgSources = epgDatabase.listSources(2);
        for (EpgSource epgSource : tmpEpgSources) {

            // Numbered sources are named from their number; the others use their lowercased
            // userId, or "epgp0" when the userId is null.
            if (epgSource.number > 0) {
                epgSource.cacheName = "epg" + Integer.toString(epgSource.number);

                // Change detection runs only when a previous list exists and the update is not
                // forced. Sources are matched by id, and any difference in URL, including null
                // against non-null, or in format marks the source changed.
                if (this.epgSources != null && !this.forceUpdate) {
                    boolean epgFound = false;
                    for (EpgSource epgTested : this.epgSources) {
                        if (epgSource.id != epgTested.id) continue;

                        epgFound = true;
                        if (((epgSource.url == null && epgTested.url != null) || (epgSource.url != null && !epgSource.url.equals(epgTested.url))) || epgSource.format != epgTested.format) {
                            epgSource.changed = true;
                        }
                        break;
                    }
                    if (!epgFound) {
                        epgSource.changed = true; // new source
                    }
                }
            } else {
                epgSource.cacheName = "epg" + (epgSource.userId == null ? "p0" : epgSource.userId.toLowerCase());
            }
        }
        this.epgSources = tmpEpgSources;

        // Setting pendingChannels to null drops any queued logo downloads, since a full channel
        // reload follows.
        this.reloadPlaylists = true;
        this.reloadEpgs = true;
        this.reloadChannels = true;
        this.showNotification = showNotification;
        this.showProgress = showProgress;
        this.pendingChannels = null;
    }

    /**
     * True while a pass runs, while any reload flag is raised, or while pending logo channels are
     * queued.
     */
    public synchronized boolean hasPendingWork() {
        return this.busy || this.reloadPlaylists || this.reloadEpgs || this.reloadChannels ||
                (this.pendingChannels != null && this.pendingChannels.size() > 0);
    }

    /**
     * Runs on the main thread and does nothing while settings are open, so a background stale-file
     * reload never interrupts the settings screen.
     */
    public void postFullReload(final boolean show) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view.isSettingsOpen()) return;

                requestFullReload(show);
            }
        });
    }

    public synchronized boolean isRunning() {
        return !PlaylistUpdater.stopRequested && !this.disposed;
    }

    /**
     * Returns false without asking the view while a pass is running.
     */
    public synchronized boolean saveSelectedPlaylists(ArrayList<Boolean> checked) {
        return !this.busy && view.saveSelectedPlaylists(checked);
    }

    /**
     * Creates the preset entries if needed, then posts the ad setup to the main thread, skipping
     * it when no activity instance exists.
     */
    public void initPlaylistsAndEpgs() {
        populateURLs();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.instance != null) {
                    MainActivity.instance.initAds();
                    MainActivity.instance.updateAds();
                }
            }
        });
    }

    /**
     * forceUpdate follows show, so a shown reload makes the EPG update checker download regardless
     * of its schedule; showProgress is left as it was.
     */
    public synchronized void requestFullReload(boolean show) {
        this.reloadPlaylists = true;
        this.reloadEpgs = true;
        this.forceUpdate = show;
        this.reloadChannels = true;
        this.showNotification = true;
        this.pendingChannels = null;
    }

    public void notifyStartupDone() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.stopSplash();
            }
        });
    }

    public void notifyViewRefresh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.reloadChannels();
            }
        });
    }

    public void notifyViewFinished() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.exitActivity();
            }
        });
    }

    /**
     * Only re-parses the channel lists; playlists and EPG are not downloaded again.
     */
    public synchronized void requestChannelsReload() {
        this.reloadPlaylists = false;
        this.reloadEpgs = false;
        this.forceUpdate = false;
        this.reloadChannels = true;
        this.showNotification = false;
        this.pendingChannels = null;
    }

    /**
     * One-time setup that needs saved credentials. If the loaded flag is unset and both username
     * and password are non-empty, it stores an EPG source and a playlist whose query strings carry
     * the URL-encoded credentials. The flag is committed before the database writes, so a failure
     * afterwards is not retried on the next start.
     */
    public void populateURLs() {
        SharedPreferences prefs = MainActivity.preferences;
        Boolean loaded = prefs.getBoolean("mod_urls_loaded", false);
        if (loaded) return;

        String username = prefs.getString("mod_username", null);
        if (username == null || username.length() <= 0) return;

        String password = prefs.getString("mod_password", null);
        if (password == null || password.length() <= 0) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mod_urls_loaded", true);
        editor.commit();

        EpgSource epgSource = new EpgSource();
        epgSource.userId = "1";
        epgSource.number = 1;
        // Uri.encode keeps credentials that contain reserved characters such as & or = from
        // breaking the query string.
        epgSource.url = new StringBuffer()
                .append('h').append('t').append('t').append('p').append(':').append('/').append('/')
                .append('p').append('r').append('o').append('v').append('i').append('d').append('e').append('r').append('.').append('e').append('x').append('a').append('m').append('p').append('l').append('e').append(':').append('8').append('0').append('8').append('0').append('/')
                .append('x').append('m').append('l').append('t').append('v').append('.').append('p').append('h').append('p').append('?')
                .append('u').append('s').append('e').append('r').append('n').append('a').append('m').append('e').append('=').append(Uri.encode(username)).append('&')
                .append('p').append('a').append('s').append('s').append('w').append('o').append('r').append('d').append('=').append(Uri.encode(password)).append('&')
                .append('t').append('y').append('p').append('e').append('=').append('m').append('3').append('u').append('_').append('p').append('l').append('u').append('s').append('&')
                .append('o').append('u').append('t').append('p').append('u').append('t').append('=').append('t').append('s')
                .toString();
        epgSource.format = 1;
        epgSource.downloadCase = 1;
        epgSource.timeShift = 0;
        // addSource returns the new row id, which updateSource then needs to write the remaining
        // fields to the same row.
        epgSource.id = epgDatabase.addSource(epgSource);
        epgDatabase.updateSource(epgSource);

        Account account = new Account();
        account.number = Integer.parseInt("1");
        account.name = "Preset";
        // This playlist URL repeats the credentials from preferences and carries an extra suffix
        // after the query, separated by a vertical bar.
        account.url = new StringBuffer()
                .append('h').append('t').append('t').append('p').append(':').append('/').append('/')
                .append('p').append('r').append('o').append('v').append('i').append('d').append('e').append('r').append('.').append('e').append('x').append('a').append('m').append('p').append('l').append('e').append(':').append('8').append('0').append('8').append('0').append('/')
                .append('g').append('e').append('t').append('.').append('p').append('h').append('p').append('?')
                .append('u').append('s').append('e').append('r').append('n').append('a').append('m').append('e').append('=').append(Uri.encode(prefs.getString("mod_username", null))).append('&')
                .append('p').append('a').append('s').append('s').append('w').append('o').append('r').append('d').append('=').append(Uri.encode(prefs.getString("mod_password", null))).append('&')
                .append('t').append('y').append('p').append('e').append('=').append('m').append('3').append('u').append('_').append('p').append('l').append('u').append('s').append('&')
                .append('o').append('u').append('t').append('p').append('u').append('t').append('=').append('t').append('s').append('|')
                .append('c').append('a').append('t').append('c').append('h').append('u').append('p').append('=').append('x').append('c')
                .toString();

        account.type = 1;
        account.secondary = false;
        account.enabled = true;
        account.autoUpdate = true;
        account.downloaded = false;
        account.visible = true;
        playlistDatabase.addPlaylist(account);
        playlistDatabase.updatePlaylist(account);
    }

    public void run() {
        // Blocks until any earlier worker has finished disposing, so the static databases below
        // are not reopened while it is closing them.
        this.waitWhileStopRequested();

        // The databases are opened before any request is accepted; populateURLs and requestReload
        // depend on them.
        playlistDatabase = new PlaylistDatabase(MainActivity.appContext);
        playlistDatabase.open();
        playlistDatabase.init();
        playlistDatabase.migrateLegacyPreferences();

        epgDatabase = new EpgDatabase(MainActivity.appContext);
        epgDatabase.open();
        epgDatabase.migrateLegacyPreferences();

        StreamDownloader streamDownloader = new StreamDownloader(this);
        PlaylistLoader playlistLoader = new PlaylistLoader();
        EpgUpdateChecker epgUpdateChecker = new EpgUpdateChecker(this);
        this.channelStore = new ChannelStore(this);
        XmltvLoader xmltvLoader = new XmltvLoader(this);
        LogoDownloader logoDownloader = new LogoDownloader(this);
        UpdatePolicy updatePolicy = new UpdatePolicy(this);

        if (!quickMode) {
            FileDownloader.cleanOldFiles(MainActivity.appContext, 30);
        }

        // Runs after the databases are open because populateURLs writes into both of them.
        this.initPlaylistsAndEpgs();
        if (NetworkChecker.isConnected()) {
            this.postViewReady();
        }

        // The update check runs at most once per calendar day: today's date as day.month.year is
        // compared with the stored string and saved after the check.
        if (!quickMode) {
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            String todayStr = dateFormat.format(System.currentTimeMillis());
            if (todayStr != null && !todayStr.equals(MainActivity.preferences.getString("pref_key_last_startup_day", null))) {
                UpdateChecker.check();

                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                editor.putString("pref_key_last_startup_day", todayStr);
                editor.apply();
            }
        }

        // forceActivate is needed because busy starts true; without it this first request would
        // only be deferred into pendingFlags.
        this.requestReload(false, true, false, true);

        while (true) {

            // Cleared at the start of each pass so only requests arriving during this pass are
            // replayed at its end.
            this.pendingFlags = 0;

            boolean managementMode;

            boolean reloadPlaylists, reloadEpgs, forceUpdate, reloadChannels, showNotification, showProgress;
            ArrayList<Channel> pendingChannels;

            // Request flags are copied under the lock, so the rest of the pass works on one
            // consistent snapshot while other threads may raise new flags.
            synchronized (this) {
                // Disposal happens here, between passes, so no download or parse is cut off
                // midway. The stop flag is cleared only after the databases are closed, which
                // releases a waiting new instance.
                if (stopRequested) {
                    playlistDatabase.close();
                    playlistDatabase = null;
                    epgDatabase.close();
                    epgDatabase = null;

                    if (this.deleteDatabases) {
                        MainActivity.appContext.deleteDatabase("playlist.db");
                        MainActivity.appContext.deleteDatabase("epg.db");
                    }

                    if (logoDownloader != null) {
                        logoDownloader.release();
                    }

                    this.notifyViewFinished();

                    Log.i(PlaylistUpdater.logTag, "Thread disposed");
                    PlaylistUpdater.stopRequested = false;
                    this.disposed = true;
                    return;
                }

                // After one pass has run in channels management mode, later requests are dropped
                // until the mode is turned off in preferences.
                managementMode = MainActivity.preferences.getBoolean("pref_key_channels_management_mode", false);
                if (!managementMode)
                    this.managementDirty = false;
                else if (this.managementDirty) {
                    // drop requests made while channels management mode is active
                    this.resetFlags();
                }

                reloadPlaylists = this.reloadPlaylists;
                reloadEpgs = this.reloadEpgs;
                forceUpdate = this.forceUpdate;
                reloadChannels = this.reloadChannels;
                showNotification = this.showNotification;
                showProgress = this.showProgress;
                pendingChannels = this.pendingChannels;

                // A pass counts as busy only when there is real work; busy controls the idle
                // checks, the first-load cache display and the final progress and permission
                // steps.
                this.busy = reloadPlaylists || reloadEpgs || reloadChannels || (pendingChannels != null && pendingChannels.size() > 0);
            }

            // Any playlist or EPG reload resets both timers. When idle, the check runs once a
            // minute. After six hours (21,600,000 ms) since the last full load it posts a full
            // reload if the files are stale. The continue then skips the rest of the pass,
            // including the sleep.
            if (reloadPlaylists || reloadEpgs) {
                this.lastFullLoad = System.currentTimeMillis();
                this.lastCheck = this.lastFullLoad;
            } else if (!this.busy) {
                long now = System.currentTimeMillis();

                if (now - this.lastCheck > 60 * 1000) { // once a minute
                    this.lastCheck = now;

                    if (this.lastFullLoad == 0 || now - this.lastFullLoad > 60 * 60 * 6 * 1000) { // every 6 hours
                        if (FileDownloader.isStale(MainActivity.appContext)) {
                            this.postFullReload(false);
                        }

                        continue;
                    }
                }
            }

            // The icon value 6 and the duration in milliseconds are passed unchanged to
            // showOsdMessage; the finishing notice uses 5000 or 10000.
            if (showNotification) {
                this.postNotification(MainActivity.appContext.getString(R.string.text_update), MainActivity.appContext.getString(R.string.text_playlist_update_started), 6, 5000);
            }

            // On the first busy pass the channels saved in the database are shown before the
            // network load, so the user sees a list right away. Startup is reported done only when
            // something was loaded from the cache.
            if (this.busy && this.firstLoad) {
                // show the channels stored in the database before the real load
                boolean cacheLoaded;
                if (UpdatePolicy.isAvailable() && updatePolicy.isDbPlaylist(this.defaultPlaylist)) {
                    this.loadedChannels = playlistDatabase.loadChannels(true, false, this);
                    if (this.loadedChannels == null) {
                        cacheLoaded = false;
                    } else {
                        ChannelHelper.prepare(this.loadedChannels, false, false);

                        this.channelStore.matchEpg(this.loadedChannels, true, true, false);
                        this.publishChannels(this.loadedChannels, null, this.showProgress, false);
                        cacheLoaded = true;
                    }
                } else {
                    this.loadedChannels = playlistDatabase.loadChannels(false, false, this);
                    cacheLoaded = this.loadedChannels != null;
                    if (cacheLoaded) {
                        ChannelHelper.prepare(this.loadedChannels, false, false);

                        this.channelStore.matchEpg(this.loadedChannels, false, true, false);
                        this.publishChannels(this.loadedChannels, this.playlists, this.showProgress, false);
                    }
                    this.secondaryChannels = playlistDatabase.loadChannels(false, true, this);
                    if (this.secondaryChannels != null) {
                        ChannelHelper.prepare(this.secondaryChannels, false, false);
                        this.postVodChannels(this.secondaryChannels);
                        cacheLoaded = true;
                    }
                }

                if (cacheLoaded) {
                    this.firstLoad = false;
                    this.notifyStartupDone();
                }
                // The cached lists are released so the real load below starts from fresh lists.
                this.loadedChannels = null;
                this.secondaryChannels = null;
                // Quick mode is satisfied with the cached lists and skips this pass's reloads;
                // later requests still run normally.
                if (quickMode) {
                    reloadPlaylists = false;
                    reloadChannels = false;
                    reloadEpgs = false;
                }
            }

            updatePolicy.prepare(reloadPlaylists,
                    this.defaultPlaylist != null ? this.defaultPlaylist.getFileName(true) : null,
                    this.defaultEpg != null ? this.defaultEpg.filePath() : null);

            // Recomputed every pass because the default playlist or policy state may change
            // between passes.
            this.dbMode = UpdatePolicy.isAvailable() && updatePolicy.isDbPlaylist(this.defaultPlaylist);

            boolean playlistsDownloaded = false;
            // In database mode the policy reports whether the playlist was downloaded, and the
            // per-playlist download loop is skipped.
            if (this.dbMode) {
                playlistsDownloaded = updatePolicy.isPlaylistDownloaded();
                reloadPlaylists = false;
            }

            // Each playlist's downloaded flag is reset first, so a playlist without a URL or with
            // a failed download reports false.
            if (reloadPlaylists) {
                for (Account currentPlaylist : this.playlists) {
                    currentPlaylist.downloaded = false;
                    if (currentPlaylist.url != null) {
                        if (streamDownloader.load(currentPlaylist)) {
                            currentPlaylist.downloaded = true;
                            playlistsDownloaded = true;
                        }
                    }
                }
            }

            // Assignment modes count only in busy passes; any of them defers EPG matching and
            // changes how the channels are published.
            boolean epgsManagementMode = (this.busy && MainActivity.preferences.getBoolean("pref_key_epgs_assign_mode", false));
            boolean logosManagementMode = (this.busy && MainActivity.preferences.getBoolean("pref_key_logos_assign_mode", false));
            boolean groupsManagementMode = (this.busy && MainActivity.preferences.getBoolean("pref_key_groups_management_mode", false));
            boolean channelsManagementMode = (this.busy && managementMode);

            if (channelsManagementMode)
                this.managementDirty = true;

            boolean epgDownload = epgsManagementMode || logosManagementMode || groupsManagementMode || channelsManagementMode;

            boolean publishChannelsMain = false;
            boolean channelsLoaded = false;
            int channelsMainCount = 0;
            int channelsSecondaryCount = 0;
            boolean hasEpg = false;
            int epgChannelsCount = -1;

            // Channels are parsed into fresh lists; a return value of 0 from the loader means
            // success, and any successful playlist makes channelsLoaded true.
            if (reloadChannels) {
                this.loadedChannels = new ArrayList<>();
                this.secondaryChannels = null;

                boolean vod = false;

                playlistLoader.clear();
                if (this.dbMode) {
                    channelsLoaded = (playlistLoader.load(this.defaultPlaylist, this.loadedChannels, true, this) == 0);
                } else {
                    for (Account playlist : this.playlists) {
                        // The secondary list is created lazily on the first secondary playlist, so
                        // it stays null when there is none.
                        if (playlist.secondary && this.secondaryChannels == null) {
                            this.secondaryChannels = new ArrayList<>();
                        }
                        if (playlistLoader.load(playlist, playlist.secondary ? this.secondaryChannels : this.loadedChannels, false, this) == 0) {
                            channelsLoaded = true;
                            // A successfully loaded non-secondary playlist of type 2 sets vod,
                            // which makes the logo download below run even when supposed logos are
                            // disabled.
                            if (playlist.type == 2 && !playlist.secondary) {
                                vod = true;
                            }
                        }
                    }
                }

                if (channelsLoaded) {
                    ChannelHelper.prepare(this.loadedChannels, groupsManagementMode, true);
                    // Ordering may return a different list object, so the field is reassigned.
                    this.loadedChannels = ChannelOrder.loadChannelOrder(this.loadedChannels, channelsManagementMode, this);

                    channelsMainCount = this.loadedChannels.size();
                    if (this.secondaryChannels != null) {
                        channelsSecondaryCount = this.secondaryChannels.size();
                        ChannelHelper.prepare(this.secondaryChannels, false, false);
                    }

                    Log.i(PlaylistUpdater.logTag, "Loaded " + channelsMainCount + (channelsSecondaryCount > 0 ? "/" + channelsSecondaryCount : "") + " channels");

                    // When no EPG source exists yet, the EPG links found in the playlists become
                    // numbered sources. URLs ending in .zip get format 2, which the JTV loader
                    // handles later. pendingFlags is set to 1 so a reload picks the new sources up
                    // after this pass.
                    if (!this.dbMode) {
                        // add the EPG links found in the playlists when no EPG source exists yet
                        ArrayList<String> epgURLs = playlistLoader.getEpgUrls();
                        if (epgURLs != null && epgDatabase.listSources(2).size() == 0) {
                            int counter = 1;
                            for (String url : epgURLs) {
                                EpgSource epgSource = new EpgSource();
                                epgSource.number = counter;
                                epgSource.userId = Integer.toString(counter);
                                epgSource.url = url;
                                epgSource.format = url.toLowerCase().endsWith(".zip") ? 2 : 1;
                                epgDatabase.addSource(epgSource);
                                if (this.pendingFlags == 0)
                                    this.pendingFlags = 1; // reload
                                ++counter;
                            }
                        }
                    }

                    // Logos and EPG matching are applied only when the main list is non-empty.
                    if (channelsMainCount > 0) {
                        if (updatePolicy.shouldProcessChannels()) {
                            updatePolicy.processChannels(this.loadedChannels);
                        }

                        boolean downloadLogos = MainActivity.preferences.getBoolean("pref_key_download_supposed_logos", true);

                        this.applyLogoPaths(downloadLogos, logosManagementMode);
                        if (vod || downloadLogos) {
                            logoDownloader.downloadLogos(this.loadedChannels, downloadLogos, logosManagementMode);
                        }

                        // Skipped in any assignment mode; matching then happens later or through
                        // the assignment path.
                        if (!epgDownload) { // matched later when an assignment mode is on
                            epgChannelsCount = channelStore.matchEpg(this.loadedChannels, this.dbMode, false, false);
                            hasEpg = epgChannelsCount > 0;
                        }
                    }
                }

                // In EPG assignment mode the list is published only after assignEpg below;
                // publishChannelsMain marks whether the main list still needs saving at the end.
                if (!epgsManagementMode) {
                    this.publishChannels(this.loadedChannels, this.dbMode ? null : this.playlists, showProgress, epgDownload);
                }
                this.postVodChannels(this.secondaryChannels);
                publishChannelsMain = !epgDownload;
            }

            // Startup is reported done after the first real pass even when no cache was shown.
            if (this.firstLoad) {
                this.firstLoad = false;
                this.notifyStartupDone();
            }

            boolean epgsDownloaded = false;
            // In database mode only the default source is loaded, and only when the policy reports
            // it downloaded. Otherwise each source with a URL is downloaded when due, or always
            // when forceUpdate is set.
            if (reloadEpgs) {
                if (this.dbMode) {
                    if (updatePolicy.isEpgDownloaded()) {
                        xmltvLoader.loadEpg(this.defaultEpg);
                        epgsDownloaded = true;
                    }
                } else {
                    for (EpgSource epgSource : this.epgSources) {
                        if (epgSource.url != null) {
                            if (epgUpdateChecker.downloadIfDue(epgSource, forceUpdate)) {
                                if (epgSource.format == 2) {
                                    JtvLoader.load(epgSource, this);
                                } else {
                                    xmltvLoader.loadEpg(epgSource);
                                }
                                epgsDownloaded = true;
                            }
                        }
                    }
                }

                // After a fresh EPG download the channels are re-matched on clones, so the list
                // already published is not changed underneath the view. Only when some channel
                // matches are the clones published and saved, and the later save of the main list
                // is skipped.
                if (channelsMainCount > 0 && epgsDownloaded) {
                    if (!epgDownload) {
                        ArrayList<Channel> channels = new ArrayList<>();
                        Channel channelClone;
                        for (Channel channel : this.loadedChannels) {
                            channelClone = new Channel(channel);
                            channels.add(channelClone);
                        }
                        epgChannelsCount = channelStore.matchEpg(channels, this.dbMode, false, false);
                        hasEpg = epgChannelsCount > 0;

                        if (epgChannelsCount > 0) {
                            this.publishChannels(channels, this.dbMode ? null : this.playlists, false, false);
                            playlistDatabase.saveChannels(channels, this.secondaryChannels);
                            publishChannelsMain = false;
                        }
                    }
                }
            }

            // Saves the main list only when the EPG step did not already save matched clones.
            if (publishChannelsMain)
                playlistDatabase.saveChannels(this.loadedChannels, this.secondaryChannels);

            // EPG assignment mode matches channels here, after the EPG load, and publishes with
            // epgChannelsOnly true.
            if (reloadChannels && epgsManagementMode) {
                epgChannelsCount = channelStore.assignEpg(this.loadedChannels, this.dbMode);
                hasEpg = epgChannelsCount > 0;

                this.publishChannels(this.loadedChannels, this.dbMode ? null : this.playlists, false, true);
            }

            // Pending logos are fetched only when the queue is non-empty and supposed-logo
            // downloads are enabled.
            if (pendingChannels != null && (pendingChannels.size() > 0 && MainActivity.preferences.getBoolean("pref_key_download_supposed_logos", true))) {
                logoDownloader.downloadPendingLogos(pendingChannels, logosManagementMode);
            }

            // Builds a summary from the counts. For example, a downloaded playlist with 120 main
            // and 15 secondary channels plus a downloaded EPG matching 80 gives the downloaded
            // text with "(120/15)", a comma, then the EPG text with "(80)". An empty summary falls
            // back to the nothing-updated message.
            if (showNotification) {
                String notification = null;

                String channelsDetails = (channelsSecondaryCount > 0) ? "/" + channelsSecondaryCount : "";
                if (playlistsDownloaded) {
                    notification = MainActivity.appContext.getString(R.string.text_playlist_downloaded) + (channelsLoaded ? " (" + channelsMainCount + channelsDetails + ")" : "");
                } else if (channelsLoaded) {
                    notification = MainActivity.appContext.getString(R.string.text_playlist_loaded) + " (" + channelsMainCount + channelsDetails + ")";
                }

                if (notification == null)
                    notification = "";
                if (epgsDownloaded) {
                    notification += (notification.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_downloaded) + (hasEpg ? " (" + epgChannelsCount + ")" : "");
                } else if (hasEpg) {
                    notification += (notification.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_loaded) + " (" + epgChannelsCount + ")";
                }

                if (notification != null && notification.length() > 0) {
                    this.postNotification(MainActivity.appContext.getString(R.string.text_update), notification, 6, 10000);
                } else {
                    this.postNotification(MainActivity.appContext.getString(R.string.text_update), MainActivity.appContext.getString(R.string.text_nothing_updated), 6, 5000);
                }
            }

            // After a busy pass the progress bar is hidden and storage permission is requested if
            // any configured path is local.
            if (this.busy) {
                this.postProgress(0, false);
                this.requestStoragePermission();
            }

            // Any flags raised by other threads during the pass are cleared here too; only
            // requestReload's deferred bits survive, through pendingFlags.
            synchronized (this) {
                this.resetFlags();
                this.busy = false;
            }

            // The replay goes through the main thread with a notification shown; because busy is
            // now false, the request takes effect for the next pass.
            if (this.pendingFlags > 0) { // a reload was requested during this pass
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestReload(true, (pendingFlags & 2) != 0, (pendingFlags & 4) != 0, false);
                    }
                });
            }

            // Passes are at least 500 ms apart, except after the idle check's continue.
            try {
                this.sleep(500);
            } catch (InterruptedException e) {
                Log.e(logTag, e.getMessage());
            }
        }
    }
}
