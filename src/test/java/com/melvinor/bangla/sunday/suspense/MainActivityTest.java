/*
 * Robolectric tests for launch behaviour. The first checks the first story type's rows with their
 * ad slot and the PLAY_ACTION start handed to the service. The second checks the rating prompt
 * that appears on every thirtieth launch and opens a store link whose scheme depends on the
 * installer package.
 */
package com.melvinor.bangla.sunday.suspense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchListsFirstTypeWithAdSlotsAndHandsItToTheService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.track_list);

        // Seven tracks plus one ad at row 6 make eight rows, and the ad pushes the seventh track
        // to index 7 of tracks.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Suspense 6", list.getAdapter().getItem(5));
        assertEquals("Ad", list.getAdapter().getItem(6));
        assertEquals("Suspense 7", MainActivity.tracks.get(7).getTitle());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("PLAY_ACTION", started.getAction());
        assertEquals("SUSPENSE", started.getStringExtra("STORY_TYPE"));
        assertEquals(0, started.getIntExtra("SPINNER_POSITION", -1));
    }

    @Test
    public void everyThirtiethLaunchAsksForARatingAndOpensTheStore() {
        assertEquals("market://details?id=" + app.getPackageName(), rateOnThirtiethLaunch());

        // The launch count carries over within the test, so this second run covers launches 31 to
        // 60 and expects the prompt again on the sixtieth, now with the other installer's link
        // scheme.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), rateOnThirtiethLaunch());
    }

    private String rateOnThirtiethLaunch() {
        for (int launch = 1; launch < 30; launch++) {
            Robolectric.setupActivity(MainActivity.class);
            assertNull("launch " + launch, ShadowDialog.getLatestDialog());
        }
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button posts its work, so the main looper is idled before the
        // started activity is read; reset clears the dialog so the next run's null checks start
        // clean.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        return shadowOf(app).getNextStartedActivity().getDataString();
    }
}
