package com.torbera.flymethemeeditor;

import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start (see README): runs the app from its launch under Robolectric as a user would, with two
 * sample themes in Customize/Themes, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHarness.prepareDevice();
        AppHarness.writeTheme(new File(AppHarness.themesFolder(), "Ocean.mtpk"), "Ocean", "preview/lockscreen.jpg");
        AppHarness.writeTheme(new File(AppHarness.themesFolder(), "Forest.mtpk"), "Forest", "preview/icons.jpg");

        MainActivity activity = AppHarness.launchToThemeList(0);
        System.out.println("Signature check asked for the process to end: " + ShadowProcess.wasKilled(Process.myPid()));
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.toolbarTitle)).getText());
        View screen = AppHarness.currentFragment(activity).getView();
        AppHarness.click(screen, R.id.pickButton);
        GridView grid = (GridView) ((ViewGroup) AppHarness.latestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println("  theme: " + ((TextView) cell.findViewById(R.id.themeTextView)).getText());
        }
    }
}
