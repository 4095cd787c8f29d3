/*
 * Robolectric helpers that stage a device and drive the real app. prepareDevice sets permissions,
 * the package signature, external storage and the obb files; the write methods build theme
 * archives; the launch, pick and click helpers walk MainActivity through its screens. Every UI
 * step ends by idling the main looper, and waitFor polls while background threads finish. Tests
 * call prepareDevice before launching, and launchToThemeList before picking or starting a theme.
 * Sample images all come from the app's no_pic drawable.
 */
package com.torbera.flymethemeeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Sets the app up as a user's device would have it, and drives MainActivity from its launch. */
final class AppHarness {
    private AppHarness() {
    }

    /** The folder the theme list is read from. */
    static File themesFolder() {
        // Resolved on each call from the shadowed external storage root, so it follows the
        // directory prepareDevice registered.
        return new File(new File(Environment.getExternalStorageDirectory(), "Customize"), "Themes");
    }

    /**
     * Storage permission granted, the sample expansion files in the app's obb folder and the
     * package signed with a certificate of this run's own making (not the one the code expects).
     */
    static void prepareDevice() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so the app reads and writes external
        // storage without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The package manager's own PackageInfo is changed in place, so the app sees this
        // signature when it looks its package up.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("0a0b0c0d0e0f".getBytes())};
        // Storage must report mounted and have a root directory before the app or themesFolder
        // uses it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        File obb = app.getObbDir();
        obb.mkdirs();
        // The path is relative to the working directory; if the folder is missing, listFiles
        // returns null and the loop throws. REPLACE_EXISTING lets a second run overwrite files a
        // test changed.
        for (File f : new File("src/main/obb").listFiles()) {
            Files.copy(f.toPath(), new File(obb, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Created even while empty, so the folder exists before any theme is written into it.
        themesFolder().mkdirs();
    }

    /** Writes a theme archive (.mtpk): description.xml, a thumbnail and the given extra entries. */
    static File writeTheme(File archive, String name, String... extraEntries) throws IOException {
        // Parent directories are made here, so callers may name folders that don't exist yet.
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("description.xml"));
            // The name is placed into the info attribute unescaped, so it must not contain quotes
            // or angle brackets.
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MEIZU_THEME>\n<info name=\"" + name
                    + "\" author=\"Tester\" description=\"A sample theme\" />\n</MEIZU_THEME>\n").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("thumbnail.jpg"));
            // The thumbnail and every extra entry hold the same PNG bytes, whatever their names
            // end in.
            zip.write(png());
            for (String entry : extraEntries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(png());
            }
        }
        return archive;
    }

    /** The passphrase ThemeBuilder decrypts and encrypts theme parts with. */
    static final String PART_PASSPHRASE = "nrsnhmatj";

    /**
     * Writes a theme archive in the real format: description.xml, five previews, a thumbnail, two
     * wallpapers and the parts icons, com.android.systemui and com.android.notificationbar, each
     * a zip encrypted with FileCipher. Images are the small PNG; theme_values.xml holds defaults.
     */
    static File writeSampleTheme(File archive, String name) throws IOException {
        // LinkedHashMap keeps insertion order, so the archive lists its entries in the order they
        // are put here.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("description.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MEIZU_THEME package=\"com.meizu.theme.model.default\">\n<info name=\""
                + name + "\" author=\"Tester\" description=\"A sample theme\" />\n</MEIZU_THEME>\n").getBytes("UTF-8"));
        for (String image : new String[] {"thumbnail.jpg", "preview/lockscreen.jpg", "preview/icons.jpg", "preview/homepage.jpg",
                "preview/call.jpg", "preview/mms.jpg", "wallpaper/wallpaper.jpg", "wallpaper/lock_wallpaper.jpg"}) {
            entries.put(image, png());
        }
        String res = "res/drawable-xxhdpi/";
        // Each part is itself an encrypted zip, stored as one entry of the outer archive.
        entries.put("icons", part("theme_values.xml", "icon_mask.png", "icon_folder.png", "com.android.settings.png"));
        entries.put("com.android.systemui", part(res + "stat_sys_battery_50.png", res + "stat_sys_signal_2.png",
                res + "stat_sys_wifi_signal_2.png", res + "ic_shortcut_wifi_on.png", res + "ic_shortcut_gps_on.png"));
        entries.put("com.android.notificationbar", part(res + "ic_shortcut_wifi_on.png", res + "ic_shortcut_wifi_off.png"));
        archive.getParentFile().mkdirs();
        // The whole archive is built in memory and then written to disk in one go.
        try (FileOutputStream out = new FileOutputStream(archive)) {
            out.write(zip(entries));
        }
        return archive;
    }

    /** A part: a zip of the named entries (PNGs, or theme_values.xml), encrypted with FileCipher. */
    private static byte[] part(String... names) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String entry : names) {
            // Names ending in .xml get a theme_values body with one config; every other name gets
            // the PNG.
            entries.put(entry, entry.endsWith(".xml") ? ("<meizu_theme_values>\n    <config name=\"draw_date\">true</config>\n"
                    + "</meizu_theme_values>").getBytes("UTF-8") : png());
        }
        // FileCipher.encryptFile works from file to file, so the plain zip and the encrypted
        // result pass through two temp files.
        File plain = File.createTempFile("part", ".zip");
        File encrypted = File.createTempFile("part", ".enc");
        Files.write(plain.toPath(), zip(entries));
        FileCipher.encryptFile(plain, encrypted, PART_PASSPHRASE);
        // The encrypted bytes become the content of the part's entry.
        return Files.readAllBytes(encrypted.toPath());
    }

    /**
     * Entries are zipped in the map's iteration order.
     */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // The stream has to close before toByteArray, because closing writes the zip's central
        // directory.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /** A small PNG (the sample expansion images are PNGs too). */
    static byte[] png() throws IOException {
        // Read from the app's resources on every call, so a Robolectric application must already
        // be running.
        return RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.no_pic).readAllBytes();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition, String what) {
        // The limit is 60 seconds; past it the wait fails with the given description in its
        // message.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            // Idling runs main-thread work posted meanwhile, such as results from background
            // tasks, before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // The sleep gives background threads time to move on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the final change posted, so the caller sees a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment currentFragment(MainActivity activity) {
        // The screen now shown in fragmentContainer.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Launches MainActivity, lets the loading screen read the data, answers its UI version dialog
     * with the given position and waits for the theme list screen.
     */
    static MainActivity launchToThemeList(int uiVersionPosition) {
        // setup takes the activity through create, start, resume and visible, so the loading
        // screen starts its work.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // The UI version dialog is searched for only after the theme list is current.
        waitFor(() -> currentFragment(activity) instanceof ThemeFragment, "the theme list screen");
        Dialog uiVersionDialog = null;
        // The showing dialog that holds the UI version spinner is chosen; if none is found, the
        // lines below throw NullPointerException.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.ui_version_spinner) != null) uiVersionDialog = dialog;
        }
        ((android.widget.Spinner) uiVersionDialog.findViewById(R.id.ui_version_spinner)).setSelection(uiVersionPosition);
        // Done confirms the spinner's choice, and the idle runs what the click posted.
        uiVersionDialog.findViewById(R.id.doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses Pick on the theme list: the grid of themes in the dialog it opens. */
    static GridView openThemePicker(MainActivity activity) {
        click(currentFragment(activity).getView(), R.id.pickButton);
        // The grid is taken as the first child of the dialog's custom area, so this depends on
        // that dialog's layout.
        return (GridView) ((ViewGroup) latestDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** Picks the theme of the given name from the list, starts, and waits for the edit menu. */
    static void pickAndStart(MainActivity activity, String name) {
        GridView grid = openThemePicker(activity);
        int position = 0;
        while (!((ThemeEntry2) grid.getAdapter().getItem(position)).getName().equals(name)) position++;
        // A null view is passed; the click listener only needs the position.
        grid.performItemClick(null, position, 0);
        start(activity);
    }

    /** Presses Start on the theme list and waits for the theme to load and the edit menu. */
    static void start(MainActivity activity) {
        click(currentFragment(activity).getView(), R.id.startButton);
        // Taken straight after the click, while the progress dialog is still the latest one shown.
        Dialog progress = latestDialog();
        // Loading counts as finished only once that dialog has closed and the edit menu screen is
        // current.
        waitFor(() -> !progress.isShowing() && currentFragment(activity) instanceof InterstitialFragment, "the theme to load");
    }

    /** Shows a screen as the app does and waits until it is the current one. */
    static View open(MainActivity activity, Fragment fragment) {
        activity.showFragment(fragment, true);
        // The wait ends when this very instance is current, compared by identity.
        waitFor(() -> currentFragment(activity) == fragment, fragment.getClass().getSimpleName());
        return fragment.getView();
    }

    static void click(View root, int id) {
        // findViewById returns null for an id not under root, and performClick then throws.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        // Robolectric's record of the latest dialog, which callers take to be the one the
        // preceding click opened.
        return ShadowDialog.getLatestDialog();
    }
}
