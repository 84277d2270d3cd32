package com.valsano.perfectplayer.util;

import android.content.Context;

import com.valsano.perfectplayer.PlaylistUpdater;

import java.io.FileInputStream;
import java.util.regex.Pattern;

public class FileDownloader { // SKELETON: to be written (issue 4)
    public static boolean download(String file, String url, int connectTimeout, int readTimeout) { return false; }
    public static String getDownloadDir() { return null; }
    public static boolean isLocalPath(String path) { return false; }
    public static void cleanOldFiles(Context context, int days) { }
    public static boolean isStale(Context context) { return false; }
    public static String findMatch(String text, Pattern pattern) { return null; }
    public static void publishProgress(float percent, boolean show, PlaylistUpdater updater) { }
    public static void publishProgress(FileInputStream stream, long length, float percent, PlaylistUpdater updater) { }
}
