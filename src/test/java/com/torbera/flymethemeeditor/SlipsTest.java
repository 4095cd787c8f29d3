/*
 * Regression cases run under Robolectric against a live MainActivity, each starting from the edit
 * menu of the Ocean sample theme that the @Before method writes, launches and starts. Cases drive
 * screens through AppHarness clicks, direct fragment calls and main looper idling, then check the
 * app's static state (MainActivity.themeData, MainActivity.appState, ThemeEditorPaths.checked) or
 * the files it writes. Work on worker threads is awaited by polling AppHarness.waitFor until a
 * progress dialog closes or the current fragment changes, since a click returns before that work
 * ends.
 */
package com.torbera.flymethemeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Slips along the jobs: each case failed before its mend. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    private MainActivity activity;

    /** Launches the app, picks the sample theme and starts editing it: the edit menu is shown. */
    @Before
    public void loadSampleTheme() throws Exception {
        AppHarness.prepareDevice();
        // The theme is written before launch so that the theme list shown at launch finds it.
        AppHarness.writeTheme(new File(AppHarness.themesFolder(), "Ocean.mtpk"), "Ocean", "preview/lockscreen.jpg");
        // Index 0 picks the first version offered at launch; pickAndStart then leaves the edit
        // menu current, which several cases read as their starting screen.
        activity = AppHarness.launchToThemeList(0);
        AppHarness.pickAndStart(activity, "Ocean");
    }

    /**
     * Opens the fragment through AppHarness and returns its view, so a case can click and look up
     * widgets on it.
     */
    private View open(Fragment fragment) {
        return AppHarness.open(activity, fragment);
    }

    @Test
    public void editMenuOpensEveryScreenItsSwitchNames() {
        // The expected screens in the order of the menu's cells; equality with opened also
        // requires the grid to hold exactly ten cells.
        List<Class<?>> screens = Arrays.asList(DescriptionFragment.class, IconsFragment.class, StatusBarFragment.class,
                NotificationShortcutsFragment.class, WallpaperFragment.class, LockScreenFragment.class, PreviewFragment.class,
                RecentBackgroundFragment.class, IncallBackgroundFragment.class, AppsFragment.class);
        Fragment menu = AppHarness.currentFragment(activity);
        List<Class<?>> opened = new ArrayList<>();
        // The grid is looked up again in each pass because the menu's view is torn down while
        // another screen is on top and rebuilt after the pop, which is why the second wait also
        // checks getView.
        for (int i = 0; i < ((GridView) menu.getView().findViewById(R.id.grid)).getAdapter().getCount(); i++) {
            GridView grid = menu.getView().findViewById(R.id.grid);
            View cell = grid.getAdapter().getView(i, null, grid);
            assertTrue(((TextView) cell.findViewById(R.id.sectionTextView)).getText().length() > 0);
            grid.performItemClick(cell, i, 0);
            // Replacing the fragment is asynchronous, so the loop waits until the menu is no
            // longer current before recording the new screen's class.
            AppHarness.waitFor(() -> AppHarness.currentFragment(activity) != menu, "screen " + i);
            opened.add(AppHarness.currentFragment(activity).getClass());
            activity.getSupportFragmentManager().popBackStack();
            AppHarness.waitFor(() -> AppHarness.currentFragment(activity) == menu && menu.getView() != null, "the edit menu");
        }
        assertEquals(screens, opened);
    }

    @Test
    public void everyActionQueuedWhilePausedRunsOnResume() {
        // While the activity is paused, showFragment calls must be held back and replayed in order
        // on resume; the case passes only if the second one, IconsFragment, ends up current.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        activity.showFragment(new DescriptionFragment(), true);
        activity.showFragment(new IconsFragment(), true);
        instrumentation.callActivityOnResume(activity);
        AppHarness.waitFor(() -> AppHarness.currentFragment(activity) instanceof IconsFragment, "the second queued screen");
    }

    @Test
    public void purchaseIsSeenWhenTheThemeListOpensAgain() {
        // Marks the pro product as owned; resetToHome then reopens the theme list, whose opening
        // must read purchases again and set ThemeEditorPaths.checked.
        activity.billingProcessor.setOwnedForTest("com.torbera.flymethemeeditor.getpro");
        activity.resetToHome();
        AppHarness.waitFor(() -> AppHarness.currentFragment(activity) instanceof ThemeFragment, "the theme list");
        assertTrue(ThemeEditorPaths.checked);
    }

    @Test
    public void themeScanKeepsItsProgressDialogUntilTheScanEnds() throws Exception {
        // Clearing the cached preview list in memory and in the prefs makes the theme list start a
        // fresh scan rather than reuse earlier results.
        ThemeBuilder.previewList = null;
        Prefs.putString("General.themesPreviewList", "null");
        activity.showFragment(new ThemeFragment(), false);
        // Running the transaction now shows the scan's progress dialog at once, before any scan
        // message is handled.
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog progress = AppHarness.latestDialog();
        assertTrue(progress.isShowing());
        // Delivers the scan's first message (a progress text) alone, as soon as it is queued.
        Message first = null;
        long end = System.currentTimeMillis() + 60_000;
        while (first == null && System.currentTimeMillis() < end) {
            MessageQueue queue = Looper.getMainLooper().getQueue();
            synchronized (queue) {
                // Walks the queue's internal linked list by reflection while holding its lock,
                // taking the first message aimed at a PausableHandler; Message.obtain copies it
                // because the queued original is recycled once delivered or removed. Polls every
                // 10 ms for up to a minute.
                for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null && first == null; m = ReflectionHelpers.getField(m, "next")) {
                    if (m.getTarget() instanceof PausableHandler) first = Message.obtain(m);
                }
            }
            Thread.sleep(10);
        }
        // Removes the queued original (and any other with the same what and obj) so the copy is
        // dispatched once, by itself, ahead of the rest of the scan's messages.
        first.getTarget().removeMessages(first.what, first.obj);
        first.getTarget().dispatchMessage(first);
        // A progress text must update the dialog, not close it; only the scan's end may, after
        // which the Ocean theme heads the preview list.
        assertTrue("closed by a progress message", progress.isShowing());
        AppHarness.waitFor(() -> !progress.isShowing(), "the scan to end");
        assertEquals("Ocean", ThemeBuilder.previewList.get(0).getName());
    }

    @Test
    public void pickingTheOpenThemeAgainKeepsItsEdits() {
        // The theme data in use after setup; picking the same theme again must keep this very
        // object rather than replace it.
        ThemeConfig2 edits = MainActivity.themeData;
        AppHarness.click(AppHarness.currentFragment(activity).getView(), R.id.backButton);
        AppHarness.waitFor(() -> AppHarness.currentFragment(activity) instanceof ThemeFragment, "the theme list");
        GridView grid = AppHarness.openThemePicker(activity);
        // Position 0 is the Ocean theme, the only one written in setup.
        grid.performItemClick(null, 0, 0);
        assertSame(edits, MainActivity.themeData);
    }

    /** Registers this app as an icon pack (it has no appfilter.xml or drawable.xml). */
    private void registerAsIconPack() {
        // The entry answers the icon pack query intent with this app's MainActivity, so the app
        // lists itself among installed icon packs, and loading it finds no filter.
        ResolveInfo pack = new ResolveInfo();
        pack.activityInfo = new ActivityInfo();
        pack.activityInfo.packageName = activity.getPackageName();
        pack.activityInfo.name = MainActivity.class.getName();
        pack.activityInfo.applicationInfo = activity.getApplicationInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), pack);
    }

    /**
     * Clicks a row built fresh by the adapter, then idles the main looper so the click's handlers
     * and any dialog they show have run before the next step.
     */
    private static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void currentIconForAnAppWithoutEntryLeavesOtherAppsAlone() {
        // The theme holds an icon for com.other.app only; "(Current)" for the first listed app
        // must leave that entry at index 0 as the same object.
        registerAsIconPack();
        IconPackLoader.ComponentIconEntry other = new IconPackLoader.ComponentIconEntry("com.other.app", "ic_other", "com.other.pack");
        MainActivity.themeData.icons = new ArrayList<>(Arrays.asList(other));
        View screen = open(new IconPickerFragment());
        ListView apps = screen.findViewById(R.id.appsListView);
        // "(Current)" from the app's menu
        clickItem(apps, 0);
        clickItem(((AlertDialog) AppHarness.latestDialog()).getListView(), 2);
        assertSame(other, MainActivity.themeData.icons.get(0));
        // "(Current)" from the icon pack's list
        ((Spinner) screen.findViewById(R.id.iconPackSpinner)).setSelection(1);
        // Selecting the registered pack at position 1 starts work that one second of looper time
        // lets finish before the app list is used again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clickItem(apps, 0);
        // Menu position 0 opens the pack's icon dialog, whose row 0 is the "(Current)" entry.
        clickItem(((AlertDialog) AppHarness.latestDialog()).getListView(), 0);
        clickItem(AppHarness.latestDialog().findViewById(R.id.iconsListView), 0);
        assertSame(other, MainActivity.themeData.icons.get(0));
    }

    @Test
    public void iconPackWithoutFilterReportsItAndCloses() {
        registerAsIconPack();
        Fragment menu = AppHarness.currentFragment(activity);
        View screen = open(new IconPackFragment());
        ((Spinner) screen.findViewById(R.id.iconPackSpinner)).setSelection(1);
        AppHarness.click(screen, R.id.doneButton);
        Dialog progress = AppHarness.latestDialog();
        // The load starts only after a delay, so the looper clock moves one second ahead before
        // waiting for the progress dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHarness.waitFor(() -> !progress.isShowing(), "the icon pack to load");
        // After the failure the app shows the cant_load_icon_pack message and closes the pack
        // screen, leaving the edit menu current again.
        assertEquals(activity.getString(R.string.cant_load_icon_pack),
                shadowOf((AlertDialog) AppHarness.latestDialog()).getMessage().toString());
        assertSame(menu, AppHarness.currentFragment(activity));
    }

    @Test
    public void iconPackDueAfterARotationDoesNotCrash() {
        registerAsIconPack();
        View screen = open(new IconPackFragment());
        ((Spinner) screen.findViewById(R.id.iconPackSpinner)).setSelection(1);
        AppHarness.click(screen, R.id.doneButton);
        // Recreating the activity detaches the pack screen before its delayed load runs; the case
        // has no assertion and fails only if that load throws.
        activity.recreate();
        // The load is due one second after Done, when the old screen has no context any more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cancelOnTheIconPickerKeepsAPackageEntryWithActivityIcons() {
        // A package-level entry whose only content is one activity icon; Cancel must leave both
        // the entry and its child as they were.
        IconPackLoader.IconEntry app = new IconPackLoader.IconEntry("com.other.app");
        app.children.add(new IconPackLoader.ComponentIconEntry("com.other.app.Main", "ic_main", "com.other.pack"));
        MainActivity.themeData.icons = new ArrayList<>(Arrays.asList(app));
        AppHarness.click(open(new IconPickerFragment()), R.id.cancelButton);
        assertEquals("com.other.app", MainActivity.themeData.icons.get(0).name);
        assertEquals("ic_main", ((IconPackLoader.ComponentIconEntry) MainActivity.themeData.icons.get(0).children.get(0)).drawableName);
    }

    /** Browses and crops an image on the screen; returns the working copy the screen made of it. */
    private File crop(View screen) throws Exception {
        File tempDir = MainActivity.appState.tempDir;
        // Files already in the temp folder, so only what this crop adds is counted.
        Set<File> before = new HashSet<>(Arrays.asList(tempDir.listFiles()));
        AppHarness.click(screen, R.id.browseButton);
        ShadowActivity shadow = shadowOf(activity);
        File image = new File(activity.getCacheDir(), "picked.png");
        Files.write(image.toPath(), AppHarness.png());
        // Hands the browse request a picked PNG from the cache folder; the screen then starts the
        // crop activity with an output URI of its own.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent cropper = shadow.getNextStartedActivityForResult().intent;
        Uri output = cropper.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop's output is written here, as the crop activity would, before its result is
        // delivered.
        Files.write(new File(output.getPath()).toPath(), AppHarness.png());
        shadow.receiveResult(cropper, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        shadowOf(Looper.getMainLooper()).idle();
        Set<File> made = new HashSet<>(Arrays.asList(tempDir.listFiles()));
        made.removeAll(before);
        // Of the new files the crop output is set aside; exactly one must remain, the screen's
        // working copy.
        made.remove(new File(output.getPath()));
        assertEquals(1, made.size());
        return made.iterator().next();
    }

    @Test
    public void imageScreensDeleteTheirPreviousWorkingCopy() throws Exception {
        List<Supplier<Fragment>> screens = Arrays.asList(WallpaperFragment::new, LockScreenFragment::new,
                RecentBackgroundFragment::new, IncallBackgroundFragment::new, ContactsBackgroundFragment::new,
                DialpadBackgroundFragment::new);
        // Each screen is cropped twice on the same view; the first working copy must be gone and
        // the second present, with the screen's class name as failure message.
        for (Supplier<Fragment> screen : screens) {
            Fragment fragment = screen.get();
            View view = open(fragment);
            File first = crop(view);
            File second = crop(view);
            assertFalse(fragment.getClass().getSimpleName(), first.exists());
            assertTrue(second.exists());
        }
    }

    @Test
    public void exportWritesTheCalendarColourAndSkipsThe640dpiFolder() throws Exception {
        // The theme's systemui part has a battery icon for 640dpi, which the status bar edit must leave.
        File part = new File(activity.getCacheDir(), "systemui.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(part))) {
            for (String folder : new String[] {"drawable-xxhdpi", "drawable-640dpi"}) {
                zip.putNextEntry(new ZipEntry("res/" + folder + "/stat_sys_battery_50.png"));
                zip.write(AppHarness.png());
            }
        }
        FileCipher.encryptFile(part, new File(MainActivity.appState.selectedThemeFile, "com.android.systemui"), "nrsnhmatj");
        // Battery set index 2 and colorHex are edits the export must honour; colorHex ends up as
        // the calendar weekday colour.
        MainActivity.themeData.batteryIndex = 2;
        MainActivity.themeData.hidden = true;
        MainActivity.themeData.layoutMode = 1;
        MainActivity.themeData.colorHex = "#3366cc";
        View screen = open(new ThemeExportFragment());
        AppHarness.click(screen, R.id.finishButton);
        Dialog progress = AppHarness.latestDialog();
        AppHarness.waitFor(() -> !progress.isShowing(), "the export");

        String values = new String(Files.readAllBytes(new File(new File(MainActivity.appState.dataDir, "icons"), "theme_values.xml").toPath()), "UTF-8");
        // The colour gets an ff alpha prefix: #3366cc is written as #ff3366cc.
        assertTrue(values, values.contains("<config name=\"calendar_dayofweek_color\">#ff3366cc</config>"));
        File res = new File(new File(MainActivity.appState.dataDir, "systemui"), "res");
        // The chosen battery set is written to xxhdpi, while the 640dpi folder keeps just its
        // original file with unchanged bytes.
        assertTrue(new File(res, "drawable-xxhdpi/stat_sys_battery_0.png").exists());
        assertEquals(Arrays.asList("stat_sys_battery_50.png"), Arrays.asList(new File(res, "drawable-640dpi").list()));
        assertArrayEquals(AppHarness.png(), Files.readAllBytes(new File(res, "drawable-640dpi/stat_sys_battery_50.png").toPath()));
    }
    @Test
    public void shortcutColourReplacesEveryNearBlackPixel() {
        // Three opaque pixels: channels (5,5,5) and (10,15,0) count as near black and must turn
        // green; grey (128,128,128) must stay.
        Bitmap icon = Bitmap.createBitmap(new int[] {0xff050505, 0xff0a0f00, 0xff808080}, 3, 1, Bitmap.Config.ARGB_8888);
        Bitmap recoloured = ThemeConfig.recolorDarkPixels(icon, 0xff00ff00);
        assertEquals(0xff00ff00, recoloured.getPixel(0, 0));
        assertEquals(0xff00ff00, recoloured.getPixel(1, 0));
        assertEquals(0xff808080, recoloured.getPixel(2, 0));
    }

    @Test
    public void exportWritesANavBarButtonChosenAlone() {
        // With the status bar off, a lone home button choice must still be exported, and no back
        // button is written beside it.
        MainActivity.themeData.showStatusBar = false;
        MainActivity.themeData.paddingRight = 2; // home: the first set, Round
        View screen = open(new ThemeExportFragment());
        AppHarness.click(screen, R.id.finishButton);
        Dialog progress = AppHarness.latestDialog();
        AppHarness.waitFor(() -> !progress.isShowing(), "the export");
        File res = new File(new File(MainActivity.appState.dataDir, "systemui"), "res/drawable-xxhdpi");
        assertTrue(new File(res, "ic_sysbar_home.png").exists());
        assertFalse(new File(res, "ic_sysbar_back.png").exists());
    }

    @Test
    public void anInterruptedPermissionRequestIsTakenAsRefused() {
        // Launch may already have asked for the process to end, as StartTest expects, so the
        // record is cleared first.
        ShadowProcess.reset();
        // Empty arrays are what an interrupted request delivers; they must count as a refusal,
        // which ends the process.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
