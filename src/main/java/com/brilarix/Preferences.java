/*
 * Settings screen that shows a PreferenceFragment, loaded from R.xml.preferences, under its own
 * toolbar. It also maps a stored orientation string to an ActivityInfo constant. While the screen
 * is shown, the volume keys control the music stream.
 */
package com.brilarix;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brilarix.lite.R;

/**
 * Opening this screen clears "show_messages_again". Leaving with Back calls
 * BrilarixActivity.resetShownMessages if the flag was switched on in the meantime.
 */
public class Preferences extends AppCompatActivity {
    @SuppressWarnings({"deprecation", "WeakerAccess"})
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    /**
     * The string is parsed as an int: 1 gives portrait, 2 landscape and 3 nosensor, and any other
     * number gives sensor landscape. A non-numeric string makes parseInt throw
     * NumberFormatException.
     */
    public static int parseScreenOrientation(String pb_orientation) {
        int activityInfoOrientation;
        switch (Integer.parseInt(pb_orientation)) {
            case 1: activityInfoOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
            case 2: activityInfoOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
            case 3: activityInfoOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR; break;
            default: activityInfoOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        return activityInfoOrientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_toolbar);
        Toolbar toolbar = findViewById(R.id.pref_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the flag is already false in storage before the fragment
        // is added below.
        editor.putBoolean("show_messages_again", false);
        editor.commit();
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsFragment()).commit();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the default back handling never runs; the flag
        // check happens only on this path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (prefs.getBoolean("show_messages_again", false)) {
                BrilarixActivity.resetShownMessages();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
