/*
 * File picker screens that show only one kind of file. Each activity builds its own fragment, and
 * each fragment hides files by extension in isItemVisible. MtpkFilePicker accepts .mtpk files and
 * TtfFilePicker accepts .ttf files, while folders stay visible so the user can still navigate.
 */
package com.torbera.flymethemeeditor;

import android.os.Environment;

import java.io.File;

public class FilePickers {

    public static class MtpkFilePicker extends com.nononsenseapps.filepicker.FilePickerFragment {
        /**
         * Returns the text from the path's last dot onward, dot included, e.g. 'a/x.MTPK' gives
         * '.MTPK', or null when the path has no dot. The search covers the whole path, so
         * '/a.b/file' gives '.b/file', which never matches.
         */
        private String getExtension(File file) {
            String path = file.getPath();
            int index = path.lastIndexOf(".");
            if (index < 0) {
                return null;
            }
            return path.substring(index);
        }

        @Override
        protected boolean isItemVisible(File file) {
            boolean visible = super.isItemVisible(file);
            // Entries the base class hides, and entries for which isDir(file) holds, are returned
            // unchanged.
            if (visible && !isDir(file)) {
                // For mode values 0 and 2, only .mtpk files stay visible, with case ignored. Other
                // values keep every visible entry.
                if (this.mode == MODE_FILE || this.mode == MODE_FILE_AND_DIR) {
                    // A file without a dot yields null here and is hidden.
                    String extension = getExtension(file);
                    return extension != null && ".mtpk".equalsIgnoreCase(extension);
                }
                return visible;
            }
            return visible;
        }
    }

    public static class themefilePickerActivity extends com.nononsenseapps.filepicker.AbstractFilePickerActivity<File> {
        @Override
        protected com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> getFragment(String path, int pickerMode, boolean multiSelect, boolean canCreateDir, boolean canPickExisting, boolean singleClickPick) {
            com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> filePicker = new MtpkFilePicker();
            // A null start path falls back to the external storage root; the other arguments pass
            // through unchanged.
            filePicker.setArgs(path == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : path, pickerMode, multiSelect, canCreateDir, canPickExisting, singleClickPick);
            return filePicker;
        }
    }

    /**
     * Same filtering as MtpkFilePicker, with .ttf as the only accepted extension.
     */
    public static class TtfFilePicker extends com.nononsenseapps.filepicker.FilePickerFragment {
        private String getExtension(File file) {
            String path = file.getPath();
            int index = path.lastIndexOf(".");
            if (index < 0) {
                return null;
            }
            return path.substring(index);
        }

        @Override
        protected boolean isItemVisible(File file) {
            boolean visible = super.isItemVisible(file);
            if (visible && !isDir(file)) {
                if (this.mode == MODE_FILE || this.mode == MODE_FILE_AND_DIR) {
                    String extension = getExtension(file);
                    // Case is ignored, so 'Font.TTF' stays visible.
                    return extension != null && ".ttf".equalsIgnoreCase(extension);
                }
                return visible;
            }
            return visible;
        }
    }

    public static class fontFilePickerActivity extends com.nononsenseapps.filepicker.AbstractFilePickerActivity<File> {
        @Override
        protected com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> getFragment(String path, int pickerMode, boolean multiSelect, boolean canCreateDir, boolean canPickExisting, boolean singleClickPick) {
            com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> filePicker = new TtfFilePicker();
            // Same start-path defaulting as themefilePickerActivity, but with a TtfFilePicker
            // fragment.
            filePicker.setArgs(path == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : path, pickerMode, multiSelect, canCreateDir, canPickExisting, singleClickPick);
            return filePicker;
        }
    }
}
