/*
 * Runs the app from launch with two sample themes in the themes folder, prints whether launch
 * asked for the process to end, the toolbar title and each theme name in the picker, then checks
 * all three.
 */
package com.torbera.flymethemeeditor;

import android.os.Process;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start (see README) and its test: runs the app from its launch under Robolectric as a user
 * would, with two sample themes in Customize/Themes, prints what each screen shows and checks it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        AppHarness.prepareDevice();
        AppHarness.writeTheme(new File(AppHarness.themesFolder(), "Ocean.mtpk"), "Ocean", "preview/lockscreen.jpg");
        AppHarness.writeTheme(new File(AppHarness.themesFolder(), "Forest.mtpk"), "Forest", "preview/icons.jpg");

        MainActivity activity = AppHarness.launchToThemeList(0);
        // The launch's signature check must ask for the process to end; the answer is printed here
        // and asserted below.
        boolean killAsked = ShadowProcess.wasKilled(Process.myPid());
        System.out.println("Signature check asked for the process to end: " + killAsked);
        CharSequence title = ((TextView) activity.findViewById(R.id.toolbarTitle)).getText();
        System.out.println("Screen: " + title);
        // Opens the theme picker from the theme list; each cell's label is one theme's name.
        GridView grid = AppHarness.openThemePicker(activity);
        List<String> themes = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            themes.add(((TextView) cell.findViewById(R.id.themeTextView)).getText().toString());
            System.out.println("  theme: " + themes.get(i));
        }

        assertTrue(killAsked);
        assertEquals(activity.getString(R.string.select_theme), title.toString());
        // The picker's order is not checked: names are sorted first, so Forest and Ocean match in
        // either order.
        Collections.sort(themes);
        assertEquals(Arrays.asList("Forest", "Ocean"), themes);
    }
}
