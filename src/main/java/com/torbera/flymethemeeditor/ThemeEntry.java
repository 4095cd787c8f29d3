/*
 * Holds one theme entry: a preview path, a title, a label and two packed int colors, with getters
 * for all of them and setters for the colors and the label.
 */
package com.torbera.flymethemeeditor;

class ThemeEntry {
    /**
     * The two-argument constructor keeps these defaults; only the copy constructor or the setters
     * change them.
     */
    private int textColor = -4408132, backgroundColor = -16347444;
    private String previewPath;
    private String title;
    /**
     * Entries built from a path and a title start with this label until setLabel replaces it.
     */
    private String label = "(Current)";

    /**
     * Copies all five fields from another entry, including the label and both colors.
     */
    ThemeEntry(ThemeEntry themeEntry) {
        this.previewPath = themeEntry.previewPath;
        this.title = themeEntry.title;
        this.label = themeEntry.label;
        this.textColor = themeEntry.textColor;
        this.backgroundColor = themeEntry.backgroundColor;
    }

    ThemeEntry(String previewPath, String title) {
        this.previewPath = previewPath;
        this.title = title;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getPath() {
        return this.previewPath;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
