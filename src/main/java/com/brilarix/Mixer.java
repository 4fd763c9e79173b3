/*
 * Runs an eight-track mixer screen where each track has a mute box, a pan bar and a level bar,
 * alongside a master volume bar and a seekable preview player with left and right level meters.
 * Pan, level and master values live in static fields, so playback code can read the current
 * settings through getLevelGains, getMasterGain and getPans while the user moves the controls.
 * onCreate loads pans from Panorama.ini, levels from each track's peak dB and the master volume
 * from Mixer.ini, then attaches listeners that keep those statics in step with the bars. A
 * main-looper Handler receives position and meter messages from playback. OK saves changed values
 * and finishes, while back or home finishes with RESULT_CANCELED, asking first if anything
 * changed.
 */
package com.brilarix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class Mixer extends AppCompatActivity{

	private TextView masterLabel;
	private SeekBar masterSeekBar;
	/**
	 * Per-track view arrays are indexed 0..7 to match the eight track rows and are filled by
	 * findViewById in onCreate.
	 */
	private final TextView[] titles = new TextView[8];
	private TextView[] levelLabels = new TextView[8];
	private AppCompatCheckBox[] muteBoxes = new AppCompatCheckBox[8];
	private TextView[] panLabels = new TextView[8];
	private SeekBar[] panSeekBars = new SeekBar[8];
	private SeekBar playerSeekBar;
	private SeekBar[] levelSeekBars = new SeekBar[8];
	private Handler handler;
	private final Context context = this;
	private boolean playing = false;
	/**
	 * Current pan per track in percent, from -100 (left) to 100 (right).
	 */
	private static int[] pans = new int[8];
	/**
	 * Pans as read from Panorama.ini when the screen opened; hasPanChanges compares against these.
	 */
	private static int[] savedPans = new int[8];
	/**
	 * Track level reported by BrilarixActivity.getTrackLevel at open; saveAndExit and
	 * getEffectiveLevel add the user's delta to it.
	 */
	private static int[] baseLevels = new int[8];
	/**
	 * Peak level at open in tenths of a dB; levels minus this value is the user's adjustment, so
	 * an untouched bar gives a delta of 0 and a gain of 1.
	 */
	private static int[] originalLevels = new int[8];
	/**
	 * Current level bar value in tenths of a dBFS.
	 */
	private static int[] levels = new int[8];
	/**
	 * Set per track by hasLevelChanges; only missing-free tracks whose level moved are true.
	 */
	private static boolean[] changed = new boolean[8];
	// master volume in tenths of a dB
	private static int masterVolume;
	/**
	 * Master volume as loaded from Mixer.ini, the baseline for hasMasterChanged.
	 */
	private static int savedMasterVolume;
	/**
	 * Linear gain matching masterVolume, e.g. -60 tenths gives 10^(-60/200) ≈ 0.501.
	 */
	private static float masterGain;
	private ImageButton playPauseButton = null;
	private LevelIndicator leftIndicator;
	private LevelIndicator rightIndicator;
	private AdBanner adBanner;
	
	/**
	 * All eight pan bars share this listener; it finds the track by matching view ids and fires on
	 * programmatic setProgress calls as well as on touches.
	 */
	private SeekBar.OnSeekBarChangeListener panListener = new SeekBar.OnSeekBarChangeListener(){

		public void onProgressChanged (SeekBar seekBar, int progress,  boolean fromUser){
			for (int i = 0; i < 8; i++){
				if (seekBar.getId() == panSeekBars[i].getId()){
					onPanChanged(i);
					break;
				}
			}
		}

		public void onStartTrackingTouch (SeekBar seekBar){

		}

		public void onStopTrackingTouch (SeekBar seekBar){

		}

	};

	/**
	 * Converts the bar to a pan and refreshes the label, e.g. progress 7 gives (7-10)*10 = -30,
	 * shown as 30% left.
	 */
	private void onPanChanged(int trackIndex){
		// seek bar 0..20 maps to -100..100 percent
		int pan = (panSeekBars[trackIndex].getProgress() - 10) * 10;
		updatePanLabel(trackIndex, pan);
		pans[trackIndex] = pan;
	}
	
	/**
	 * Muting restarts playback rather than toggling live: the player is stopped, the mute state
	 * and the main screen's track view are updated, and playback resumes from the player bar's
	 * current position.
	 */
	private CompoundButton.OnCheckedChangeListener muteListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			for (int i = 0; i < 8; i++){
				if (buttonView.getId() == muteBoxes[i].getId()){
					// Captured before stopPlayback clears playing, so playback only restarts if it
					// was running.
					boolean wasPlaying = playing;
					if (playing)
						stopPlayback();
					TrackState.setMuted(i, isChecked);
					BrilarixActivity.trackViews[i].refresh();
					BrilarixActivity.trackViews[i].redraw();
					if (wasPlaying){
						startPlayback(playerSeekBar.getProgress());
					}
					break;
				}
			}
		}
	};

	/**
	 * Shared by all eight level bars and uses the same id lookup as the pan listener.
	 */
	private SeekBar.OnSeekBarChangeListener levelListener = new SeekBar.OnSeekBarChangeListener(){

		public void onProgressChanged (SeekBar seekBar, int progress,  boolean fromUser){
			for (int i = 0; i < 8; i++){
				if (seekBar.getId() == levelSeekBars[i].getId()){
					onLevelChanged(i);
					break;
				}
			}
		}

		public void onStartTrackingTouch (SeekBar seekBar){

		}

		public void onStopTrackingTouch (SeekBar seekBar){

		}

	};

	/**
	 * Every move recomputes masterVolume and masterGain inside updateMasterLabel, so getMasterGain
	 * follows the bar while playing.
	 */
	private SeekBar.OnSeekBarChangeListener masterListener = new SeekBar.OnSeekBarChangeListener(){

		public void onProgressChanged (SeekBar seekBar, int progress,  boolean fromUser){
			updateMasterLabel();
		}

		public void onStartTrackingTouch (SeekBar seekBar){

		}

		public void onStopTrackingTouch (SeekBar seekBar){

		}

	};

	/**
	 * Seeking pauses playback during the drag and restarts at the released position.
	 */
	private SeekBar.OnSeekBarChangeListener playerListener = new SeekBar.OnSeekBarChangeListener(){

		// Carries the play state from touch start to touch end.
		private boolean wasPlaying;

		// Intermediate positions are ignored; only the position at release is used.
		public void onProgressChanged (SeekBar seekBar, int progress,  boolean fromUser){

		}

		public void onStartTrackingTouch (SeekBar seekBar){
			wasPlaying = playing;
			if (playing)
				stopPlayback();
		}

		public void onStopTrackingTouch (SeekBar seekBar){
			if (wasPlaying){
				startPlayback(playerSeekBar.getProgress());
			}
		}

	};

	/**
	 * The bar is offset by 400, e.g. progress 340 gives -60 tenths, which is -6.0 dBFS.
	 */
	private void onLevelChanged(int trackIndex){
		levels[trackIndex] = levelSeekBars[trackIndex].getProgress() - 400;
		updateLevelLabel(trackIndex, levels[trackIndex]);
	}

	/**
	 * Colors the label by level: -4 dB or lower is green, above -4 up to -2 is yellow, and
	 * anything higher is red. Missing tracks skip coloring and keep the gray set in onCreate; for
	 * example, value -30 gives -3.0 and yellow.
	 */
	private void updateLevelLabel(int trackIndex, int value){
		float db = (float)value / 10f;
		if (TrackState.isMissing(trackIndex) == false){
			if (db <= -4f) {
				levelLabels[trackIndex].setTextColor(ContextCompat.getColor(BrilarixActivity.getInstance(), R.color.green));
			}
			else if (db <= -2f) {
				levelLabels[trackIndex].setTextColor(ContextCompat.getColor(BrilarixActivity.getInstance(), R.color.yellow));
			}
			else {
				levelLabels[trackIndex].setTextColor(ContextCompat.getColor(BrilarixActivity.getInstance(), R.color.red));
			}
		}
		// %+.1f always prints a sign, so 0 is shown as +0.0.
		levelLabels[trackIndex].setText(getResources().getString(R.string.level) + ": " + String.format("%+.1f", db) + " dBFS");
	}
	
	/**
	 * Shows the magnitude followed by a side word, e.g. -30 becomes 30% with the left string, and
	 * 0 becomes the centered string.
	 */
	private void updatePanLabel(int trackIndex, int value){
		if (value == 0)
			panLabels[trackIndex].setText(getResources().getString(R.string.pan) + ": " + getResources().getString(R.string.centered));
		else if (value < 0){
			panLabels[trackIndex].setText(getResources().getString(R.string.pan) + ": " + Integer.toString(-value) + "% " + getResources().getString(R.string.left));
		}
		else {
			panLabels[trackIndex].setText(getResources().getString(R.string.pan) + ": " + Integer.toString(value) + "% " + getResources().getString(R.string.right));
		}
	}

	private void updateMasterLabel(){
		// Each bar step is 5 tenths (0.5 dB) centered on progress 40, e.g. progress 28 gives
		// (28-40)*5 = -60, shown as -6.0 dB.
		masterVolume = (masterSeekBar.getProgress() - 40) * 5;
		float db = (float)masterVolume / 10f;
		masterLabel.setText(getResources().getString(R.string.master_volume) + ": " + String.format("%+.1f", db) + " dB");
		// tenths of a dB to linear amplitude gain
		masterGain = (float)java.lang.Math.pow(10, masterVolume / 200.0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		this.getMenuInflater().inflate(R.menu.mixer_menu, menu);
		return true;
	}

	/**
	 * Puts the meters into active mode, reads the mixer_stereo (default true) and preamp (default
	 * "0") preferences, and prepares the shared player with this activity's handler so position
	 * and meter messages come back here.
	 */
	private void startPlayback(int startFrame){
		PlaybackState player = BrilarixActivity.trackPlayer;
		leftIndicator.configure(1);
		rightIndicator.configure(1);
		leftIndicator.invalidate();
		rightIndicator.invalidate();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean stereoPlayback = sharedPref.getBoolean("mixer_stereo", true);
		int preamp = Preferences.parseScreenOrientation(sharedPref.getString("preamp", "0"));
		int result = player.prepare(false, 0, 0, null, handler, false, startFrame, 0, 0, stereoPlayback, true, false, preamp);
		// Set before the result check; a result of 1 reverts it, resets the button icon and shows
		// a toast saying no track is playable.
		playing = true;
		if (result == 1){
			playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
			playing = false;
			Toast toast = Toast.makeText(getApplicationContext(), R.string.no_playable_track, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Stops the shared player and switches the meters back to idle mode; cancel and saveAndExit
	 * call it even when nothing is playing.
	 */
	private void stopPlayback(){
		PlaybackState.stop();
		playing = false;
		leftIndicator.configure(0);
		rightIndicator.configure(0);
		leftIndicator.invalidate();
		rightIndicator.invalidate();
	}
	
	/**
	 * Every menu selection stops playback first, including items that fall through and return
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (playing){
			playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
			stopPlayback();
		}
		if (item.getItemId() == R.id.mixer_menu_ok){
			saveAndExit();
			return true;
		}
		else if (item.getItemId() == R.id.mixer_menu_preferences){
	        startActivity(new Intent(this, Preferences.class));
			return true;
		}
		else if (item.getItemId() == android.R.id.home){
			cancel();
			return true;
		}
		else{
			return false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mixer);

        adBanner = new AdBanner(this, 1);
        adBanner.setConsent(ConsentHelper.consentStatusCode());

		// Runs on the main looper, so messages posted from playback update views on the UI thread.
		// what 0 carries the frame position in arg1 and stops at the bar's end or when
		// PlaybackState.finished is set; any other what carries left and right peaks in arg1/arg2,
		// which division by 32767, the largest 16-bit sample, scales to about 0..1.
		this.handler = new Handler(Looper.getMainLooper()){

			@Override
			public void handleMessage(Message message){
				if (message.what == 0){
					playerSeekBar.setProgress(message.arg1);
					if ((message.arg1 >= playerSeekBar.getMax()) || PlaybackState.finished){
						stopPlayback();
						playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
					}
				}
				else{
					leftIndicator.setLevelLinear((float)message.arg1 / 32767f);
					rightIndicator.setLevelLinear((float)message.arg2 / 32767f);
					leftIndicator.invalidate();
					rightIndicator.invalidate();
				}
			}

		};
		Toolbar myToolbar = this.findViewById(R.id.mixer_toolbar);
		this.setSupportActionBar(myToolbar);
		this.getSupportActionBar().setTitle(this.getResources().getString(R.string.mixer));
		if (this.getSupportActionBar() != null){
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);   
			this.getSupportActionBar().setHomeButtonEnabled(true);        
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		masterSeekBar = this.findViewById(R.id.mixer_seekBar_master);
		masterLabel = this.findViewById(R.id.mixer_text_master);
		this.titles[0] = this.findViewById(R.id.mixer_text_title1);
		this.titles[1] = this.findViewById(R.id.mixer_text_title2);
		this.titles[2] = this.findViewById(R.id.mixer_text_title3);
		this.titles[3] = this.findViewById(R.id.mixer_text_title4);
		this.titles[4] = this.findViewById(R.id.mixer_text_title5);
		this.titles[5] = this.findViewById(R.id.mixer_text_title6);
		this.titles[6] = this.findViewById(R.id.mixer_text_title7);
		this.titles[7] = this.findViewById(R.id.mixer_text_title8);
		muteBoxes[0] = this.findViewById(R.id.mixer_checkbox_mute1);
		muteBoxes[1] = this.findViewById(R.id.mixer_checkbox_mute2);
		muteBoxes[2] = this.findViewById(R.id.mixer_checkbox_mute3);
		muteBoxes[3] = this.findViewById(R.id.mixer_checkbox_mute4);
		muteBoxes[4] = this.findViewById(R.id.mixer_checkbox_mute5);
		muteBoxes[5] = this.findViewById(R.id.mixer_checkbox_mute6);
		muteBoxes[6] = this.findViewById(R.id.mixer_checkbox_mute7);
		muteBoxes[7] = this.findViewById(R.id.mixer_checkbox_mute8);
		this.panLabels[0] = this.findViewById(R.id.mixer_text_pan1);
		this.panLabels[1] = this.findViewById(R.id.mixer_text_pan2);
		this.panLabels[2] = this.findViewById(R.id.mixer_text_pan3);
		this.panLabels[3] = this.findViewById(R.id.mixer_text_pan4);
		this.panLabels[4] = this.findViewById(R.id.mixer_text_pan5);
		this.panLabels[5] = this.findViewById(R.id.mixer_text_pan6);
		this.panLabels[6] = this.findViewById(R.id.mixer_text_pan7);
		this.panLabels[7] = this.findViewById(R.id.mixer_text_pan8);
		this.panSeekBars[0] = this.findViewById(R.id.mixer_seekBar_pan1);
		this.panSeekBars[1] = this.findViewById(R.id.mixer_seekBar_pan2);
		this.panSeekBars[2] = this.findViewById(R.id.mixer_seekBar_pan3);
		this.panSeekBars[3] = this.findViewById(R.id.mixer_seekBar_pan4);
		this.panSeekBars[4] = this.findViewById(R.id.mixer_seekBar_pan5);
		this.panSeekBars[5] = this.findViewById(R.id.mixer_seekBar_pan6);
		this.panSeekBars[6] = this.findViewById(R.id.mixer_seekBar_pan7);
		this.panSeekBars[7] = this.findViewById(R.id.mixer_seekBar_pan8);
		this.levelLabels[0] = this.findViewById(R.id.mixer_text_level1);
		this.levelLabels[1] = this.findViewById(R.id.mixer_text_level2);
		this.levelLabels[2] = this.findViewById(R.id.mixer_text_level3);
		this.levelLabels[3] = this.findViewById(R.id.mixer_text_level4);
		this.levelLabels[4] = this.findViewById(R.id.mixer_text_level5);
		this.levelLabels[5] = this.findViewById(R.id.mixer_text_level6);
		this.levelLabels[6] = this.findViewById(R.id.mixer_text_level7);
		this.levelLabels[7] = this.findViewById(R.id.mixer_text_level8);
		this.levelSeekBars[0] = this.findViewById(R.id.mixer_seekBar_level1);
		this.levelSeekBars[1] = this.findViewById(R.id.mixer_seekBar_level2);
		this.levelSeekBars[2] = this.findViewById(R.id.mixer_seekBar_level3);
		this.levelSeekBars[3] = this.findViewById(R.id.mixer_seekBar_level4);
		this.levelSeekBars[4] = this.findViewById(R.id.mixer_seekBar_level5);
		this.levelSeekBars[5] = this.findViewById(R.id.mixer_seekBar_level6);
		this.levelSeekBars[6] = this.findViewById(R.id.mixer_seekBar_level7);
		this.levelSeekBars[7] = this.findViewById(R.id.mixer_seekBar_level8);

		// The file is read into two separate arrays, so later edits to pans leave savedPans as the
		// baseline for change detection.
		readPanoramaIni(pans);
		readPanoramaIni(savedPans);
		for (int i = 0; i < 8; i ++){
			// Inverse of onPanChanged, e.g. pan -30 gives -3+10 = 7. It runs before the listener
			// is attached, so onPanChanged is called explicitly below to set the label.
			panSeekBars[i].setProgress((pans[i] / 10) + 10);
			panSeekBars[i].setOnSeekBarChangeListener(panListener);
			String title = BrilarixActivity.getTrackName(i);
			// Tracks without content get an empty marker in the title, disabled controls and gray
			// text.
			if (TrackState.isMissing(i)){
				title += " (" + getResources().getString(R.string.empty) + ")";
				muteBoxes[i].setEnabled(false);
				panSeekBars[i].setEnabled(false);
				levelSeekBars[i].setEnabled(false);
				levelLabels[i].setTextColor(Color.GRAY);
				panLabels[i].setTextColor(Color.GRAY);
				titles[i].setTextColor(Color.GRAY);
			}
			titles[i].setText(title);
			muteBoxes[i].setChecked(TrackState.isMuted(i));
			muteBoxes[i].setOnCheckedChangeListener(muteListener);
			onPanChanged(i);
			// Converts the peak dB to tenths, truncating toward zero, e.g. -6.37 dB becomes -63.
			originalLevels[i] = (int)(TrackState.getPeakDb(i) * 10f);
			levels[i] = originalLevels[i];
			baseLevels[i] = BrilarixActivity.getTrackLevel(i);
			// Set before the listener is attached; onLevelChanged then re-reads levels from the
			// bar and draws the label.
			levelSeekBars[i].setProgress(levels[i] + 400);
			levelSeekBars[i].setOnSeekBarChangeListener(levelListener);
			onLevelChanged(i);
		}
		loadMasterVolume();
		// Inverse of updateMasterLabel's mapping, e.g. -60 tenths gives -60/5+40 = 28.
		this.masterSeekBar.setProgress((masterVolume / 5) + 40);
		this.masterSeekBar.setOnSeekBarChangeListener(masterListener);
		this.updateMasterLabel();
		
		// Multiplies the longest track duration by the sample rate and divides by 1000 to get
		// frames, e.g. 2000 and 44100 give 88200 frames.
		int maxFrames = (int)((float)TrackState.getMaxDuration() * BrilarixActivity.sampleRate / 1000f);
		playerSeekBar = this.findViewById(R.id.mixer_seekbar_player);
		playerSeekBar.setMax(maxFrames);
		playerSeekBar.setOnSeekBarChangeListener(playerListener);
		playPauseButton = this.findViewById(R.id.mixer_button_play_pause);
		// Play only starts before the end of the bar; at the end the button does nothing until the
		// user seeks back.
		playPauseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				if (playing){
					playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
					stopPlayback();
				}
				else{
					int max = playerSeekBar.getMax();
					int currentPosition = playerSeekBar.getProgress();
					if (currentPosition < max){
						playPauseButton.setImageResource(R.drawable.ic_pause_white_36dp);
						startPlayback(currentPosition);
					}
				}
			}

		});
		// Shows a non-cancelable tip dialog; ticking the checkbox before OK turns the tip off for
		// later visits.
		if (BrilarixActivity.shouldShowPerformanceTip()){
			final ScrollView scrollView = new ScrollView(this);
			scrollView.setPadding(0, AppUtils.dpToPx(this, 10f), 0, AppUtils.dpToPx(this, 10f));
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(AppUtils.dpToPx(this, 20f), AppUtils.dpToPx(this, 10f), AppUtils.dpToPx(this, 20f), AppUtils.dpToPx(this, 10f));
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView message = new TextView(this);
			message.setPadding(AppUtils.dpToPx(this, 5f), AppUtils.dpToPx(this, 5f), AppUtils.dpToPx(this, 20f), AppUtils.dpToPx(this, 15f));
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			message.setTextColor(context.getResources().getColor(R.color.primary_text));
			message.setGravity(Gravity.START);
			message.setText(R.string.performance_tip);
			final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
			dontShowAgain.setPadding(0, 0, 0, 0);
			dontShowAgain.setText(R.string.dont_show_again);
			dontShowAgain.setChecked(false);
			layout.addView(message);
			layout.addView(dontShowAgain);
			scrollView.addView(layout);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.info);
			builder.setView(scrollView);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which){
						if (dontShowAgain.isChecked())
							BrilarixActivity.setShowPerformanceTip(false);
					}

				});
			builder.show();
		}
		leftIndicator = findViewById(R.id.level_indicator_left);
		rightIndicator = findViewById(R.id.level_indicator_right);
	}

	/**
	 * Leaving the screen stops playback and resets the button icon.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if (playing){
			playPauseButton.setImageResource(R.drawable.ic_play_white_36dp);
			stopPlayback();
		}
	}

	/**
	 * Reloads the ad banner after rotation or other configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
        adBanner.loadBanner();
	}


	/**
	 * Back goes through cancel so unsaved edits can be confirmed instead of the activity just
	 * finishing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			cancel();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Finishes at once when nothing differs from the loaded values; otherwise it asks, and
	 * answering no keeps the screen open. Calling hasLevelChanges here also refreshes the changed
	 * flags.
	 */
	private void cancel(){
		stopPlayback();
		boolean confirm = hasPanChanges() || hasLevelChanges() || hasMasterChanged();
		if (!confirm){
			Intent intent = new Intent();
			this.setResult(Activity.RESULT_CANCELED, intent);
			this.finish();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.cancel);
			builder.setMessage(R.string.confirm_cancel);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){

						Intent intent = new Intent();
						setResult(Activity.RESULT_CANCELED, intent);
						finish();
					}
				});
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	}

	// also records which tracks changed in the changed flags
	private boolean hasLevelChanges(){
		// Missing tracks never count as changed, even if their level value differs.
		boolean levelChanged = false;
		for (int i = 0; i < 8; i++){
			if ((levels[i] != originalLevels[i]) && (TrackState.isMissing(i) == false)){
				changed[i] = true;
				levelChanged = true;
			}
			else
				changed[i] = false;
		}
		return levelChanged;
	}

	private boolean hasMasterChanged(){
		return masterVolume != savedMasterVolume;
	}

	/**
	 * Returns on the first non-missing track whose pan differs from the loaded value.
	 */
	private boolean hasPanChanges(){
		for (int i = 0; i < 8; i++){
			if ((pans[i] != savedPans[i]) && (TrackState.isMissing(i) == false))
				return true;
		}
		return false;
	}

	/**
	 * Mixer.ini is written whenever the master changed, independent of the result code, so a
	 * master-only change is saved but still finishes with RESULT_CANCELED. A changed pan rewrites
	 * all eight entries, and each changed level is stored as base plus delta, e.g. base 100,
	 * original -63 and current -40 store 123.
	 */
	private void saveAndExit(){
		stopPlayback();
		if (hasMasterChanged())
			writeMixerIni();
		boolean panChanged = hasPanChanges();
		boolean levelChanged = hasLevelChanges();
		if (panChanged || levelChanged){
			if (panChanged)
				writePanoramaIni(pans);
			if (levelChanged){
				for (int i = 0; i < 8; i++){
					if (changed[i]){
						BrilarixActivity.setTrackLevel(i, baseLevels[i] + levels[i] - originalLevels[i]);
					}
				}
			}
			Intent intent = new Intent();
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
		else{
			Intent intent = new Intent();
			this.setResult(Activity.RESULT_CANCELED, intent);
			this.finish();
		}
	}

	/**
	 * Locks the same class monitor as the static synchronized getters and converts each
	 * tenths-of-a-dB delta to linear gain, e.g. +20 gives 10^0.1 ≈ 1.259.
	 */
	public static float[] getLevelGains(){
		synchronized (Mixer.class){
			float[] result = new float[8];
			for (int i = 0; i < 8; i ++){
				result[i] = (float)java.lang.Math.pow(10, (double)(levels[i] - originalLevels[i]) / 200.0);
			}
			return result;
		}
	}

	public static synchronized float getMasterGain(){
		return masterGain;
	}

	/**
	 * Returns the live array itself, so callers see later pan moves without calling again.
	 */
	public static synchronized int[] getPans(){
		return pans;
	}

	/**
	 * Overwrites the file with one integer per line in track order, the format readPanoramaIni
	 * parses.
	 */
	public static void writePanoramaIni(int[] positions){
		File panoramaIni = new File(BrilarixActivity.getProjectPath() + "Panorama.ini");
		FileOutputStream outputStream = null;
		OutputStreamWriter streamWriter = null;
		try{
			outputStream = new FileOutputStream(panoramaIni);
			streamWriter = new OutputStreamWriter(outputStream);
			for (int i = 0; i < positions.length; i ++){
				streamWriter.write(Integer.toString(positions[i]) + "\n");
			}
			streamWriter.flush();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		finally{
			try{
				streamWriter.close();
				outputStream.close();
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills the given array from the project's pan file. With no file every track stays at 0
	 * (centered); unparsable lines become 0, values are clamped to -100..100 (e.g. 150 becomes
	 * 100), and extra lines are ignored while missing ones leave 0.
	 */
	public static void readPanoramaIni(int[] panPositions){
		File panoramaIni = new File(BrilarixActivity.getProjectPath() + "Panorama.ini");
		int i = 0;
		Arrays.fill(panPositions, 0);
		if (!panoramaIni.exists())
			return;
		String[] lines = BrilarixActivity.readLines(panoramaIni);
		while ((i < lines.length) && (i < panPositions.length))
		{
			try
			{
				panPositions[i] = Integer.parseInt(lines[i]);
			}
			catch (Exception ex)
			{
				panPositions[i] = 0;
			}
			finally
			{
				panPositions[i] = Math.max(-100, panPositions[i]);
				panPositions[i] = Math.min(panPositions[i], 100);
			}
			i += 1;
		}
	}
	
	/**
	 * Reflects the last hasLevelChanges call, which happens in cancel and saveAndExit.
	 */
	public static boolean[] getChangedFlags(){
		return changed;
	}
	
	/**
	 * Sets both the live and the baseline master volume and recomputes the gain, so a fresh load
	 * counts as unchanged.
	 */
	public static void loadMasterVolume(){
		readMixerIni();
		savedMasterVolume = masterVolume;
		masterGain = (float)java.lang.Math.pow(10, (double)masterVolume / 200.0);
	}
	
	/**
	 * Defaults to 0 dB when the file is absent. Otherwise it scans lines two at a time as key then
	 * value, so only keys on even lines are seen and the last matching value wins.
	 */
	private static void readMixerIni(){
		masterVolume = 0;
		File mixerIni = new File(BrilarixActivity.getProjectPath() + "Mixer.ini");
		if (!mixerIni.exists())
			return;
		int i = 0;
		// Sized at twice the file's byte length so one read call can take the whole decoded file.
		char[] chars = new char[(int)(2L * mixerIni.length())];
		FileInputStream inputStream = null;
		InputStreamReader inputReader = null;
		String displayText = null;
		try{
			inputStream = new FileInputStream(mixerIni);
			inputReader = new InputStreamReader(inputStream);
			inputReader.read(chars);
			displayText = new String(chars);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		finally{
			try{
				inputReader.close();
				inputStream.close();
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		// the file holds key/value line pairs
		String[] lines = displayText.split("\n");
		while (i < lines.length - 1){
			if (lines[i].equals("[MasterVolumedBx10]")){
				masterVolume = Integer.parseInt(lines[i + 1]);
			}
			i += 2;
		}
	}
	
	/**
	 * Writes the single key/value pair in the two-line layout readMixerIni expects, replacing any
	 * earlier file contents.
	 */
	private static void writeMixerIni(){
		FileOutputStream outputStream = null;
		OutputStreamWriter streamWriter = null;
		File mixerFile = new File(BrilarixActivity.getProjectPath() + "Mixer.ini");
		try{
			outputStream = new FileOutputStream(mixerFile);
			streamWriter = new OutputStreamWriter(outputStream);
			streamWriter.write("[MasterVolumedBx10]\n");
			streamWriter.write(Integer.toString(masterVolume) + "\n");
			streamWriter.flush();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		finally{
			try{
				streamWriter.close();
				outputStream.close();
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	public static int getPan(int trackIndex){
		return pans[trackIndex];
	}

	/**
	 * Same base-plus-delta formula saveAndExit stores, so callers see the level that would be
	 * saved.
	 */
	public static int getEffectiveLevel(int trackIndex){
		return baseLevels[trackIndex] + levels[trackIndex] - originalLevels[trackIndex];
	}

	public static int getBaseLevel(int trackIndex){
		return baseLevels[trackIndex];
	}

	/**
	 * Pan loaded from the file when the screen opened, ignoring any unsaved moves.
	 */
	public static int getSavedPan(int trackIndex){
		return savedPans[trackIndex];
	}

}
