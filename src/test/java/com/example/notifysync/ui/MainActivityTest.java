/*
 * Checks that the launcher intent opens MainActivity and that clicking each bottom tab shows only
 * its own page. The tabs and pages are matched by position in the two arrays. The tabs are clicked
 * from last to first, and after each click all four pages are checked, so each page must be hidden
 * again when another tab is chosen.
 */
package com.example.notifysync.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.example.notifysync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsMainActivityAndEachTabShowsItsPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        int[] tabs = {R.id.tv_tab_home, R.id.tv_tab_device, R.id.tv_tab_log, R.id.tv_tab_settings};
        int[] pages = {R.id.home_page, R.id.device_page, R.id.log_page, R.id.settings_page};
        for (int i = tabs.length - 1; i >= 0; i--) {
            activity.findViewById(tabs[i]).performClick();
            for (int j = 0; j < pages.length; j++) {
                // The message names both indexes, so a failure shows which tab and which page did
                // not match.
                assertEquals("tab " + i + " page " + j, i == j ? View.VISIBLE : View.GONE,
                        activity.findViewById(pages[j]).getVisibility());
            }
        }
    }
}
