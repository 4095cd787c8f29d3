/*
 * Exposes expansion-file content under one fixed provider authority.
 */
package com.torbera.flymethemeeditor;

public class CustomAPEZProvider extends com.android.vending.expansion.zipfile.APEZProvider {
    @Override
    public String getAuthority() {
        return "com.torbera.flymethemecreator.provider";
    }
}
