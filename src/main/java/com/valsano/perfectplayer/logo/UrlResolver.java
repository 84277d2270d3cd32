package com.valsano.perfectplayer.logo;

import android.net.Uri;
import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;

/**
 * Supposed logos: a channel's logo looked up by its name ("Name.png") in the logos folder of
 * pref_key_logos_dir, a local folder or a URL, and fetched into the download folder.
 */
public class UrlResolver {

    /** The supposed logo's file name in the download folder when it was fetched already, else null. */
    public static String resolveLogo(String channelName) {
        // Only checks the download folder. Fetching the logo is left to LogoDownloader.
        if (TextUtils.isEmpty(logosDir()) || TextUtils.isEmpty(channelName)) return null;

        String dir = FileDownloader.getDownloadDir();
        String fileName = logoFileName(channelName);
        return dir != null && new File(dir, fileName).isFile() ? fileName : null;
    }

    /** Where the supposed logo is: its file in a local logos folder (when there), or its URL; null without a logos folder. */
    public static String resolveIcon(String channelName) {
        String logosDir = logosDir();
        if (TextUtils.isEmpty(logosDir) || TextUtils.isEmpty(channelName)) return null;

        // Example: "BBC One " becomes "BBC One.png".
        String name = channelName.trim() + ".png";
        if (FileDownloader.isLocalPath(logosDir)) {
            File file = new File(Uri.parse(logosDir).getPath(), name);
            // A local logo is used where it lies. When it is missing the result is null and no URL
            // is tried.
            return file.isFile() ? file.getPath() : null;
        }
        // A slash is added only when the folder lacks one. The name is encoded, so a space becomes
        // %20.
        return logosDir + (logosDir.endsWith("/") ? "" : "/") + Uri.encode(name);
    }

    /** The supposed logo's file name in the download folder. */
    static String logoFileName(String channelName) {
        // Characters not allowed in file names become "_". Example: "News 24/7" gives "logo_News
        // 24_7.png". "A/B" and "A:B" share a file.
        return "logo_" + channelName.trim().replaceAll("[\\\\/:*?\"<>|]", "_") + ".png";
    }

    private static String logosDir() {
        String dir = MainActivity.preferences.getString("pref_key_logos_dir", null);
        // Trimmed, or null when unset.
        return dir != null ? dir.trim() : null;
    }
}
