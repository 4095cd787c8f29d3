// Working replacement for the expansion downloader's helpers: expansion file names, the check of
// a local expansion file and its size, and the texts of the download screen.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import com.torbera.flymethemeeditor.R;

import java.io.File;
import java.util.Locale;

/**
 * Names expansion files, checks one in the obb folder by exact size, deleting a mismatch when
 * asked, and formats download texts; only three states get their own text, others the unknown one,
 * whereas the library's helper maps every state.
 */
public final class Helpers {

    private Helpers() {
    }

    /** main.<version>.<package>.obb, or patch.<version>.<package>.obb. */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /**
     * Whether the named file is in the app's obb folder with the given size; a file of another
     * size is deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(context.getObbDir(), fileName);
        if (file.isFile()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    /** The text of a download state. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            default:
                return R.string.state_unknown;
        }
    }

    /** A speed in kilobytes per second, e.g. "12.50". */
    public static String getSpeedString(float kilobytesPerSecond) {
        return String.format(Locale.US, "%.2f", kilobytesPerSecond);
    }

    /** A time in milliseconds as h:mm:ss, or m:ss under an hour. */
    public static String getTimeRemaining(long millis) {
        long seconds = millis / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Progress as "done MB/total MB", e.g. "1.50MB/10.00MB". */
    public static String getDownloadProgressString(long progress, long total) {
        return String.format(Locale.US, "%.2fMB/%.2fMB", progress / 1048576f, total / 1048576f);
    }
}
