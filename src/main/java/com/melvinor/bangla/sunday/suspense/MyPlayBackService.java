/*
 * Plays stories in a background service driven by local broadcasts: the activity sends TO_SERVICE
 * commands and gets FROM_SERVICE state snapshots from broadcastState. A PLAY_ACTION start stages a
 * queue copied from MainActivity.tracks plus a pending story type and spinner position; a play
 * command with SET_STORY_DETAILS promotes them to the playing playlist. play resumes the existing
 * MediaPlayer or builds one from a downloaded file, a raw resource or an online URL, while a 300
 * ms runnable reports progress. On completion a track repeats, playback stops or the next position
 * loads; an ALARM_ACTION start schedules a broadcast that pauses playback later.
 */
package com.melvinor.bangla.sunday.suspense;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyPlayBackService extends Service {
    /**
     * Preferences file named after the package plus _PREF; this service reads LAST_STATUS,
     * TIMER_DUR_FLAG and DYNAMIC_REPLACE_STR from it, and AppRater opens a file with the same
     * name.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    LocalBroadcastManager broadcastManager;
    private Handler handler = new Handler();

    /**
     * Null means no track is loaded: play() resumes when this is non-null and builds a new player
     * otherwise, and stop() releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Both in milliseconds; duration is filled in by the prepared callback and used by
     * seekToProgress, while currentPosition is refreshed by each progress tick.
     */
    private int currentPosition, duration;
    private Runnable progressRunnable;
    /**
     * Static, so the values outlive this service instance; storyType and playlist describe what is
     * playing, while queue and pendingStoryType hold what the last PLAY_ACTION staged.
     */
    static String storyType;
    static List<StoryItem> playlist, queue;
    static String pendingStoryType;
    /**
     * seekProgress is a percentage of duration and globalPosition the playlist index; both are
     * overwritten by every incoming command, so a command sent without globalPosition sets it to
     * 0. bufferedPercent comes from the buffering listener.
     */
    int seekProgress, bufferedPercent, globalPosition;

    //related to audio focus
    /**
     * This listener gets triggered whenever the audio focus changes
     * (i.e., we gain or lose audio focus because of another app or device).
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            // Every kind of loss, including the duckable one, pauses rather than lowering the
            // volume, after saving in LAST_STATUS whether the last progress tick saw playback
            // running; a later gain resumes only if that saved value is true.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    //We have obtained audio focus again and can resume doing whatever we need to do
                    if (prefs.getBoolean("LAST_STATUS", false)) {
                        // With a live player this just restarts it; if stop() released it
                        // meanwhile, play(false) rebuilds the track at globalPosition from the
                        // current playlist without replacing the list.
                        play(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    //We have lost audio focus and most likely won't get it back soon
                    //Pause Any Music
                    prefsEditor.putBoolean("LAST_STATUS", isPlaying);
                    // commit() writes synchronously, so the flag is stored before pause() runs.
                    prefsEditor.commit();
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //We have lost audio focus for a second or two, but will need to resume in a second or two
                    //Pause Any Music
                    prefsEditor.putBoolean("LAST_STATUS", isPlaying);
                    prefsEditor.commit();
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    //We have lost audio focus for now, but our player has premission to keep playing at a low level volume
                    //Pause Any Music
                    prefsEditor.putBoolean("LAST_STATUS", isPlaying);
                    prefsEditor.commit();
                    pause();
                    break;
                default:
            }

        }
    };

    //acion handles from activity/app
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the TO_SERVICE action is handled; the extras are read before dispatch, so play
            // and seek use the position and progress sent with this same command.
            if (intent.getAction().equals("com.melvinor.broadcast.action.TO_SERVICE")) {
                globalPosition = intent.getIntExtra("globalPosition", 0);
                seekProgress = intent.getIntExtra("seek_to_progress", 0);
                setStoryDetails = intent.getBooleanExtra("SET_STORY_DETAILS", false);
                String command = intent.getStringExtra("USER_COMMAND");

                // Any other command string is ignored.
                if (command.equals("COMMAND_PLAY")) {
                    // true makes play() copy the staged queue, story type and spinner position
                    // into the playing state; false keeps the current playlist.
                    play(setStoryDetails);
                } else if (command.equals("COMMAND_PAUSE")) {
                    pause();
                } else if (command.equals("COMMAND_STOP")) {
                    stop();
                } else if (command.equals("COMMAND_SEEK_TO")) {
                    seekToProgress();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the activity talks to the service only through broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        //BroadCasting code
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Commands come through the in-process LocalBroadcastManager, while the alarm receiver
        // below is registered on the context because AlarmManager delivers its PendingIntent as a
        // system broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melvinor.broadcast.action.TO_SERVICE");
        broadcastManager.registerReceiver(commandReceiver, filter);

        IntentFilter filter2 = new IntentFilter("ALARM_NOW_ACTION");
        registerReceiver(alarmReceiver, filter2);

        prefs = this.getSharedPreferences(getPackageName() + "_PREF", MODE_PRIVATE);
        // One editor is created here and reused for every preference write in this service.
        prefsEditor = prefs.edit();

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested at creation and again on each play, since a loss for good ends it.
        audioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        super.onCreate();
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, in which case
        // nothing is staged or scheduled.
        if (intent != null) {
            if ("PLAY_ACTION".equals(intent.getAction())) {
                //get data from intent to start playing
                Bundle extras = intent.getExtras();
                // Staging only: the queue becomes a new list holding the same StoryItem objects as
                // MainActivity.tracks, and nothing plays until a COMMAND_PLAY with
                // SET_STORY_DETAILS copies it into the playlist. The playlist is a separate list,
                // so clearing the old queue leaves it intact.
                if (extras != null) {
                    //Fill up queue from the activity's track list
                    if (queue != null) {
                        queue.clear();
                    }

                    //just copy
                    queue = new ArrayList<StoryItem>(MainActivity.tracks);

                    //just copy
                    pendingStoryType = extras.getString("STORY_TYPE");
                    // Kept apart from playingSpinnerPosition, which changes only when play(true)
                    // promotes the staged values.
                    spinnerPosition = extras.getInt("SPINNER_POSITION");

                }
            }
            //Alarm Related
            else if ("ALARM_ACTION".equals(intent.getAction())) {
                Intent myIntent = new Intent("ALARM_NOW_ACTION");
                // The same action and request code 0 give a matching PendingIntent, so the cancel
                // below removes any alarm set earlier before a new one is scheduled; codes 0 (off)
                // and 1 (now) leave it cancelled.
                PendingIntent sender = PendingIntent.getBroadcast(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                //clear previous alarm
                am.cancel(sender);

                Calendar c = Calendar.getInstance();

                // Codes: 2 adds 30 minutes, 3 one hour, 4 two hours, 5 five hours, 6 eight hours;
                // code 1 is handled in the completion listener, which stops after the current
                // track.
                int timerDur = prefs.getInt("TIMER_DUR_FLAG", 0);
                if (timerDur != 0 && timerDur != 1) { //not OFF and Now
                    if (timerDur == 2) {
                        c.add(Calendar.MINUTE, 30);
                    } else if (timerDur == 3) {
                        c.add(Calendar.HOUR_OF_DAY, 1);
                    } else if (timerDur == 4) {
                        c.add(Calendar.HOUR_OF_DAY, 2);
                    } else if (timerDur == 5) {
                        c.add(Calendar.HOUR_OF_DAY, 5);
                    } else if (timerDur == 6) {
                        c.add(Calendar.HOUR_OF_DAY, 8);
                    }
                    // The seconds field is fixed to 1, so the alarm lands at the start of the
                    // target minute: at 22:15:40 with code 2 it is set for 22:45:01.
                    c.set(Calendar.SECOND, 01);

                    if (MainActivity.debugMode)
                        System.out.println("Next alarm at === " + c);

                    //set next alarm from current time
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 setExactAndAllowWhileIdle lets the alarm fire during Doze;
                        // API 19 to 22 use setExact because set may be deferred and batched there,
                        // and older versions use set, which is exact on them.
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //19
                        am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
                    }
                }
            }
        }
        // Asks the system to recreate the service after it is killed; the restart arrives with the
        // null intent handled above.
        return START_STICKY;
    }

    /**
     * customMessage carries the chant repeat numbers shown by the activity and is reset to empty
     * each time play() loads a track.
     */
    static String trackName, customMessage;
    boolean isOffline, isInitializing;
    /**
     * Counts completions of the current chant track; reset to 0 whenever play() loads a track.
     */
    int chantRepeatCount;
    private int spinnerPosition, playingSpinnerPosition;

    /**
     * With setStoryDetails false the existing playlist and storyType are reused, so they must come
     * from an earlier play(true); globalPosition must be a valid index into that playlist.
     */
    private void play(boolean setStoryDetails) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (mediaPlayer != null) { //resume the existing player instead of creating a new one
            // pause() dropped the foreground notification, so resuming posts it again.
            mediaPlayer.start();
            showNotification(storyType, trackName);
        } else {

            // Nothing happens until a PLAY_ACTION has staged a queue.
            if (queue != null) {
                chantRepeatCount = 0;
                customMessage = "";
                if (setStoryDetails) {
                    if (playlist != null) {
                        playlist.clear();
                    }
                    //just copy
                    playlist = new ArrayList<StoryItem>(queue);
                    storyType = pendingStoryType;
                    playingSpinnerPosition = spinnerPosition;
                }

                // An empty playlist leaves the service idle with no player.
                if (!playlist.isEmpty()) { //not empty
                    // The title also names the downloaded file, so isOffline is true only when
                    // MainActivity reports that title as downloaded for this story type.
                    trackName = playlist.get(globalPosition).getTitle();
                    //set offline flag
                    isOffline = MainActivity.isTrackDownloaded(trackName, storyType);

                    // isInitializing stays true until onPrepared, so ticks of the progress loop
                    // started here report STATE_INITIALIZING instead of STATE_PAUSED. The loop's
                    // first run is posted to the handler and runs after play() returns, once
                    // mediaPlayer is assigned; stop() on an error path removes it first.
                    isInitializing = true;
                    startProgressUpdates();
                    // Moves the service into the foreground with this track's notification.
                    showNotification(storyType, trackName);

                    //Get the data source
                    try {
                        String dataSource = null;
                        // Downloaded tracks are prepared synchronously further on, chants come
                        // prepared from MediaPlayer.create, and online sources use prepareAsync.
                        if (isOffline || storyType.equalsIgnoreCase("CHANTS_MANTRA")) {
                            // Downloaded file path: story type X and title Y give <external
                            // storage>/SUNDAY_SUSPENSE/X/Y.mp3. Otherwise the chant resource comes
                            // from getRawResIdForIndex for the current position.
                            if (isOffline) {
                                //offline track
                                dataSource = Environment.getExternalStorageDirectory() + "/SUNDAY_SUSPENSE/" +
                                        storyType + "/" + trackName + ".mp3";
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(dataSource);
                            } else {
                                //local chants
                                mediaPlayer = MediaPlayer.create(MyPlayBackService.this, getRawResIdForIndex(globalPosition));
                            }

                        } else {
                            //online
                            String source = playlist.get(globalPosition).getFieldByCode(MainActivity.getTrackSourceCode(storyType));

                            if (!"".equals(prefs.getString("DYNAMIC_REPLACE_STR", ""))) {
                                String[] arr = prefs.getString("DYNAMIC_REPLACE_STR", "").split(",");
                                for (int i = 0; i < arr.length; i++) {
                                    String[] subArr = arr[i].trim().split("#");
                                    String subStoryType = subArr[0].trim();
                                    String subSource = subArr[1].trim();
                                    String subFind = subArr[2].trim();
                                    String subReplace = subArr[3].trim();
                                    if (storyType.equalsIgnoreCase(subStoryType) && MainActivity.getTrackSourceCode(storyType).equalsIgnoreCase(subSource)) {
                                        source = source.replace(subFind, subReplace);
                                    }
                                }
                            }

                            dataSource = source.replace(" ", "%20"); //replace space with %20
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(dataSource));

                        }
                        if (MainActivity.debugMode) {
                            System.out.println((isOffline || storyType.equalsIgnoreCase("CHANTS_MANTRA")
                                    ? "OFFLINE ===> " : "ONLINE ===> ") +
                                    (storyType.equalsIgnoreCase("CHANTS_MANTRA") ? trackName :
                                            " Playing from ======(" + MainActivity.getTrackSourceCode(storyType) + ") --> " + dataSource));
                        }

                    } catch (Exception ex) {
                        // Any failure setting the source, a missing file included, is reported as
                        // STATE_NO_NETWORK after stop() releases the half-built player.
                        if (MainActivity.debugMode)
                            System.out.println("ERROR ==== " + ex.toString());
                        ex.printStackTrace();
                        stop();
                        broadcastState("STATE_NO_NETWORK");
                        return;
                    }

                    // Listeners are attached before the prepare step below, so the asynchronous
                    // prepare of online tracks reaches onPrepared, which records duration and
                    // starts playback.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            duration = mediaPlayer.getDuration();
                            isInitializing = false;
                            //start now
                            mediaPlayer.start();
                        }
                    });


                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // nextIndex wraps to 0 past the end (size 10, position 9 gives 0) and
                            // is used only for the network check; the real next position is
                            // computed below with the ad-slot skip.
                            int nextPos = globalPosition + 1;
                            int nextIndex = nextPos > playlist.size() - 1 ? 0 : nextPos;
                            //Internet error on moving next track
                            if (!storyType.equalsIgnoreCase("CHANTS_MANTRA") &&
                                    !MainActivity.isTrackDownloaded(playlist.get(nextIndex).getTitle(), storyType) &&
                                    !isNetworkAvailable()) {
                                // The next online track cannot load without a network, so playback
                                // ends here; chants and downloaded next tracks skip this check.
                                isPlaying = false;
                                stop();
                                broadcastState("STATE_NO_NETWORK");
                            } else {
                                //chants repeat
                                if (storyType.equalsIgnoreCase("CHANTS_MANTRA")) {
                                    //chants repeat 27 times
                                    chantRepeatCount++;

                                    // Chant tracks at positions 0 to 3 replay the same player
                                    // instead of advancing. Position 0 plays 27 times: after the
                                    // first completion the count is 1 and the message is 5, 6, 7,
                                    // 8, the last repeat shows 105, 106, 107, 108, and the 27th
                                    // completion falls through. Position 1 plays 5 times with
                                    // pairs up to 9, 10; positions 2 and 3 play 3 times each.
                                    if (globalPosition == 0 && chantRepeatCount < 27) {
                                        customMessage =
                                                ((chantRepeatCount * 4) + 1) + ", " +
                                                        ((chantRepeatCount * 4) + 2) + ", " +
                                                        ((chantRepeatCount * 4) + 3) + ", " +
                                                        ((chantRepeatCount * 4) + 4);
                                        mediaPlayer.start();
                                        return;
                                    } else if (globalPosition == 1 && chantRepeatCount < 5) {
                                        customMessage = ((chantRepeatCount * 2) + 1) + ", " +
                                                ((chantRepeatCount * 2) + 2);
                                        mediaPlayer.start();
                                        return;
                                    } else if (globalPosition == 2 && chantRepeatCount < 3) {
                                        customMessage = (chantRepeatCount + 1) + "";
                                        mediaPlayer.start();
                                        return;
                                    } else if (globalPosition == 3 && chantRepeatCount < 3) {
                                        customMessage = (chantRepeatCount + 1) + "";
                                        mediaPlayer.start();
                                        return;
                                    }
                                }
                                // 1 for NOW
                                if (prefs.getInt("TIMER_DUR_FLAG", 0) == 1) {
                                    // Code 1 of TIMER_DUR_FLAG ends playback after the current
                                    // track, once any chant repeats are done.
                                    stop();
                                } else {

                                    // Positions that are multiples of nativeAdRepeatPosition are
                                    // skipped: with a value of 4, finishing position 3 moves to 4,
                                    // which is skipped to 5. Running past the end returns to 0.
                                    globalPosition = globalPosition + 1;
                                    if (globalPosition % MainActivity.nativeAdRepeatPosition == 0) {
                                        //skip ad place
                                        globalPosition = globalPosition + 1;
                                    }
                                    //go back to first item if end reached
                                    if (globalPosition > playlist.size() - 1) {
                                        globalPosition = 0;
                                    }
                                    // stop() releases the player so play(false) builds the next
                                    // track instead of resuming this one; it also broadcasts
                                    // STATE_STOPPED between tracks.
                                    stop();
                                    play(false);
                                }
                            }
                        }
                    });

                    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                            // Stored only; broadcastState sends it with every state update.
                            bufferedPercent = percent;

                        }
                    });

                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Any player error is reported as STATE_NO_NETWORK. Returning true
                            // marks the error handled, so MediaPlayer does not go on to call the
                            // completion listener.
                            isPlaying = false;
                            if (handler != null) {
                                handler.removeCallbacks(progressRunnable);
                            }
                            stop();
                            broadcastState("STATE_NO_NETWORK");
                            return true;
                        }
                    });

                    //Prepare async or normal prepare
                    try {
                        // Downloaded files prepare synchronously and online sources asynchronously
                        // through onPrepared; chants get no prepare call here.
                        if (isOffline) {
                            mediaPlayer.prepare();
                        } else if (!storyType.equalsIgnoreCase("CHANTS_MANTRA")) {
                            mediaPlayer.prepareAsync();

                        }
                    } catch (Exception ex) {
                        if (MainActivity.debugMode)
                            System.out.println("ERROR ==== " + ex.toString());
                        ex.printStackTrace();
                        stop();
                        broadcastState("STATE_NO_NETWORK");
                    }
                }
            }
        }
    }

    /**
     * Removes the foreground notification but keeps the player and the progress loop, which then
     * reports STATE_PAUSED; play() resumes from the same position.
     */
    private void pause() {
        //Full release notification on pause
        stopForeground(true);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Callbacks are removed before the player is released so no tick reads a released player, and
     * reset returns it to idle before release. Afterwards play() has to rebuild the track.
     */
    private void stop() {
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
        //Full release notification on STOP
        stopForeground(true);

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        broadcastState("STATE_STOPPED");

    }

    /**
     * seekProgress is a percentage: duration 600000 ms and progress 25 seek to 150000 ms. Before
     * onPrepared, duration is 0 or the placeholder 1 set by broadcastState, so the target is at
     * most 1 ms.
     */
    private void seekToProgress() {

        if (mediaPlayer != null) {
            mediaPlayer.seekTo((duration * seekProgress) / 100);
        }


    }


    /**
     * show or update notification for foreground service && media player notification
     */
    @SuppressLint("NewApi")
    private void showNotification(String storyType, String trackName) {

        //PendingIntent for intent passing from notification
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The expanded text shows the story name for playingSpinnerPosition above the track title,
        // so it follows what is playing rather than the staged selection.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setTicker(trackName)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_ss) //small icon
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(MainActivity.getStoryName(playingSpinnerPosition) + "\n" + trackName));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //21
            builder.setColor(Color.BLUE); //works for >=21
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.getNotification();
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away. Each call uses id 100,
        // so starting the foreground again replaces the same notification instead of adding one.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        //Start foreground service
        startForeground(100, notification);
    }


    /**
     * Starting at 1 means a first tick at position 0 is not taken for a stalled player.
     */
    private int lastPosition = 1; // position seen on the previous run, used to detect buffering
    boolean isPlaying, setStoryDetails;
    /**
     * Each loaded track gets a new runnable stored in progressRunnable, the reference that stop()
     * and the error listener use to cancel it.
     */
    private void startProgressUpdates() {

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    currentPosition = mediaPlayer.getCurrentPosition();
                    // getCurrentPosition once in 300ms - every run == 300ms
                    if (mediaPlayer.isPlaying()) {
                        // The player reports playing but the position has not moved since the tick
                        // 300 ms earlier, so it counts as buffering: 12000 then 12000 gives
                        // STATE_BUFFERING, 12000 then 12300 gives STATE_PLAYING.
                        if (lastPosition == currentPosition) {
                            isPlaying = false;
                            broadcastState("STATE_BUFFERING");
                        } else {
                            isPlaying = true;
                            broadcastState("STATE_PLAYING");
                        }
                    } else {
                        isPlaying = false;
                        if (isInitializing) {
                            broadcastState("STATE_INITIALIZING");
                        } else {
                            broadcastState("STATE_PAUSED");
                        }
                    }
                    lastPosition = currentPosition;
                    // Reschedules itself while a player exists; once mediaPlayer is null the next
                    // run ends the loop.
                    handler.postDelayed(progressRunnable, 300);
                } else {
                    handler.removeCallbacks(progressRunnable);
                }
            }
        };
        // The first run goes through the handler queue rather than running inline.
        handler.post(progressRunnable);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /*
    *Broadcast data to activity
*/

    private void broadcastState(String playerState) {

        // Clamping the stored duration makes the total sent at least 1; the field itself changes,
        // which seekToProgress also sees.
        if (duration <= 0) {
            duration = 1;
        }
        // Every broadcast carries a full snapshot, so the activity can redraw from any single
        // state message.
        Intent intent = new Intent("com.melvinor.broadcast.action.FROM_SERVICE");
        intent.putExtra("PLAYER_STATE", playerState);
        intent.putExtra("PLAYER_POSITION_MILLS", currentPosition);
        intent.putExtra("PLAYER_TOTAL_DUR_MILLS", duration);
        intent.putExtra("GLOBAL_POSITION", globalPosition);
        intent.putExtra("IS_PLAYING", isPlaying);
        intent.putExtra("STORY_TYPE_FROM_SERVICE", storyType);
        intent.putExtra("IS_OFFLINE_FROM_SERVICE", isOffline);
        intent.putExtra("PLAYING_TRACK_NAME", trackName);
        intent.putExtra("SPINNER_PLAYING_POS", playingSpinnerPosition);
        intent.putExtra("BUFFERED_PERCENT", bufferedPercent);
        intent.putExtra("CUSTOM_MESSAGE", customMessage);
        // Debug logging collapses repeats: a new state prints once, the same state prints again
        // until its count reaches stateLogThreshold, with the third line ending in dots, and later
        // repeats stay silent until the state changes. PLAYING four times in a row prints three
        // lines.
        if (MainActivity.debugMode) {
            if (!playerState.equals(lastState)) {
                stateRepeatCount = 1;
                lastState = playerState;
                System.out.println("State to Activity ==== " + lastState);
            } else {
                stateRepeatCount++;
                if (stateRepeatCount <= stateLogThreshold) {
                    System.out.println("State to Activity ==== " + lastState + (stateRepeatCount == stateLogThreshold ? "......" : ""));
                }
            }
        }
        broadcastManager.sendBroadcast(intent);
    }

    String lastState;
    int stateRepeatCount, stateLogThreshold = 3;


    //Alarm Related
    private final BroadcastReceiver alarmReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MainActivity.debugMode) System.out.println("=========== Alarm Now Intent Received @ " + new Date());
            // The sleep timer pauses rather than stops, so playback can be resumed at the same
            // position.
            pause();
        }
    };


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Releases the player and both receivers when the app's task is removed; stopSelf then
        // ends the service, and a service stopped this way is not restarted by START_STICKY.
        stop();
        //unregisterReceiver
        broadcastManager.unregisterReceiver(commandReceiver);
        // The catch keeps a failed unregister from skipping stopSelf.
        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception ex) {
            // receiver may already be unregistered
        }
        //finally call stopSelf at the end
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Turns a playlist position into a chant index by subtracting the ad slots before it, pos -
     * pos / nativeAdRepeatPosition: with a value of 4, positions 0 to 3 map to 0 to 3 and position
     * 5 maps to 4. Any index outside 0 to 4 returns 0.
     */
    private int getRawResIdForIndex(int globalPosition) {
        int resId = 0;
        switch (globalPosition - (globalPosition / MainActivity.nativeAdRepeatPosition)) {
            case 0:
                resId = R.raw.om_mantra4times;
                break;
            case 1:
                resId = R.raw.gayatri_mantra;
                break;
            case 2:
                resId = R.raw.temple_bell;
                break;
            case 3:
                resId = R.raw.shankh;
                break;
            case 4:
                resId = R.raw.mago_anandamoyee;
                break;
            default:
                resId = 0;
        }
        return resId;
    }
}
