// Working replacement for the expansion-file helper: opens the app's main and patch expansion
// files (zips named <main|patch>.<version>.<package>.obb in the app's obb folder) as one
// archive, with java.util.zip.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public final class APKExpansionSupport {

    private APKExpansionSupport() {
    }

    /**
     * Opens the main and the patch expansion files of the given versions; a file that is not
     * there is left out. Returns null when neither is there; throws IOException when one is
     * there but cannot be read as a zip.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        List<ZipFile> zips = new ArrayList<>();
        // Patch first: its entries override the main file's entries of the same path.
        File patch = new File(context.getObbDir(), Helpers.getExpansionAPKFileName(context, false, patchVersion));
        File main = new File(context.getObbDir(), Helpers.getExpansionAPKFileName(context, true, mainVersion));
        for (File file : new File[] {patch, main}) {
            if (file.isFile()) {
                zips.add(new ZipFile(file));
            }
        }
        return zips.isEmpty() ? null : new ZipResourceFile(zips);
    }
}
