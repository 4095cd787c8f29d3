/*
 * Holds the editor's fixed folder layout on external storage together with mutable work state.
 * Field initializers run in declaration order, so appDir is set before the temp, themes and data
 * subfolders and the SelectedTheme file are derived from it.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ThemeEditorPaths {
    static boolean checked;
    static boolean vl_pro = true;
    File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".FlymeThemeEditor");
    File tempDir = new File(this.appDir, "temp");
    File themesDir = new File(this.appDir, "themes");
    File dataDir = new File(this.appDir, "data");
    File selectedThemeFile = new File(this.appDir, "SelectedTheme");
    boolean busy = false;
    File pendingFile = null;
    String themeName = "";
    int uiVersion = 6;
    File outputDirectory = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Customize"), "Themes");
    String currentThemeName = null;
    File backupFile = null;

    File resolveCacheDir(Context context) {
        return context.getCacheDir();
    }
}
