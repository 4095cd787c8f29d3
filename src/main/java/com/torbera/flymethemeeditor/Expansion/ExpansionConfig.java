/*
 * Compile-time constants that MyDownloaderService hands to DownloaderService: the main and patch
 * versions and byte sizes go to its constructor, and its overrides return the key and salt.
 */
package com.torbera.flymethemeeditor.Expansion;

/*
 * The app's expansion files: the versions of the main and patch files
 * (main.<version>.<package>.obb, patch.<version>.<package>.obb), their sizes
 * in bytes, and the store licence key and salt the downloader service is given.
 */
public class ExpansionConfig {

    public static final int mainVersion = 1;

    public static final int patchVersion = 1;

    public static final long mainFileSize = 45918L;

    public static final long patchFileSize = 3624L;

    public static final String publicKey = "";

    public static final byte[] salt = {};
}
