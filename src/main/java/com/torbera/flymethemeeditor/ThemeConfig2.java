/*
 * Holds a theme's editable settings as package-private mutable fields with default values, so code
 * in this package reads and writes them directly, without accessors.
 */
package com.torbera.flymethemeeditor;

import com.torbera.flymethemeeditor.IconPackLoader.IconEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeConfig2 {
    int extraNormalColor = -16777216;
    int shadowSize = 0;
    int dialpadColor = -16777216;
    int extraPressedColor = -4408132;
    /**
     * Starts as an empty list rather than null.
     */
    List<IconEntry> icons = new ArrayList<>();
    boolean installedOnly = false;
    int iconPackPosition = 0;
    boolean hidden = false;
    boolean visible = true;
    int callButtonIcon = 0;
    boolean showStatusBar = true;
    int paddingLeft = 0;
    int paddingTop = 0;
    int paddingRight = 0;
    int paddingBottom = 0;
    int marginStart = 0;
    int marginTop = 0;
    int marginEnd = 0;
    boolean useDefaults = true;
    int dialpadIconIndex = 0;
    String fontName = "";
    int extraIconIndex = 0;
    int elevation = 0;
    int textSize = 0;
    int layoutMode = 0;
    boolean autoSize = true;
    boolean wrapText = true;
    String colorHex ="#ffffff";
    int batteryIndex = 0;
    int signalIndex = 0;
    int wifiIndex = 0;
    int callButtonNormalColor = -16347444;
    int callButtonPressedColor = -4408132;
    /**
     * File fields start as null until a file is assigned.
     */
    File incallBackground = null;
    /**
     * Nested settings objects are created with the config, so they are non-null from the start.
     */
    ThemeConfig layoutSettings = new ThemeConfig();
    Boolean editContactsColors = false;
    ColorSettings contactsColors = new ColorSettings();
    File wallpaperFile = null;
    File ringtoneFile = null;
    File dialpadBackground = null;
    File contactsBackground = null;
    File recentBackground = null;
    ThemeFiles iconSettings = new ThemeFiles();
    File fontFile = null;

    /**
     * Starts false and is changed only by code outside this class.
     */
    boolean customized = false;
}
