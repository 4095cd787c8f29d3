/*
 * Holds five ARGB colors: opaque white, white, grey, a red-orange and black by default, with
 * applied starting true.
 */
package com.torbera.flymethemeeditor;

public class ColorSettings
{
    int dialerTitleBg, twelveKeyBg, dialerBottomBarBg, missedCallText, otherText;
    Boolean applied;
    public ColorSettings()
    {
        dialerTitleBg = 0xFFFFFFFF;
        twelveKeyBg = 0xFFFFFFFF;
        dialerBottomBarBg = 0xFF777777;
        missedCallText = 0xFFED5137;
        otherText = 0xFF000000;
        applied = true;
    }
}
