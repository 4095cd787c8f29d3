package com.torbera.flymethemeeditor;

import java.io.File;

/**
 * All five fields start null, so readers must handle null.
 */
class ThemeFiles
{

    File themeFile = null,
            wallpaperFile = null,
            iconFile= null,
            fontFile = null,
            statusBarFile = null;
}
