/*
 * Runs the full edit-and-export job under Robolectric: a sample archive is picked from the theme
 * list, edited through the icons, status bar, shortcuts, wallpaper and preview screens, and
 * exported; the written .mtpk and its decrypted parts are unzipped into name-to-bytes maps and
 * checked against the edits. Screens are driven by grid positions, spinner selections, synthetic
 * touches on the colour dialog and direct onActivityResult calls in place of the picker and crop
 * activities. Saves and exports run on worker threads, so helpers wait for the progress dialog to
 * close.
 */
package com.torbera.flymethemeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Switch;

import com.yalantis.ucrop.UCrop;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The whole job: load a theme archive from the theme list, edit it through the screens, and export
 * a new .mtpk from the export screen; then look into the written archive and its decrypted parts.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeExportTest {
    /**
     * Folder prefix of the xxhdpi images inside a decrypted part.
     */
    private static final String RES = "res/drawable-xxhdpi/";

    @Test
    public void screenEditsReachTheExport() throws Exception {
        AppHarness.prepareDevice();
        File source = AppHarness.writeSampleTheme(new File(AppHarness.themesFolder(), "sample-source.mtpk"), "Sample");
        // The source archive's entries, kept to build the second theme near the end.
        Map<String, byte[]> original = unzip(Files.readAllBytes(source.toPath()));
        MainActivity activity = AppHarness.launchToThemeList(0);
        AppHarness.pickAndStart(activity, "Sample");

        // Menu positions follow the edit menu's order: 1 icons, 2 status bar, 3 shortcuts, 4
        // wallpaper, 5 lock screen, 6 previews.
        section(activity, 1); // icons
        AppHarness.click(view(activity), R.id.iconMaskButton);
        ((Spinner) view(activity).findViewById(R.id.appsIconsMaskSpinner)).setSelection(2); // the first set, Round
        AppHarness.click(view(activity), R.id.doneButton);
        // The size screen holds the extras: the date and shadow switches turned off show up as
        // false configs in theme_values.xml.
        AppHarness.click(view(activity), R.id.iconSizeButton);
        View extras = view(activity);
        ((Switch) extras.findViewById(R.id.switchDrawDate)).setChecked(false);
        ((Switch) extras.findViewById(R.id.switchDrawIconShadow)).setChecked(false);
        AppHarness.click(extras, R.id.btn_icon_text_color);
        // Hue 120 at full saturation and brightness is pure green, written as #ff00FF00.
        pickColour(120f); // green
        saveScreen(activity);
        // Done on the extras screen returns to the icons screen, which is left with Back.
        AppHarness.click(view(activity), R.id.backButton);

        section(activity, 2); // status bar
        View bar = view(activity);
        Spinner battery = bar.findViewById(R.id.batterySpinner);
        // The status bar sets fill the spinners asynchronously, so selection waits for the
        // adapter.
        AppHarness.waitFor(() -> battery.getAdapter() != null, "the status bar sets");
        battery.setSelection(2); // Round
        ((Spinner) bar.findViewById(R.id.signalSpinner)).setSelection(3); // Square
        ((Spinner) bar.findViewById(R.id.wifiSpinner)).setSelection(1); // stock: the theme's wifi icons go
        AppHarness.click(bar, R.id.doneButton);

        section(activity, 3); // shortcuts panel: the WIFI tile gets an icon and two colours
        GridView tiles = view(activity).findViewById(R.id.shortcutsGridView);
        int wifi = 0;
        while (!((ThemeEntry) tiles.getAdapter().getItem(wifi)).getTitle().equals("wifi")) wifi++;
        tiles.performItemClick(null, wifi, 0);
        idle();
        AlertDialog edit = (AlertDialog) AppHarness.latestDialog();
        ((Spinner) edit.findViewById(R.id.iconSpinner)).setSelection(2); // shortcuts_panel/WIFI/Round.png
        idle();
        edit.findViewById(R.id.onColorButton).performClick();
        // Cyan and red are checked later as 0xff00ffff and 0xffff0000 on the wifi tile's on and
        // off images.
        pickColour(180f); // cyan
        edit.findViewById(R.id.offColorButton).performClick();
        pickColour(0f); // red
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        saveScreen(activity);

        byte[] wallpaper = solidPng(0x336699);
        byte[] lockWallpaper = solidPng(0x993366);
        section(activity, 4);
        // Request code 1 delivers the crop to the wallpaper and lock screen screens, 3 to the
        // icons preview slot.
        cropResult(activity, 1, wallpaper);
        saveScreen(activity);
        section(activity, 5);
        cropResult(activity, 1, lockWallpaper);
        saveScreen(activity);
        section(activity, 6); // previews: a new icons preview
        cropResult(activity, 3, solidPng(0x2040c0));
        saveScreen(activity);

        Map<String, byte[]> theme = export(activity);
        Map<String, byte[]> icons = part(theme, "icons");
        // The mask must be the Round set's file from the main expansion zip, byte for byte.
        assertArrayEquals(obbEntry("icons_masks/Round/icon_mask.png"), icons.get("icon_mask.png"));
        assertFalse("the old folder mask is removed", icons.containsKey("icon_folder.png"));
        assertTrue(icons.containsKey("com.android.settings.png"));
        String values = new String(icons.get("theme_values.xml"), "UTF-8");
        assertTrue(values, values.contains("<config name=\"draw_date\">false</config>"));
        assertTrue(values, values.contains("<config name=\"draw_icon_shadow\">false</config>"));
        assertTrue(values, values.contains(">#ff00FF00"));

        Map<String, byte[]> systemui = part(theme, "com.android.systemui");
        // Battery and signal choices add their sets' images to the systemui part, and stock wifi
        // drops every wifi signal image.
        assertTrue(systemui.keySet().toString(), systemui.containsKey(RES + "stat_sys_battery_charge.png"));
        assertTrue(systemui.containsKey(RES + "stat_sys_signal_4.png"));
        assertFalse(systemui.keySet().stream().anyMatch(name -> name.contains("stat_sys_wifi_signal_")));
        assertTrue(systemui.containsKey(RES + "ic_shortcut_gps_on.png"));
        // The wifi tile's images are written into both the systemui and the notification bar
        // parts.
        for (Map<String, byte[]> panel : new Map[] {systemui, part(theme, "com.android.notificationbar")}) {
            assertEquals(0xff00ffff, opaqueColour(panel.get(RES + "ic_shortcut_wifi_on.png")));
            assertEquals(0xffff0000, opaqueColour(panel.get(RES + "ic_shortcut_wifi_off.png")));
        }
        // Wallpapers keep the cropped bytes unchanged, even under a .jpg name.
        assertArrayEquals(wallpaper, theme.get("wallpaper/wallpaper.jpg"));
        assertArrayEquals(lockWallpaper, theme.get("wallpaper/lock_wallpaper.jpg"));
        BufferedImage preview = ImageIO.read(new ByteArrayInputStream(theme.get("preview/icons.jpg")));
        assertEquals(1080, preview.getWidth());
        // The preview is 1080 pixels wide; its pixel at (540, 960) is compared channel by channel
        // within 8, since JPEG shifts colours slightly: shift 0 expects blue 0xc0, 8 green 0x40,
        // 16 red 0x20.
        int centre = preview.getRGB(540, 960);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(0x2040c0 >> shift & 0xff, centre >> shift & 0xff, 8);
        }

        // "No" to installing: the app resets and shows the theme list. Another theme of the same
        // name, with no notification bar part and no lock wallpaper, exported without edits
        // replaces the first export: its parts and wallpaper as it has them, the answered version.
        ((AlertDialog) AppHarness.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> AppHarness.currentFragment(activity) instanceof ThemeFragment, "the theme list");
        // Removing these two entries makes the second theme lack them, so the second export must
        // lack them too.
        original.remove("com.android.notificationbar");
        original.remove("wallpaper/lock_wallpaper.jpg");
        File plain = new File(Environment.getExternalStorageDirectory(), "plain.mtpk");
        Files.write(plain.toPath(), AppHarness.zip(original));
        // Request code 0 on the theme list opens the picked file, given as the picker's URI.
        AppHarness.currentFragment(activity).onActivityResult(0, Activity.RESULT_OK, new Intent().setData(pickerUri(plain)));
        AppHarness.start(activity);
        theme = export(activity);
        // export reads Sample.mtpk again: both themes are named Sample, so the second export
        // overwrites the first.
        assertEquals("the first export is replaced, not added to", original.keySet(), theme.keySet());
        for (String name : new String[] {"icons", "com.android.systemui", "wallpaper/wallpaper.jpg"}) {
            assertArrayEquals(name, original.get(name), theme.get(name));
        }
        String description = new String(theme.get("description.xml"), "UTF-8");
        // Launch index 0 writes version 7 into the description.
        assertTrue(description, description.contains(" mzos=\"7\""));
    }

    @Test
    public void versionNameAndFolder() throws Exception {
        AppHarness.prepareDevice();
        AppHarness.writeSampleTheme(new File(AppHarness.themesFolder(), "sample-source.mtpk"), "Sample");
        MainActivity activity = AppHarness.launchToThemeList(2); // the third version, 5
        AppHarness.pickAndStart(activity, "Sample");
        // Next on the edit menu goes straight to the export screen with no edits.
        AppHarness.click(view(activity), R.id.nextButton);
        View screen = view(activity);
        AppHarness.click(screen, R.id.chkEditFileName);
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Renamed");
        File folder = new File(Environment.getExternalStorageDirectory(), "My themes");
        folder.mkdirs();
        // The folder comes back through request code 0 as the picker's URI; My themes has a space,
        // which pickerUri escapes.
        AppHarness.currentFragment(activity).onActivityResult(0, Activity.RESULT_OK,
                new Intent().setData(pickerUri(folder)));
        AppHarness.click(screen, R.id.finishButton);
        waitForExport();
        File written = new File(folder, "Renamed.mtpk");
        assertTrue(written.getPath(), written.isFile());
        // With a folder and name chosen, nothing named Sample.mtpk is written to the themes
        // folder.
        assertFalse(new File(AppHarness.themesFolder(), "Sample.mtpk").exists());
        String description = new String(unzip(Files.readAllBytes(written.toPath())).get("description.xml"), "UTF-8");
        assertTrue(description, description.contains(" mzos=\"5\""));
    }

    /** A file as the file picker hands it back. */
    private static Uri pickerUri(File file) {
        // encode leaves slashes as they are and escapes the rest, so a path such as /a/My themes
        // becomes .../root/a/My%20themes.
        return Uri.parse("content://com.torbera.flymethemeeditor.provider/root" + Uri.encode(file.getAbsolutePath(), "/"));
    }

    private static View view(MainActivity activity) {
        return AppHarness.currentFragment(activity).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void section(MainActivity activity, int position) {
        ((GridView) view(activity).findViewById(R.id.grid)).performItemClick(null, position, 0);
        idle();
    }

    /** Done on a screen that saves on a worker thread; waits until it is back on the sections. */
    private static void saveScreen(MainActivity activity) {
        Fragment screen = AppHarness.currentFragment(activity);
        AppHarness.click(screen.getView(), R.id.doneButton);
        Dialog progress = AppHarness.latestDialog();
        // The wait needs both the progress dialog closed and another fragment current, since the
        // next step reads the current fragment.
        AppHarness.waitFor(() -> !progress.isShowing() && AppHarness.currentFragment(activity) != screen, "the screen to save");
    }

    /** The cropped image, handed to the screen as the crop activity's result hands it. */
    private static void cropResult(MainActivity activity, int requestCode, byte[] image) throws IOException {
        // The image goes into a temp file whose URI is handed over as the crop's output, the same
        // extra the crop activity returns.
        File file = File.createTempFile("crop", ".png");
        Files.write(file.toPath(), image);
        AppHarness.currentFragment(activity).onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(file)));
    }

    /** In the open colour dialog: full saturation and brightness, the given hue, then OK. */
    private static void pickColour(float hue) {
        // The first idle lets the colour dialog show; the last lets the OK handler's work run.
        idle();
        AlertDialog dialog = (AlertDialog) AppHarness.latestDialog();
        View satVal = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        View hueBar = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        // The top right corner of the square means full saturation and brightness; on the hue bar
        // 360 is at the top and 0 at the bottom, so hue 120 on a bar 300 high lands at y = 200.
        touch(satVal, satVal.getMeasuredWidth(), 0);
        touch(hueBar, 0, hueBar.getMeasuredHeight() * (360f - hue) / 360f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Finish on the export screen; returns the written archive's entries. */
    private static Map<String, byte[]> export(MainActivity activity) throws IOException {
        AppHarness.click(view(activity), R.id.nextButton);
        AppHarness.click(view(activity), R.id.finishButton);
        waitForExport();
        // The archive is read as Sample.mtpk in the themes folder, named after the theme.
        return unzip(Files.readAllBytes(new File(AppHarness.themesFolder(), "Sample.mtpk").toPath()));
    }

    private static void waitForExport() {
        Dialog progress = AppHarness.latestDialog();
        AppHarness.waitFor(() -> !progress.isShowing(), "the export");
        // The export's closing dialog must show theme_saved_reapply; the big case later answers it
        // with No.
        String message = shadowOf((AlertDialog) AppHarness.latestDialog()).getMessage().toString();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.theme_saved_reapply), message);
    }

    /** A decrypted part of the theme, as its entries. */
    private static Map<String, byte[]> part(Map<String, byte[]> theme, String name) throws IOException {
        File encrypted = File.createTempFile("part", ".enc");
        File plain = File.createTempFile("part", ".zip");
        Files.write(encrypted.toPath(), theme.get(name));
        // Parts are stored encrypted; they are decrypted with the shared passphrase before
        // unzipping.
        FileCipher.decryptFile(encrypted, plain, AppHarness.PART_PASSPHRASE);
        return unzip(Files.readAllBytes(plain.toPath()));
    }

    private static Map<String, byte[]> unzip(byte[] archive) throws IOException {
        // ZipFile needs a file, so the bytes go to a temp file; LinkedHashMap keeps archive order,
        // and folders are skipped so keys are file paths only.
        File file = File.createTempFile("archive", ".zip");
        Files.write(file.toPath(), archive);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory()) entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        return entries;
    }

    private static byte[] obbEntry(String name) throws IOException {
        // The main expansion zip is read from the source tree, relative to the working folder.
        return unzip(Files.readAllBytes(new File("src/main/obb/main.1.com.torbera.flymethemeeditor.obb").toPath())).get(name);
    }

    /** A 60x60 PNG of one colour. */
    private static byte[] solidPng(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++) for (int x = 0; x < 60; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** The colour of the image's first fully opaque pixel. */
    private static int opaqueColour(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Alpha is the top byte, so >>> 24 == 0xff picks the first opaque pixel in row
                // order; the 0 returned when none is opaque cannot equal an opaque colour.
                if (image.getRGB(x, y) >>> 24 == 0xff) return image.getRGB(x, y);
            }
        }
        return 0;
    }
}
