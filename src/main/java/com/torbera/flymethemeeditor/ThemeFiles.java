/*
 * Groups five preview File references, each starting out null.
 */
package com.torbera.flymethemeeditor;

import java.io.File;

class ThemeFiles
{

    File iconsPreview = null,
            lockscreenPreview = null,
            homepagePreview= null,
            callPreview = null,
            mmsPreview = null;
}
