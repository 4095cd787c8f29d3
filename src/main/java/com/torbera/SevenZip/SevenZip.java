/*
 * Runs the 7za command line through a native entry point: each method builds an argument array
 * with the program name first and hands it to nativeExecute. Every method that reaches
 * nativeExecute loads the native library before calling it.
 */
package com.torbera.SevenZip;

import java.io.File;

public final class SevenZip {
    public static void loadNativeLibrary() {
        System.loadLibrary("7za");
    }

    public native int nativeExecute(String[] args);

    public int extract(File zipFile, File outputDirectory) {
        System.loadLibrary("7za");
        // Uses x, which keeps the archive's folder paths, and -aoa to overwrite existing files;
        // the result is the native call's return value.
        return nativeExecute(new String[]{"7za", "x", "-tzip", "-mmt=60", "-mx=1", zipFile.getAbsolutePath(), "-aoa", "-o" + outputDirectory.getAbsolutePath()});
    }

    public void extractPreviewFiles(File zipFile, File outputDirectory) {
        System.loadLibrary("7za");
        try {
            extractThumbnail(zipFile, outputDirectory);
        } catch (Exception e) {
        }
        try {
            extractDescription(zipFile, outputDirectory);
        } catch (Exception e) {
        }
    }

    public int extractThumbnail(File zipFile, File outputDirectory) {
        System.loadLibrary("7za");
        try {
            String archivePath = zipFile.getAbsolutePath();
            String outputPath = outputDirectory.getAbsolutePath();
            // Both native results are ignored; the method returns 0 whenever neither call throws.
            nativeExecute(new String[]{"7za", "e", archivePath, "-aoa", "-o" + outputPath + "/preview", "preview/", "-r"});
            nativeExecute(new String[]{"7za", "e", archivePath, "-aoa", "-o" + outputPath, "thumbnail.jpg", "-r"});
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int extractDescription(File zipFile, File outputDirectory) {
        try {
            System.loadLibrary("7za");
            return nativeExecute(new String[]{"7za", "e", zipFile.getAbsolutePath(), "-aoa", "-o" + outputDirectory.getAbsolutePath(), "description.xml", "-r-"});
        } catch (Exception e) {
            return -1;
        }
    }

    public int compress(File directory, File zipFile) {
        try {
            System.loadLibrary("7za");
            String archivePath = zipFile.getAbsolutePath();
            String directoryPath = directory.getAbsolutePath();
            // A name with no dot gets a trailing '.' on the archive path, e.g. 'theme' becomes
            // 'theme.'; names that contain a dot pass unchanged.
            return nativeExecute(new String[]{"7za", "a", "-tzip", "-mmt=60", "-mx=1", "-aoa", !zipFile.getName().contains(".") ? archivePath + "." : archivePath, "-r", directoryPath + "/*"});
        } catch (Exception e) {
            return -1;
        }
    }
}
