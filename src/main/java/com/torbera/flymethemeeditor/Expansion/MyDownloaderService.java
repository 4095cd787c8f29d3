/*
 * Connects the expansion downloader library to ExpansionConfig: the constructor fixes which file
 * versions and sizes the downloader expects, and the two overrides supply the key and salt it asks
 * for.
 */
package com.torbera.flymethemeeditor.Expansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/*
 * The app's expansion downloader service: delivers the files named in
 * ExpansionConfig, with its licence key and salt.
 */
public class MyDownloaderService extends DownloaderService {

    public MyDownloaderService() {
        // Argument order is main version, main size, patch version, patch size.
        super(ExpansionConfig.mainVersion, ExpansionConfig.mainFileSize,
                ExpansionConfig.patchVersion, ExpansionConfig.patchFileSize);
    }

    @Override
    public String getPublicKey() {
        return ExpansionConfig.publicKey;
    }

    @Override
    public byte[] getSALT() {
        return ExpansionConfig.salt;
    }
}
