/*
 * Lets the user pick one effect and toggle a delay for the track whose index arrives in the
 * "track" extra, then returns a result to the caller. onCreate reads the starting effect and delay
 * flag from Effects, shows them on eight radio buttons and a checkbox, and wires listeners that
 * keep selectedEffect and delayEnabled current. Settings buttons select their effect and open the
 * Effects screen for that type. The OK menu item leads to saveAndExit, which hands changes to
 * Effects and saves them. Back and Up lead to confirmCancel, which may ask before reverting the
 * track to its starting effect.
 */
package com.brilarix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import com.brilarix.lite.R;

public class EffectSelector extends AppCompatActivity {

    /**
     * Kept so the anonymous dialog code can build with the activity as its context.
     */
    private final Context activityContext = this;

    // track to edit
    private int trackIndex;

    // effect that was selected initially
    private int initialEffect;

    // effect that's selected now
    private int selectedEffect;

    // delay effect state initially
    private boolean initialDelayEnabled;

    // delay effect is enabled now
    private boolean delayEnabled;

    // radio buttons for the selectable effects
    private AppCompatRadioButton[] radioButtons;

    // used to enable and disable delay effect
    private AppCompatCheckBox delayCheckBox;

    /**
     * Closes without saving; a confirmation dialog appears only when the effect choice, the delay
     * flag or Effects.hasChanges for this track differs from the start.
     */
    private void confirmCancel() {

        // check if track effect is unchanged

        if (selectedEffect == initialEffect && !Effects.hasChanges(trackIndex) &&
                delayEnabled == initialDelayEnabled) {

            // Even an untouched cancel returns offlineEffectChanged=false, so the caller always
            // finds the extra on a cancel result.
            Intent result = new Intent();
            result.putExtra("offlineEffectChanged", false);
            setResult(RESULT_CANCELED, result);

            finish();

        } else {

            // show confirmation dialog

            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setTitle(R.string.cancel);
            builder.setMessage(R.string.confirm_cancel);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only the Yes path restores the starting effect through Effects; No (null
                    // listener) just dismisses the dialog and leaves the screen open.
                    Effects.revertTrack(trackIndex, initialEffect);

                    Intent result = new Intent();
                    result.putExtra("offlineEffectChanged", false);
                    setResult(RESULT_CANCELED, result);

                    finish();
                }
            });

            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
    }

    /**
     * Sets change when any edit exists, effectChange when the chosen effect differs from the start
     * or Effects reports it changed for this track, and delayChange when the checkbox differs.
     * Example: same effect, only delay toggled, gives change=true, effectChange=false,
     * delayChange=true, so the track is saved and the result is RESULT_CANCELED with
     * offlineEffectChanged=true.
     */
    private void saveAndExit() {

        boolean change = false;

        boolean effectChange = false;

        if (selectedEffect != initialEffect) {
            change = true;
            effectChange = true;
        }

        if (Effects.hasEffectChanged(trackIndex, selectedEffect)) {
            change = true;
            effectChange = true;
        }

        if (Effects.hasChanges(trackIndex)) {
            change = true;
        }

        boolean delayChange = false;

        if (delayEnabled != initialDelayEnabled) {
            change = true;
            delayChange = true;
        }

        // The selected effect and delay flag are handed to Effects before saveTrack(trackIndex) is
        // called; with no change nothing is passed to Effects.
        if (change) {

            // apply effect settings

            Effects.setAppliedEffect(selectedEffect);

            Effects.setDelayEffect(delayEnabled);

            Effects.saveTrack(trackIndex);
        }

        // RESULT_OK carries no extras; callers read offlineEffectChanged only on RESULT_CANCELED.
        if (effectChange) {
            // effect changed

            setResult(RESULT_OK, new Intent());
            finish();

        } else {
            // no effect change, but maybe delay effect checkbox changed

            Intent result = new Intent();
            result.putExtra("offlineEffectChanged", delayChange);
            setResult(RESULT_CANCELED, result);

            finish();
        }
    }

    /**
     * Unchecks all eight buttons, then checks the one for effectType; an unmapped type lands on
     * button 0, but selectedEffect still stores the raw type.
     */
    private void selectEffect(int effectType) {

        // check the radio button for the effect

        for (int i = 0; i < 8; ++i) {
            radioButtons[i].setChecked(false);
        }

        radioButtons[effectToButtonIndex(effectType)].setChecked(true);
        selectedEffect = effectType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_selector);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The track index comes in as the "track" extra.
        trackIndex = bundle.getInt("track");

        // set up toolbar

        Toolbar myToolbar = findViewById(R.id.effect_selector_toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // The bar title reads as the effects string, " - ", then the track name from
            // BrilarixActivity.
            String name = BrilarixActivity.getTrackName(trackIndex);
            getSupportActionBar().setTitle(getResources().getString(R.string.effects) + " - " + name);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Effects.loadTrack supplies the starting effect for this track, which both the initial
        // and the current choice start from.
        initialEffect = Effects.loadTrack(trackIndex);
        selectedEffect = initialEffect;

        // load delay setting

        initialDelayEnabled = Effects.isPrevDelayEffect();
        delayEnabled = initialDelayEnabled;

        // Array order must match effectToButtonIndex and buttonIndexToEffect: index 5 is tremolo
        // (type 6), because type 5 is the delay, which uses the checkbox instead.
        radioButtons = new AppCompatRadioButton[8];
        radioButtons[0] = findViewById(R.id.radio_no_effect);
        radioButtons[1] = findViewById(R.id.radio_reverb);
        radioButtons[2] = findViewById(R.id.radio_chorus);
        radioButtons[3] = findViewById(R.id.radio_distortion);
        radioButtons[4] = findViewById(R.id.radio_flanger);
        radioButtons[5] = findViewById(R.id.radio_tremolo);
        radioButtons[6] = findViewById(R.id.radio_walkie_talkie);
        radioButtons[7] = findViewById(R.id.radio_auto_tune);

        radioButtons[effectToButtonIndex(initialEffect)].setChecked(true);

        // initialize radio button listener

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unchecks every button other than the clicked one itself, so at most the clicked
                // button stays checked, and records its effect type.
                for (int i = 0; i < 8; ++i) {

                    if (v == radioButtons[i]) {
                        selectedEffect = buttonIndexToEffect(i);
                    } else {
                        radioButtons[i].setChecked(false);
                    }
                }
            }
        };

        // set radio button listeners

        for (int i = 0; i < 8; ++i) {
            radioButtons[i].setOnClickListener(listener);
        }

        // initialize delay checkbox

        delayCheckBox = findViewById(R.id.checkbox_delay);
        delayCheckBox.setChecked(initialDelayEnabled);

        delayCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the checkbox after the click has toggled it, so delayEnabled matches what
                // is shown.
                delayEnabled = delayCheckBox.isChecked();
            }
        });

        // settings buttons, sized from the settings icon

        Bitmap icon = AppUtils.drawableToBitmap(this, R.drawable.ic_settings_white);
        // Every settings button gets a box twice the icon's width and height.
        LinearLayout.LayoutParams settingsLayout = new LinearLayout.LayoutParams(icon.getWidth() * 2, icon.getHeight() * 2);

        ImageButton reverbSettings = findViewById(R.id.settings_reverb);
        reverbSettings.setLayoutParams(settingsLayout);

        reverbSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // select reverb effect
                selectEffect(1);

                Intent intent = new Intent(EffectSelector.this, Effects.class);
                // The type extra uses the effect numbering, not the button index (tremolo below
                // sends 6).
                intent.putExtra("type", 1);
                intent.putExtra("track", trackIndex);
                startActivity(intent);
            }
        });

        ImageButton chorusSettings = findViewById(R.id.settings_chorus);
        chorusSettings.setLayoutParams(settingsLayout);

        chorusSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // select chorus effect
                selectEffect(2);

                Intent intent = new Intent(EffectSelector.this, Effects.class);
                intent.putExtra("type", 2);
                intent.putExtra("track", trackIndex);
                startActivity(intent);
            }
        });

        ImageButton distortionSettings = findViewById(R.id.settings_distortion);
        distortionSettings.setLayoutParams(settingsLayout);

        distortionSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // select distortion effect
                selectEffect(3);

                Intent intent = new Intent(EffectSelector.this, Effects.class);
                intent.putExtra("type", 3);
                intent.putExtra("track", trackIndex);
                startActivity(intent);
            }
        });

        ImageButton flangerSettings = findViewById(R.id.settings_flanger);
        flangerSettings.setLayoutParams(settingsLayout);

        flangerSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // select flanger effect
                selectEffect(4);

                Intent intent = new Intent(EffectSelector.this, Effects.class);
                intent.putExtra("type", 4);
                intent.putExtra("track", trackIndex);
                startActivity(intent);
            }
        });

        ImageButton tremoloSettings = findViewById(R.id.settings_tremolo);
        tremoloSettings.setLayoutParams(settingsLayout);

        tremoloSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // select tremolo effect
                selectEffect(6);

                Intent intent = new Intent(EffectSelector.this, Effects.class);
                intent.putExtra("type", 6);
                intent.putExtra("track", trackIndex);
                startActivity(intent);
            }
        });

        ImageButton walkieTalkieSettings = findViewById(R.id.settings_walkie_talkie);
        walkieTalkieSettings.setLayoutParams(settingsLayout);

        walkieTalkieSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // select walkie talkie effect
                selectEffect(7);

                Intent intent = new Intent(EffectSelector.this, Effects.class);
                intent.putExtra("type", 7);
                intent.putExtra("track", trackIndex);
                startActivity(intent);
            }
        });

        ImageButton autoTuneSettings = findViewById(R.id.settings_auto_tune);
        autoTuneSettings.setLayoutParams(settingsLayout);

        autoTuneSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // select auto-tune effect
                selectEffect(8);

                Intent intent = new Intent(EffectSelector.this, Effects.class);
                intent.putExtra("type", 8);
                intent.putExtra("track", trackIndex);
                startActivity(intent);
            }
        });

        ImageButton delaySettings = findViewById(R.id.settings_delay);
        delaySettings.setLayoutParams(settingsLayout);

        delaySettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sends type 5 and, unlike the effect buttons, does not change the selected radio
                // button.
                Intent intent = new Intent(EffectSelector.this, Effects.class);
                intent.putExtra("type", 5);
                intent.putExtra("track", trackIndex);
                startActivity(intent);
            }
        });

        LinearLayout placeHolder = findViewById(R.id.placeholder);
        // Given the same size as a settings button, so it takes up the same space.
        placeHolder.setLayoutParams(settingsLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consuming Back and returning true routes it through confirmCancel rather than the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.ok_menu_ok) {
            saveAndExit();
            return true;

        } else if (id == android.R.id.home) {
            confirmCancel();
            return true;
        }

        // False leaves other menu items to any further handling.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Turns an effect type into its radio button position: 0 to 4 keep their value, 6, 7 and 8
     * become 5, 6 and 7. Any other value, 5 included, falls to 0, the no-effect button.
     */
    private int effectToButtonIndex(int effectType) {

        switch (effectType) {

            default:
                return 0;

            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            case 4:
                return 4;

            case 6:
                return 5;

            case 7:
                return 6;

            case 8:
                return 7;
        }
    }

    /**
     * Inverse of effectToButtonIndex for indices 0 to 7, e.g. index 5 gives type 6; any other
     * index gives 0.
     */
    private int buttonIndexToEffect(int index) {

        switch (index) {

            default:
            case 0:
                return 0;

            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            case 4:
                return 4;

            case 5:
                return 6;

            case 6:
                return 7;

            case 7:
                return 8;
        }
    }
}
