/*
 * Loads story types from a raw JSON resource at launch, fills a spinner with their names and, on
 * each selection, rebuilds the track list with an "Ad" row at every sixth position and starts
 * MyPlayBackService with the chosen type. Row taps and the play/pause, stop and seek controls
 * become local broadcasts that carry a command, a list position and the seek bar's progress. The
 * service answers with local broadcasts, and while the activity is resumed these update the status
 * line, the seek bar and the button label. The sleep timer choice is stored in shared preferences
 * before the service is started to act on it. Static helpers answer questions about the loaded
 * types and about the offline copy of a track.
 */
package com.melvinor.bangla.sunday.suspense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvinor.rate.AppRater;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Launcher screen: picks a story type from the shipped data file, lists its tracks with ad slots,
 * sends the user's commands to MyPlayBackService and shows the state it reports.
 */
public class MainActivity extends AppCompatActivity {
    static boolean debugMode;
    // Every multiple of this position from it on is an ad slot; above the chants' count, so the
    // five chants sit at 0 to 4.
    static int nativeAdRepeatPosition = 6;
    /**
     * Holds the current type's rows, ad placeholders included, index-aligned with titles so a list
     * position picks the same StoryItem; it is static, and the tests read it as
     * MainActivity.tracks.
     */
    static List<StoryItem> tracks = new ArrayList<StoryItem>();
    // Each entry: key (STORY_TYPE), display name, source letter and tracks, from res/raw/stories.json.
    private static JSONArray storyTypes = new JSONArray();

    private SharedPreferences prefs;
    private final List<String> titles = new ArrayList<String>();
    private ArrayAdapter<String> trackAdapter;
    private Button playPause;
    private SeekBar seekBar;
    private TextView status;
    /**
     * These mirror the last service report. Until the first report arrives, playerState stays null
     * and playingPosition stays 0, which the play/pause and row-tap handlers rely on.
     */
    private String playerState;
    private boolean isPlaying;
    private int playingPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before loadStories, which writes into these preferences.
        prefs = getSharedPreferences(getPackageName() + "_PREF", MODE_PRIVATE);
        // Types must be loaded before the spinner names are built below; a missing or malformed
        // resource ends onCreate with an IllegalStateException.
        loadStories();
        AppRater.showRateDialog(this);

        playPause = (Button) findViewById(R.id.play_pause);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        status = (TextView) findViewById(R.id.status);
        ListView trackList = (ListView) findViewById(R.id.track_list);
        trackAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
        trackList.setAdapter(trackAdapter);

        List<String> names = new ArrayList<String>();
        for (int i = 0; i < storyTypes.length(); i++) {
            names.add(getStoryName(i));
        }
        Spinner typeSpinner = (Spinner) findViewById(R.id.story_types);
        typeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // The spinner also reports its initial selection once laid out, which is what fills the
        // list and starts the service for the first type at launch; the launch test expects a
        // PLAY_ACTION start with position 0.
        typeSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showStoryType(position);
            }
        });

        Spinner sleepSpinner = (Spinner) findViewById(R.id.sleep_timer);
        // The selection is set before the listener is attached, but the initial selection is still
        // delivered to it later, hence the check inside the listener.
        sleepSpinner.setSelection(prefs.getInt("TIMER_DUR_FLAG", 0));
        sleepSpinner.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == prefs.getInt("TIMER_DUR_FLAG", 0)) {
                    return; //the stored choice, shown at start
                }
                // commit writes synchronously, so the service started next reads the new choice.
                // PlayerTest expects choice 2 to schedule an alarm about 30 minutes ahead, 0 to
                // clear alarms and 1 to stop after the current track.
                prefs.edit().putInt("TIMER_DUR_FLAG", position).commit();
                startService(new Intent(MainActivity.this, MyPlayBackService.class).setAction("ALARM_ACTION"));
            }
        });

        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ad rows sit where the position is a positive multiple of nativeAdRepeatPosition:
                // with 6, rows 6, 12, 18 and so on are ignored, while row 0 still plays.
                if (position % nativeAdRepeatPosition == 0 && position > 0) {
                    return; //ad slot
                }
                // The service resumes an existing player in place, so the loaded track is stopped first.
                sendCommand("COMMAND_STOP", playingPosition, false);
                // The new row index goes out as globalPosition, with story details attached since
                // a new track is being chosen.
                sendCommand("COMMAND_PLAY", position, true);
            }
        });

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any report nothing has played, so the story details are handed on.
                sendCommand(isPlaying ? "COMMAND_PAUSE" : "COMMAND_PLAY", playingPosition, playerState == null);
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand("COMMAND_STOP", playingPosition, false);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags seek. Progress set by stateReceiver arrives with fromUser
                    // false; without this check it would echo back as a seek on every report.
                    sendCommand("COMMAND_SEEK_TO", playingPosition, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports are received only between onResume and onPause; after returning, the screen
        // catches up on the next report.
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver,
                new IntentFilter("com.melvinor.broadcast.action.FROM_SERVICE"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        super.onPause();
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            playerState = extras.getString("PLAYER_STATE");
            // GLOBAL_POSITION is the list row the service is on and defaults to 0 when absent;
            // later commands target it.
            playingPosition = extras.getInt("GLOBAL_POSITION");
            isPlaying = extras.getBoolean("IS_PLAYING");
            int position = extras.getInt("PLAYER_POSITION_MILLS");
            // Defaults to 1 when the extra is absent, keeping the division below off zero.
            int duration = extras.getInt("PLAYER_TOTAL_DUR_MILLS", 1);
            // Times show in whole seconds; for example, 15000 of 60000 ms shows 15 / 60 s.
            status.setText(playerState + "  " + extras.getString("PLAYING_TRACK_NAME", "") + "  "
                    + position / 1000 + " / " + duration / 1000 + " s  " + extras.getString("CUSTOM_MESSAGE", ""));
            // Percent of the track, computed in long so that position times 100 cannot overflow
            // int; 15000 ms of 60000 gives 25.
            seekBar.setProgress((int) (position * 100L / duration));
            playPause.setText(isPlaying ? R.string.pause : R.string.play);
        }
    };

    /**
     * Every command carries the same extras, so the current seek bar progress travels with stops
     * and plays as well as seeks; globalPosition is a row index that counts any ad rows before it.
     */
    private void sendCommand(String command, int position, boolean setStoryDetails) {
        Intent intent = new Intent("com.melvinor.broadcast.action.TO_SERVICE");
        intent.putExtra("USER_COMMAND", command);
        intent.putExtra("globalPosition", position);
        intent.putExtra("SET_STORY_DETAILS", setStoryDetails);
        intent.putExtra("seek_to_progress", seekBar.getProgress());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fills tracks with the chosen type's list, an ad placeholder at every multiple of
     * nativeAdRepeatPosition, and hands the type to the service.
     */
    private void showStoryType(int spinnerPosition) {
        // spinnerPosition indexes storyTypes directly, matching the order in which names were
        // added to the spinner.
        JSONObject type = storyTypes.optJSONObject(spinnerPosition);
        JSONArray items = type.optJSONArray("tracks");
        tracks.clear();
        titles.clear();
        for (int i = 0; i < items.length(); i++) {
            // An ad goes in before a real track when the list size is a positive multiple of
            // nativeAdRepeatPosition. With 7 tracks and a value of 6, sizes 0 to 5 take tracks 1
            // to 6, the ad lands in row 6, and track 7 becomes row 7, eight rows in all. No ad
            // follows the last track.
            if (tracks.size() > 0 && tracks.size() % nativeAdRepeatPosition == 0) {
                StoryItem ad = new StoryItem();
                ad.setTitle("Ad");
                tracks.add(ad);
                titles.add(ad.getTitle());
            }
            JSONObject t = items.optJSONObject(i);
            StoryItem item = new StoryItem();
            // A missing title becomes an empty string, while the other fields fall back to null.
            item.setTitle(t.optString("title"));
            item.setCategory(t.optString("category", null));
            item.setLanguage(t.optString("language", null));
            item.setArtist(t.optString("artist", null));
            item.setAlbum(t.optString("album", null));
            item.setGenre(t.optString("genre", null));
            item.setYear(t.optString("year", null));
            item.setSource(t.optString("source", null));
            tracks.add(item);
            titles.add(item.getTitle());
        }
        // The adapter wraps titles itself, so changes to the list show only once it is notified.
        trackAdapter.notifyDataSetChanged();

        // Started after the list is rebuilt, each time a type is chosen, with the type's key
        // rather than its display name.
        startService(new Intent(this, MyPlayBackService.class).setAction("PLAY_ACTION")
                .putExtra("STORY_TYPE", type.optString("key"))
                .putExtra("SPINNER_POSITION", spinnerPosition));
    }

    private void loadStories() {
        try {
            Scanner in = new Scanner(getResources().openRawResource(R.raw.stories), "UTF-8");
            // The \A delimiter matches only the start of input, so next returns the whole resource
            // as one token; an empty resource makes next throw, which the catch turns into the
            // IllegalStateException.
            JSONObject data = new JSONObject(in.useDelimiter("\\A").next());
            in.close();
            storyTypes = data.getJSONArray("types");
            // Copied into preferences on every launch, replacing whatever was stored; if absent
            // from the file, it becomes an empty string.
            prefs.edit().putString("DYNAMIC_REPLACE_STR", data.optString("DYNAMIC_REPLACE_STR")).commit();
        } catch (Exception ex) {
            throw new IllegalStateException("res/raw/stories.json", ex);
        }
    }

    /**
     * True when the track was downloaded to the very path the service plays offline from.
     */
    static boolean isTrackDownloaded(String title, String storyType) {
        // For example, type CLASSICS and title Classic 2 give external storage plus
        // /SUNDAY_SUSPENSE/CLASSICS/Classic 2.mp3; the title goes into the path as is.
        return new File(Environment.getExternalStorageDirectory() + "/SUNDAY_SUSPENSE/" +
                storyType + "/" + title + ".mp3").exists();
    }

    static String getTrackSourceCode(String storyType) {
        // Matches the type key ignoring case and returns the first match's source; with no match,
        // or before any onCreate has loaded the types, it returns null.
        for (int i = 0; i < storyTypes.length(); i++) {
            if (storyTypes.optJSONObject(i).optString("key").equalsIgnoreCase(storyType)) {
                return storyTypes.optJSONObject(i).optString("source");
            }
        }
        return null;
    }

    static String getStoryName(int spinnerPosition) {
        return storyTypes.optJSONObject(spinnerPosition).optString("name");
    }

    /**
     * Supplies an empty onNothingSelected so each spinner listener above overrides only
     * onItemSelected.
     */
    private abstract static class Selection implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
