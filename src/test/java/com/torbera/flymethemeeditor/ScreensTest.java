/*
 * Robolectric tests that go through the real app. Most load the sample Ocean theme through the
 * theme list, then open screens with AppHarness.open and check their views. The expansion tests
 * read the set names each spinner lists from the obb files copied by prepareDevice: two sets on
 * most screens and three on masks and dialpad. Another test corrupts those files and expects only
 * the two fixed rows. The rest cover the download screen when the obb files are gone, cancel on
 * the back stack, Glide's preview loading and the file picker's filter.
 */
package com.torbera.flymethemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.torbera.flymethemeeditor.Expansion.MyDownloaderService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every screen the app opens, opened inside MainActivity after a sample theme has been loaded
 * through the theme list; the expansion sets its lists show; and the jobs of the served libraries
 * (back stack, Glide, the file picker).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Set by loadSampleTheme or by the test itself; JUnit makes a new instance for each test.
     */
    private MainActivity activity;

    /** Launches the app, picks the sample theme from the list and starts editing it. */
    private void loadSampleTheme() throws Exception {
        AppHarness.prepareDevice();
        // The archive holds a thumbnail and a lockscreen preview but no mms preview, which
        // glideLoadsThePreviewImage relies on.
        AppHarness.writeTheme(new File(AppHarness.themesFolder(), "Ocean.mtpk"), "Ocean", "preview/lockscreen.jpg");
        // Position 0 is the answer given to the UI version dialog.
        activity = AppHarness.launchToThemeList(0);
        AppHarness.pickAndStart(activity, "Ocean");
        assertTrue(AppHarness.currentFragment(activity) instanceof InterstitialFragment);
        assertEquals("Ocean", MainActivity.description.getThemeName());
    }

    /**
     * Fails with the screen's class name when the screen inflated no view.
     */
    private View open(Fragment fragment) {
        View view = AppHarness.open(activity, fragment);
        assertNotNull(fragment.getClass().getSimpleName(), view);
        return view;
    }

    @Test
    public void withoutExpansionFilesTheDownloadScreenShows() throws Exception {
        AppHarness.prepareDevice();
        // With every obb file deleted, the app finds no expansion files and opens the download
        // screen.
        for (File obb : RuntimeEnvironment.getApplication().getObbDir().listFiles()) obb.delete();
        // The download screen binds to the downloader service, as the system would hand it over.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MyDownloaderService.class),
                Robolectric.buildService(MyDownloaderService.class).create().get().onBind(new Intent()));
        // setup runs the launch; the download screen then binds to the service registered above.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(() -> AppHarness.currentFragment(activity) instanceof ExpansionDownloadFragment, "the download screen");
        TextView status = AppHarness.currentFragment(activity).getView().findViewById(R.id.statusText);
        // The status text is filled in asynchronously, so the test waits for it to be non-empty.
        AppHarness.waitFor(() -> status.getText().length() > 0, "the download state");
        // Compared against the app's own state_failed_fetching_url string, so a change of wording
        // there needs no change here.
        assertEquals(activity.getString(R.string.state_failed_fetching_url), status.getText().toString());
    }

    @Test
    public void everyScreenInflates() throws Exception {
        loadSampleTheme();
        // The launch has passed through LoadingFragment and ThemeFragment to InterstitialFragment.
        Object[][] screens = {
                {(Supplier<Fragment>) DescriptionFragment::new, R.id.titleEditText},
                {(Supplier<Fragment>) IconsFragment::new, R.id.iconSizeButton},
                {(Supplier<Fragment>) IconsMaskFragment::new, R.id.appsIconsMaskSpinner},
                {(Supplier<Fragment>) IconPackFragment::new, R.id.iconPackSpinner},
                {(Supplier<Fragment>) IconPickerFragment::new, R.id.appsListView},
                {(Supplier<Fragment>) ExtrasFragment::new, R.id.switchDrawIconShadow},
                {(Supplier<Fragment>) StatusBarFragment::new, R.id.wifiSpinner},
                {(Supplier<Fragment>) NotificationShortcutsFragment::new, R.id.shortcutsGridView},
                {(Supplier<Fragment>) WallpaperFragment::new, R.id.selectedImageView},
                {(Supplier<Fragment>) LockScreenFragment::new, R.id.selectedImageView},
                {(Supplier<Fragment>) PreviewFragment::new, R.id.mmsImageView},
                {(Supplier<Fragment>) RecentBackgroundFragment::new, R.id.selectedImageView},
                {(Supplier<Fragment>) IncallBackgroundFragment::new, R.id.selectedImageView},
                {(Supplier<Fragment>) AppsFragment::new, R.id.sectionsGridView},
                {(Supplier<Fragment>) ContactsFragment::new, R.id.ExtraButton},
                {(Supplier<Fragment>) CallButtonFragment::new, R.id.pressedColorView},
                {(Supplier<Fragment>) DialpadBackgroundFragment::new, R.id.selectedImageView},
                {(Supplier<Fragment>) DialpadFragment::new, R.id.normalColorView},
                {(Supplier<Fragment>) NotificationColorFragment::new, R.id.color_other_text},
                {(Supplier<Fragment>) ContactsBackgroundFragment::new, R.id.selectedImageView},
                {(Supplier<Fragment>) ExtraFragment::new, R.id.pressedColorButton},
                {(Supplier<Fragment>) ThemeExportFragment::new, R.id.pathEditText},
        };
        // Each row pairs a screen constructor with a view id from that screen's layout; the
        // screens are opened one after another through the app's showFragment.
        for (Object[] screen : screens) {
            // The Supplier creates each screen only when its turn comes, after the previous one is
            // shown.
            Fragment fragment = ((Supplier<Fragment>) screen[0]).get();
            View root = open(fragment);
            // Finding this id shows that the screen's own layout was inflated, not just some view.
            assertNotNull(fragment.getClass().getSimpleName(), root.findViewById((Integer) screen[1]));
        }
    }

    /**
     * The names of the sets a spinner lists after its "(Current)" and "(Stock)" rows; the
     * "(Stock)" row drawn into a recycled "(Current)" row reads "(Stock)".
     */
    private static List<String> sets(AdapterView<?> spinner) {
        // Rows 0 and 1 are the fixed (Current) and (Stock) rows, so the sets start at position 2.
        SpinnerAdapter adapter = (SpinnerAdapter) spinner.getAdapter();
        View current = adapter.getView(0, null, spinner);
        // Passing the (Current) row as convertView checks that the adapter overwrites a reused
        // row's text.
        assertEquals("(Stock)", ((TextView) adapter.getView(1, current, spinner)).getText().toString());
        List<String> names = new ArrayList<>();
        for (int i = 2; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items are either plain path strings or ZipEntryRO entries of the expansion zip,
            // whose mFileName holds the path.
            String path = item instanceof String ? (String) item : ((ZipEntryRO) item).mFileName;
            // A trailing slash and a .png ending are stripped, and the last path part is the name:
            // "a/Round/" gives "Round", "a/Square.png" gives "Square".
            path = path.replaceAll("/$", "").replaceAll("\\.png$", "");
            names.add(path.substring(path.lastIndexOf('/') + 1));
            View row = adapter.getView(i, null, spinner);
            // Set rows use one of two layouts, so the image is looked up under either id.
            ImageView image = row.findViewById(R.id.imageView1) != null ? row.findViewById(R.id.imageView1) : row.findViewById(R.id.iconImage);
            // Each set row must also show its image, so a set that is listed but fails to load
            // still fails the test.
            assertNotNull("image of " + path, image.getDrawable());
        }
        return names;
    }

    /**
     * Expected set names: masks and dialpad list Triangle as well, the other screens only Round
     * and Square.
     */
    private static final List<String> MAIN_SETS = Arrays.asList("Round", "Square");
    private static final List<String> WITH_PATCH_SETS = Arrays.asList("Round", "Square", "Triangle");

    @Test
    public void expansionListsShowTheSampleSets() throws Exception {
        loadSampleTheme();
        // The masks spinner is read at once, while the status bar's spinners are awaited below.
        Spinner masks = open(new IconsMaskFragment()).findViewById(R.id.appsIconsMaskSpinner);
        assertEquals(WITH_PATCH_SETS, sets(masks));
        // Row 2 is the first set, and its label shows the set's name.
        View mask = masks.getAdapter().getView(2, null, masks);
        assertEquals("Round", ((TextView) mask.findViewById(R.id.iconText)).getText().toString());

        View statusBar = open(new StatusBarFragment());
        for (int id : new int[] {R.id.batterySpinner, R.id.signalSpinner, R.id.wifiSpinner}) {
            Spinner spinner = statusBar.findViewById(id);
            // The status bar screen sets its spinner adapters later, so each spinner is awaited
            // before it is read.
            AppHarness.waitFor(() -> spinner.getAdapter() != null, "the status bar sets");
            assertEquals(MAIN_SETS, sets(spinner));
        }

        GridView shortcuts = open(new NotificationShortcutsFragment()).findViewById(R.id.shortcutsGridView);
        assertTrue(shortcuts.getAdapter().getCount() > 0);
        // Clicking the first shortcut opens a dialog whose iconSpinner lists the sets.
        shortcuts.performItemClick(shortcuts.getAdapter().getView(0, null, shortcuts), 0, 0);
        assertEquals(MAIN_SETS, sets(AppHarness.latestDialog().findViewById(R.id.iconSpinner)));

        assertEquals(MAIN_SETS, sets(open(new ExtraFragment()).findViewById(R.id.iconSpinner)));
        assertEquals(MAIN_SETS, sets(open(new CallButtonFragment()).findViewById(R.id.iconSpinner)));
        assertEquals(WITH_PATCH_SETS, sets(open(new DialpadFragment()).findViewById(R.id.iconSpinner)));
    }

    @Test
    public void unreadableExpansionFilesLeaveOnlyCurrentAndStock() throws Exception {
        loadSampleTheme();
        // Three bytes are not a readable zip, so every obb file stays in place but can't be read.
        for (File obb : activity.getObbDir().listFiles()) Files.write(obb.toPath(), new byte[] {1, 2, 3});
        // An empty list means only the two fixed rows remain; sets still checks that those rows
        // draw.
        assertEquals(Arrays.asList(), sets(open(new IconsMaskFragment()).findViewById(R.id.appsIconsMaskSpinner)));
        Spinner battery = open(new StatusBarFragment()).findViewById(R.id.batterySpinner);
        AppHarness.waitFor(() -> battery.getAdapter() != null, "the status bar sets");
        assertEquals(Arrays.asList(), sets(battery));
        GridView shortcuts = open(new NotificationShortcutsFragment()).findViewById(R.id.shortcutsGridView);
        shortcuts.performItemClick(shortcuts.getAdapter().getView(0, null, shortcuts), 0, 0);
        assertEquals(Arrays.asList(), sets(AppHarness.latestDialog().findViewById(R.id.iconSpinner)));
        // A new instance of each screen is opened on the current state.
        for (Fragment screen : new Fragment[] {new ExtraFragment(), new CallButtonFragment(), new DialpadFragment()}) {
            assertEquals(Arrays.asList(), sets(open(screen).findViewById(R.id.iconSpinner)));
        }
    }

    @Test
    public void cancelPopsBackToTheSectionList() throws Exception {
        loadSampleTheme();
        // After loading, the current screen is the section list.
        Fragment sections = AppHarness.currentFragment(activity);
        GridView grid = sections.getView().findViewById(R.id.grid);
        // Position 0 of the section grid opens the description screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppHarness.waitFor(() -> AppHarness.currentFragment(activity) instanceof DescriptionFragment, "the description screen");
        AppHarness.click(AppHarness.currentFragment(activity).getView(), R.id.cancelButton);
        // assertSame shows that the same instance came back, so cancel popped the back stack
        // instead of opening a new list.
        assertSame(sections, AppHarness.currentFragment(activity));
    }

    @Test
    public void glideLoadsThePreviewImage() throws Exception {
        loadSampleTheme();
        View preview = open(new PreviewFragment());
        ImageView cover = preview.findViewById(R.id.coverImageView);
        ImageView lockscreen = preview.findViewById(R.id.lockscreenImageView);
        // Glide loads off the main thread, so the test waits for both images to arrive.
        AppHarness.waitFor(() -> cover.getDrawable() != null && lockscreen.getDrawable() != null, "the lock screen preview");
        assertTrue(cover.getDrawable().getIntrinsicWidth() > 0);
        // The sample archive has no mms preview, so that view must stay empty.
        assertEquals(null, ((ImageView) preview.findViewById(R.id.mmsImageView)).getDrawable());
    }

    @Test
    public void themePickerShowsOnlyFoldersAndThemes() throws Exception {
        AppHarness.prepareDevice();
        // No extra entries: the archive holds only the description and the thumbnail.
        File theme = AppHarness.writeTheme(new File(AppHarness.themesFolder(), "Ocean.mtpk"), "Ocean");
        activity = AppHarness.launchToThemeList(0);
        AppHarness.click(AppHarness.currentFragment(activity).getView(), R.id.browseButton);
        // Robolectric records the picker's intent instead of starting the activity, so the test
        // builds the picker itself from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickers.themefilePickerActivity.class.getName(), intent.getComponent().getClassName());
        FilePickers.themefilePickerActivity picker = Robolectric.buildActivity(FilePickers.themefilePickerActivity.class, intent).setup().get();
        FilePickers.MtpkFilePicker fragment = null;
        // The picker's fragment is found by its type among the fragments its activity added.
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof FilePickers.MtpkFilePicker) fragment = (FilePickers.MtpkFilePicker) f;
        }
        assertNotNull(fragment);
        // A file that isn't a theme, placed beside the theme so the filter can be checked.
        File notes = new File(AppHarness.themesFolder(), "notes.txt");
        notes.createNewFile();
        // The folder and the .mtpk file pass the filter; the .txt file does not.
        assertTrue(fragment.isItemVisible(AppHarness.themesFolder()));
        assertTrue(fragment.isItemVisible(theme));
        assertFalse(fragment.isItemVisible(notes));
    }
}
