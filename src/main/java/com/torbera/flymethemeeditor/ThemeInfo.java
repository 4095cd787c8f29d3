/*
 * Holds a theme's metadata with defaults. Only name, author and note have setters and getters,
 * each starting empty; version, build number, release year, grid size and screen spec keep their
 * initial values within this class.
 */
package com.torbera.flymethemeeditor;

class ThemeInfo {
    private String themeName = "";
    private String themeAuthor = "";
    private String themeNote = "";
    private int buildNumber = 0;
    private String versionName = "1.0.0";
    private int majorVersion = 1;
    private int minorVersion = 1;
    private int releaseYear = 2018;
    private int gridColumns = 3;
    private int gridRows = 6;
    private String screenSpec = "1152_1920_19";

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public void setThemeAuthor(String themeAuthor) {
        this.themeAuthor = themeAuthor;
    }

    public void setThemeNote(String themeNote) {
        this.themeNote = themeNote;
    }

    public String getThemeAuthor() {
        return themeAuthor;
    }

    public String getThemeNote() {
        return themeNote;
    }

    public String getThemeName() {
        return themeName;
    }
}
