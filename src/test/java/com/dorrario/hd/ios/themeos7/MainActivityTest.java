/*
 * Robolectric tests of MainActivity, the launcher screen that points the user to the companion app
 * or, once it is installed, opens it. Each test builds the activity through setup() and drives its
 * download button. The tests check the store link, the web fallback when no activity takes the
 * market link, and the switch to opening the companion's ThemeActivity when that package is
 * installed.
 */
package com.dorrario.hd.ios.themeos7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both in the store links and for the companion's ThemeActivity component name.
     */
    private static final String COMPANION = "com.dorrario.hd.themes";

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherOpensTheMainScreen() {
        MainActivity activity = launch();

        assertEquals(activity.toolbar.getTitle(), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.txt_details.getVisibility());
        assertEquals("DOWNLOAD NOW", activity.btn_download.getText().toString());
        // Both ad views start hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.NativeadView).getVisibility());
    }

    @Test
    public void downloadSendsTheUserToTheStore() {
        MainActivity activity = launch();

        activity.btn_download.performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + COMPANION), store.getData());
    }

    @Test
    public void downloadOpensTheWebStoreWhenNoStoreAppTakesTheLink() {
        MainActivity activity = launch();
        // Only this http store link is given a resolving activity, and checkActivities(true) makes
        // unresolved starts fail, so the market link cannot be taken and the click must fall back
        // to the web link.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + COMPANION));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.btn_download.performClick();

        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void installedCompanionHidesTheLauncherAndOpensItsThemes() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = COMPANION;
        // The companion is installed before launch, so the activity sees it while starting. It
        // disables its own launcher entry and switches the text and button to opening the theme.
        shadowOf(PhoneHost.app().getPackageManager()).installPackage(companion);
        MainActivity activity = launch();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, MainActivity.class)));
        assertTrue(activity.txt_details.getText().toString().startsWith("Thank you for download theme"));
        assertEquals("Open Call Screen Theme", activity.btn_download.getText().toString());

        activity.btn_download.performClick();

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(COMPANION, COMPANION + ".ThemeActivity"), open.getComponent());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, and SelectTheme true is passed to the
        // companion.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags());
        assertTrue(open.getBooleanExtra("SelectTheme", false));
    }
}
