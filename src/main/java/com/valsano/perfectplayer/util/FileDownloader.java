package com.valsano.perfectplayer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads to files, the download folder and its cleaning, and the loading progress.
 */
public class FileDownloader {

    private static final String TAG = "d";

    // the last whole percent and show state posted, so each is posted once
    private static int lastPercent = -1;
    private static boolean lastShow = false;

    /** Fetches an http(s) URL, a file URL or a local file into the file at the full path given. */
    public static boolean download(String file, String url, int connectTimeout, int readTimeout) {
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;

        try {
            File local = new File(url);
            // A path that names an existing file is opened through its file: URL. Anything else
            // must parse as a URL, or the MalformedURLException, an IOException, makes this return
            // false.
            URLConnection con = (local.isFile() ? local.toURI().toURL() : new URL(url)).openConnection();
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            // Any HTTP status other than 200 returns false before the target file is opened, so an
            // existing file there is left as it was.
            if (con instanceof HttpURLConnection && ((HttpURLConnection) con).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            in = con.getInputStream();
            // This truncates any existing file. From here on a failure deletes it, because out is
            // set.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int bytes;
            while ((bytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytes);
            }
            done = true;
        } catch (IOException e) {
            Log.w(TAG, "Download failed: " + url + ": " + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {}
            // a broken download leaves no partial file behind
            if (!done && out != null) {
                new File(file).delete();
            }
        }

        return done;
    }

    /** The folder downloaded logos are kept in: the app's cache folder. */
    public static String getDownloadDir() {
        if (MainActivity.appContext == null) return null;
        File dir = MainActivity.appContext.getCacheDir();
        return dir != null ? dir.getAbsolutePath() : null;
    }

    /** A local file or folder rather than a network URL: an absolute path or a file: URL. */
    public static boolean isLocalPath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        return path.startsWith("/") || path.toLowerCase().startsWith("file:");
    }

    /** Deletes the files of the download folder not changed for the given number of days. */
    public static void cleanOldFiles(Context context, int days) {
        // listFiles gives null for an unreadable folder, and then nothing is deleted. Subfolders
        // are never deleted.
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;

        // The 24L makes the product a long. As an int, more than 24 days of milliseconds would
        // overflow (25 days is 2,160,000,000 ms).
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < limit) {
                file.delete();
            }
        }
    }

    /** The downloaded playlists and EPGs (the .dat files) are all older than 6 hours, or there are none. */
    public static boolean isStale(Context context) {
        File[] files = context.getFilesDir().listFiles();
        // An unreadable folder counts as stale.
        if (files == null) return true;

        // 6 hours is 21,600,000 ms. A single .dat file changed later than that is enough to make
        // the data not stale.
        long limit = System.currentTimeMillis() - 6 * 60 * 60 * 1000L;
        for (File file : files) {
            if (file.getName().endsWith(".dat") && file.lastModified() > limit) {
                return false;
            }
        }
        return true;
    }

    /** The value of the first "name=value" match of the pattern in the text, without quotes; null when none. */
    public static String findMatch(String text, Pattern pattern) {
        if (text == null) return null;

        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return null;

        String match = matcher.group();
        // The value is everything after the first '=', trimmed. If the match has no '=', indexOf
        // gives -1 and the whole match is kept. For name = "abc" the value is abc.
        String value = match.substring(match.indexOf('=') + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /** Posts the loading progress (0..100) to the updater when its whole percent or show state changes. */
    public static void publishProgress(float percent, boolean show, PlaylistUpdater updater) {
        if (updater == null) return;

        // The cast truncates, so 10.2 and 10.8 are both 10 and only the first is posted.
        int whole = (int) percent;
        // The check and the update happen as one step under the class lock, so two threads never
        // both pass for the same state. The post itself runs outside the lock.
        synchronized (FileDownloader.class) {
            if (whole == lastPercent && show == lastShow) return;
            lastPercent = whole;
            lastShow = show;
        }
        updater.postProgress(percent, show);
    }

    /** Posts the progress of reading a stream: its position against its length, scaled to percent. */
    public static void publishProgress(FileInputStream stream, long length, float percent, PlaylistUpdater updater) {
        if (updater == null || length <= 0) return;

        try {
            // percent is the value at the stream's end. Position 50 of 200 with percent 100 gives
            // 25.
            publishProgress(stream.getChannel().position() * percent / length, true, updater);
        } catch (IOException e) {
            Log.w(TAG, "Stream position: " + e.getMessage());
        }
    }
}
