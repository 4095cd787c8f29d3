/*
 * Two Robolectric tests of persisted state. One writes a boolean, a string, a theme list and a
 * ThemeConfig2 with nested icon entries through Prefs, re-initializes, checks every value and then
 * clears. The other fills MainActivity's static state, saves it into a Bundle and recreates the
 * activity from it. Both compare objects by the JSON a plain Gson writes, so two objects count as
 * equal when every serialized field matches.
 */
package com.torbera.flymethemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's state kept in Prefs and MainActivity's restore of it. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    /**
     * A plain Gson, independent of Prefs' own adapters, used only as a field-by-field comparer.
     */
    private static final Gson GSON = new Gson();

    @Test
    public void prefsValuesComeBackAfterNewInitialize() {
        Context context = RuntimeEnvironment.getApplication();
        // The same file name both times, so the second initialize reopens what the first one
        // wrote.
        Prefs.initialize(context, "flyme_theme_editor", Context.MODE_PRIVATE);
        assertNull("an absent list reads as null (callers then make a new one)", Prefs.getList("General.themesPreviewList", ""));
        List<ThemeEntry2> list = List.of(new ThemeEntry2("Ocean", new File("/p/ocean.jpg"), new File("/t/Ocean.mtpk")));
        ThemeConfig2 config = sampleConfig();
        Prefs.putBoolean("b", true);
        Prefs.putString("s", "Theme one");
        Prefs.putGson("list", list);
        Prefs.putGson("config", config);

        // Re-initializing swaps in a fresh handle on the same file; commit has already written the
        // values.
        Prefs.initialize(context, "flyme_theme_editor", Context.MODE_PRIVATE);
        assertTrue(Prefs.getBoolean("b", false));
        assertEquals("Theme one", Prefs.getString("s", ""));
        assertEquals(GSON.toJson(list), GSON.toJson(Prefs.getList("list", "")));
        assertEquals(new File("/p/ocean.jpg"), Prefs.getList("list", "").get(0).getPreviewFile());
        // getAbsolutePath equals "/p/ocean.jpg" only if the path came back exactly as stored.
        assertEquals("/p/ocean.jpg", Prefs.getList("list", "").get(0).getPreviewFile().getAbsolutePath());
        // The config holds a ComponentIconEntry with a FileIconEntry child, so matching JSON shows
        // that the kind tags restored both subclasses with their own fields.
        assertEquals(GSON.toJson(config), GSON.toJson(Prefs.getGson("config", "", ThemeConfig2.class)));

        Prefs.clearPreferences();
        assertFalse(Prefs.getBoolean("b", false));
        // After the clear the key is absent, so the default is parsed and no config comes back.
        assertNull(Prefs.getGson("config", "", ThemeConfig2.class));
    }

    /** What onSaveInstanceState writes is what a new onCreate reads back, key for key. */
    @Test
    public void savedStateComesBackOnNewCreate() throws Exception {
        // launchToThemeList needs the prepared device, and it leaves appState, description and
        // themeData set up as the app has them.
        AppHarness.prepareDevice();
        MainActivity first = AppHarness.launchToThemeList(0);
        // appState is static, so changes made through this reference are what onSaveInstanceState
        // writes.
        ThemeEditorPaths state = MainActivity.appState;
        state.busy = true;
        state.pendingFile = new File("/sdcard/packed theme/Ocean.mtpk");
        state.themeName = "Ocean edit";
        state.uiVersion = 4;
        state.outputDirectory = new File("/sdcard/out");
        state.appDir = new File("/sdcard/a");
        state.tempDir = new File("/sdcard/a/t");
        state.themesDir = new File("/sdcard/a/th");
        state.dataDir = new File("/sdcard/a/d");
        state.selectedThemeFile = new File("/sdcard/a/s");
        MainActivity.description.setThemeName("Ocean edit");
        MainActivity.description.setThemeAuthor("Tester");
        MainActivity.themeData = sampleConfig();
        ThemeBuilder.previewList = new ArrayList<>(List.of(new ThemeEntry2("Ocean", new File("/p/o.jpg"), new File("/t/O.mtpk"))));
        // The expected JSON is taken before saving, from the same four objects the activity should
        // save and restore.
        String saved = GSON.toJson(new Object[] {state, MainActivity.description, MainActivity.themeData, ThemeBuilder.previewList});
        Bundle bundle = new Bundle();
        first.onSaveInstanceState(bundle);

        // Cleared, so the comparison below can pass only if onCreate restores the list from the
        // bundle.
        ThemeBuilder.previewList = null;
        // Only create runs, with the bundle, so onCreate's restore alone sets the state compared
        // below.
        Robolectric.buildActivity(MainActivity.class).create(bundle);
        // Same order as the expected array; a key missed on either save or restore changes the
        // JSON.
        assertEquals(saved, GSON.toJson(new Object[] {MainActivity.appState, MainActivity.description, MainActivity.themeData, ThemeBuilder.previewList}));
    }

    /**
     * Fills fields of several kinds: files, nested settings, a colour int, a string, a flag and a
     * two-level icon tree.
     */
    private static ThemeConfig2 sampleConfig() {
        ThemeConfig2 config = new ThemeConfig2();
        config.wallpaperFile = new File("/sdcard/w.jpg");
        config.iconSettings.lockscreenPreview = new File("/sdcard/lock.jpg");
        config.dialpadColor = 0xFF112233;
        config.fontName = "Sans";
        config.contactsColors.applied = false;
        // Subclass instances held in a list typed IconEntry, which is the case Prefs tags with
        // kind.
        IconPackLoader.IconEntry app = new IconPackLoader.ComponentIconEntry("com.app", "ic_app", "com.pack");
        app.children.add(new IconPackLoader.FileIconEntry("com.app.Main", new File("/sdcard/main.png")));
        config.icons.add(app);
        return config;
    }
}
