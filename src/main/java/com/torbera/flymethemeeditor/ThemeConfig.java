/*
 * Holds hex color strings, an editable array of 22 toggle entries, and a static bitmap helper.
 * Each entry is built from a display label and a short lowercase identifier. The helper recolors
 * near-black pixels and uses no instance state.
 */
package com.torbera.flymethemeeditor;

import android.graphics.Bitmap;

class ThemeConfig {

    String tealColor = "#299898";
    String tealColorAlt = "#299898";
    String blackColor = "#000000";
    String whiteColor = "#ffffffff";
    String whiteColorAlt = "#ffffff";
    String translucentWhiteColor = "#99ffffff";
    String translucentWhiteColorAlt = "#99ffffff";
    String translucentWhiteColorAlt2 = "#99ffffff";
    /**
     * Initialised from blackColor, which is declared above and so is already "#000000" here; later
     * changes to blackColor do not carry over.
     */
    private String textColor = blackColor;

    private ThemeEntry[] toggles = {
            new ThemeEntry("Accelerator", "accelerator"),
            new ThemeEntry("Auto Rotate", "rotating"),
            new ThemeEntry("Bluetooth", "bluetooth"),
            new ThemeEntry("Brightness", "brightness"),
            new ThemeEntry("Data", "data"),
            new ThemeEntry("Data Saver", "datasave"),
            new ThemeEntry("Developer Options", "developeroptions"),
            new ThemeEntry("Drive Mode", "drivemode"),
            new ThemeEntry("Eye Protective", "eyeprotective"),
            new ThemeEntry("Flashlight", "flashlight"),
            new ThemeEntry("Flight Mode", "flight"),
            new ThemeEntry("GPS", "gps"),
            new ThemeEntry("Hotspot", "hotspot"),
            new ThemeEntry("Mute", "mute"),
            new ThemeEntry("NFC", "nfc"),
            new ThemeEntry("No Distribute", "disturb"),
            new ThemeEntry("Record", "screenrecord"),
            new ThemeEntry("Screen Button", "smarttouch"),
            new ThemeEntry("Screenshot", "screenshot"),
            new ThemeEntry("Vibrate", "vibration"),
            new ThemeEntry("VPN", "vpn"),
            new ThemeEntry("WIFI", "wifi")
    };

    public ThemeEntry[] getToggles() {
        // Returns the live array, not a copy, so edits to its entries change this config.
        return toggles;
    }

    public void setToggles(ThemeEntry[] toggles) {
        // Stores the caller's array by reference.
        this.toggles = toggles;
    }

    // Replaces the RGB part of near-black pixels with the given color, keeping their alpha.
    static Bitmap recolorDarkPixels(Bitmap sourceBitmap, int color) {

        // setPixels is not allowed on an immutable bitmap, so a mutable copy is made; in that case
        // the caller gets back a different Bitmap than it passed in.
        if (!sourceBitmap.isMutable()) {
            sourceBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        }

        // Pixels are read into one row-major array whose stride equals the width, so index i maps
        // to x = i % width and y = i / width.
        int[] allpixels = new int[sourceBitmap.getHeight() * sourceBitmap.getWidth()];
        sourceBitmap.getPixels(allpixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        for (int i = 0; i < allpixels.length; i++) {
            // A pixel counts as dark when red, green and blue are each below 0x10, that is 0 to
            // 15; alpha plays no part in the test.
            if ((allpixels[i] & 0xff0000) >> 16 < 0x10 && (allpixels[i] & 0xff00) >> 8 < 0x10 && (allpixels[i] & 0xff) < 0x10) {
                // Alpha comes from the pixel and RGB from color. The masks don't overlap, so the
                // addition acts as a bitwise OR. Example: 0x800A0B0C with color 0xFF299898 becomes
                // 0x80299898.
                allpixels[i] = (allpixels[i] & 0xFF000000) + (0x00FFFFFF & color);
            }
        }

        // Writes the whole array back with the same offset and stride used for reading.
        sourceBitmap.setPixels(allpixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        return sourceBitmap;
    }
}
