/*
 * Drives the app end to end under Robolectric: each test launches MainActivity, and idle hands
 * every service start to one MyPlayBackService controller, so the same service instance keeps its
 * player across commands. Streams and files are registered with ShadowMediaPlayer as 60 s media
 * that prepare at once. Input goes through the real views. Outcomes are read from the status text,
 * the foreground notification, alarms, audio focus requests and preferences. The tests cover
 * online, downloaded and rewritten sources, the controls, report display, the sleep timer,
 * auto-advance, audio focus and task removal.
 */
package com.melvinor.bangla.sunday.suspense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job from MainActivity: the service is built from the intents the app started, and the
 * player's state is read off the screen's status text.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final int TRACK_MILLIS = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ServiceController<MyPlayBackService> service;

    @Before
    public void forgetEarlierTestsReceivers() {
        // The support library keeps one LocalBroadcastManager per process; each test is a new app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Registers the suspense streams as the service escapes them, and launches the app. */
    private void launch() {
        for (int i = 1; i <= 7; i++) {
            media("http://localhost:8080/suspense/Suspense%20" + i + ".mp3");
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        idle(0);
    }

    private static void media(String dataSource) {
        // MediaInfo takes the duration and a preparation delay, here 60000 ms and none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dataSource), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Runs the main looper, handing each service start the app made to the one service. */
    private void idle(long millis) {
        // The requested time passes first, so a track can reach its end before pending starts are
        // delivered; the fixed 300 ms afterwards lets work posted by those starts, and the reports
        // it sends, run before the status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // The first start builds and creates the service; later ones reuse it with the new
            // intent, as the system would for a running started service.
            service = service == null ? Robolectric.buildService(MyPlayBackService.class, started).create()
                    : service.withIntent(started);
            service.startCommand(0, 0);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Rows count ad slots, so row 1 is the second track; the row doubles as the item id.
     */
    private void tap(int row) {
        ((ListView) activity.findViewById(R.id.track_list)).performItemClick(null, row, row);
        idle(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private void assertStatus(String start) {
        assertTrue(status(), status().startsWith(start));
    }

    private void choose(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle(0);
    }

    @Test
    public void playsOnlineDownloadedAndRewrittenTracksWithANotification() throws Exception {
        launch();
        // Row 1 is Suspense 2, streamed from the registered localhost:8080 URL.
        tap(1);
        assertStatus("STATE_PLAYING  Suspense 2");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Audio Stories", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Suspense Stories\nSuspense 2", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Only the file is registered, so the track plays from it or not at all.
        File file = new File(Environment.getExternalStorageDirectory(), "SUNDAY_SUSPENSE/CLASSICS/Classic 2.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        media(file.getPath());
        // Choosing type 1 starts the service with CLASSICS, the directory the file was created in.
        choose(R.id.story_types, 1);
        tap(1);
        assertStatus("STATE_PLAYING  Classic 2");

        // Written straight to preferences, since MainActivity copies the value from the raw file
        // only in onCreate. The SUSPENSE entry moves localhost:8080 to localhost:8081, and only
        // that port's Suspense 3 stream is registered.
        app.getSharedPreferences(app.getPackageName() + "_PREF", Context.MODE_PRIVATE).edit()
                .putString("DYNAMIC_REPLACE_STR", "SUSPENSE#A#localhost:8080#localhost:8081, CLASSICS#A#x#y").commit();
        media("http://localhost:8081/suspense/Suspense%203.mp3");
        choose(R.id.story_types, 0);
        tap(2);
        assertStatus("STATE_PLAYING  Suspense 3");

        // With the replacement part gone, row 3 is expected to end in STATE_NO_NETWORK rather than
        // play.
        app.getSharedPreferences(app.getPackageName() + "_PREF", Context.MODE_PRIVATE).edit()
                .putString("DYNAMIC_REPLACE_STR", "SUSPENSE#A#localhost:8080").commit();
        tap(3);
        assertStatus("STATE_NO_NETWORK  Suspense 4");
    }

    @Test
    public void pauseResumeStopAndSeekFromTheControls() {
        launch();
        tap(3);
        click(R.id.play_pause);
        assertStatus("STATE_PAUSED  Suspense 4");
        // Pausing is expected to take the service out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        click(R.id.play_pause);
        assertStatus("STATE_PLAYING  Suspense 4");

        Bundle progress = new Bundle();
        // The accessibility action sets progress with fromUser true, so the listener sends
        // COMMAND_SEEK_TO; 50 of 100 on a 60 s track lands at 30 s.
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 50);
        activity.findViewById(R.id.seek_bar).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress);
        idle(0);
        assertStatus("STATE_PLAYING  Suspense 4  30 / 60 s");

        click(R.id.stop);
        assertStatus("STATE_STOPPED");
        // Stopping is expected to release the player, leaving the service's mediaPlayer field
        // null.
        assertNull(ReflectionHelpers.getField(service.get(), "mediaPlayer"));
    }

    @Test
    public void showsTheReportedState() {
        launch();
        // A hand-made report with no GLOBAL_POSITION tests only how MainActivity displays one:
        // 15000 and 60000 ms print as 15 / 60 s, the bar moves to 25, and IS_PLAYING turns the
        // button to Pause.
        Intent report = new Intent("com.melvinor.broadcast.action.FROM_SERVICE")
                .putExtra("PLAYER_STATE", "STATE_BUFFERING").putExtra("PLAYING_TRACK_NAME", "Om Mantra")
                .putExtra("PLAYER_POSITION_MILLS", 15000).putExtra("PLAYER_TOTAL_DUR_MILLS", TRACK_MILLIS)
                .putExtra("IS_PLAYING", true).putExtra("CUSTOM_MESSAGE", "5, 6, 7, 8");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(report);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STATE_BUFFERING  Om Mantra  15 / 60 s  5, 6, 7, 8", status());
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.seek_bar)).getProgress());
        assertEquals("Pause", ((TextView) activity.findViewById(R.id.play_pause)).getText().toString());
    }

    @Test
    public void sleepTimerPausesAtItsTimeOrStopsAfterTheTrack() {
        launch();
        tap(1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Choice 2 schedules an alarm; the 29 to 30 minute window allows for time elapsed while
        // the test runs.
        choose(R.id.sleep_timer, 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long minutesAhead = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue("" + minutesAhead, minutesAhead >= 29 && minutesAhead <= 30);
        alarms.fireAlarm(alarm);
        idle(0);
        assertStatus("STATE_PAUSED  Suspense 2");

        // Choice 0 is expected to cancel the alarm.
        choose(R.id.sleep_timer, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Choice 1 leaves nothing to fire; instead, the resumed track plays to its end and the
        // service stops rather than moving on.
        choose(R.id.sleep_timer, 1);
        click(R.id.play_pause);
        idle(TRACK_MILLIS);
        assertStatus("STATE_STOPPED  Suspense 2");
    }

    @Test
    public void nextTrackSkipsAdsWrapsNeedsTheNetworkAndChantsRepeat() {
        launch();
        // Row 5 is Suspense 6, the last row before the ad at row 6.
        tap(5);
        click(R.id.play_pause);
        click(R.id.play_pause); // paused and resumed: the commands keep the playing position
        idle(TRACK_MILLIS);
        // The end of Suspense 6 skips the ad row and plays row 7; the end of that last row then
        // wraps to row 0.
        assertStatus("STATE_PLAYING  Suspense 7");
        idle(TRACK_MILLIS);
        assertStatus("STATE_PLAYING  Suspense 1");

        // With no active network, the next stream is refused with STATE_NO_NETWORK.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        idle(TRACK_MILLIS);
        assertStatus("STATE_NO_NETWORK  Suspense 1");

        // The chant type plays a raw resource, so it needs no network; after a full track length
        // it is still on Om Mantra, and the status ends with the custom message the service adds.
        media("android.resource://" + app.getPackageName() + "/" + R.raw.om_mantra4times);
        choose(R.id.story_types, 2);
        tap(0);
        idle(TRACK_MILLIS);
        assertStatus("STATE_PLAYING  Om Mantra");
        assertTrue(status(), status().endsWith("5, 6, 7, 8"));
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        launch();
        tap(1);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(0);
        assertStatus("STATE_PAUSED");
        // LAST_STATUS is expected to be true after a loss while playing.
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_PREF", Context.MODE_PRIVATE).getBoolean("LAST_STATUS", false));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertStatus("STATE_PLAYING  Suspense 2");

        // After a loss for good no further change comes, so play asks for focus again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(0);
        ShadowAudioManager.AudioFocusRequest lost = audio.getLastAudioFocusRequest();
        click(R.id.play_pause);
        assertNotSame(lost, audio.getLastAudioFocusRequest());
        assertStatus("STATE_PLAYING  Suspense 2");
    }

    @Test
    public void swipingTheAppAwayStopsTheService() {
        launch();
        tap(1);
        // Swiping the task away is simulated by calling onTaskRemoved directly.
        service.get().onTaskRemoved(null);
        idle(0);
        assertStatus("STATE_STOPPED");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // No receivers are expected to remain registered on the application after the service
        // stops itself.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // A row tap only broadcasts and starts no service, so with the service stopped, Suspense 3
        // is expected not to play.
        tap(2);
        assertFalse(status(), status().contains("Suspense 3"));
    }
}
