/*
 * Edits the effect settings of one track on screen and keeps every effect parameter in static
 * fields shared with static helpers that save them to a per-track .fx text file and run chorus,
 * flanger and distortion over blocks of 16-bit samples. loadTrack fills those fields from the
 * file, writing a default file when none exists, and copies them into the prev* snapshot. The knob
 * and spinner listeners change only the current values. hasChanges and hasEffectChanged compare
 * current values with the snapshot, and revertTrack restores it and writes the file again.
 * initChorus or initFlanger must run before processChorus or processFlanger, and setDistortionGain
 * before applyDistortion, because they prepare the ring buffer, the sweep and the scale factors
 * those methods read.
 */
package com.brilarix;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.brilarix.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

/**
 * Effect types are plain ints across this class, as the switch labels show: 1 reverb, 2 chorus, 3
 * distortion, 4 flanger, 5 delay, 6 tremolo, 7 walkie-talkie, 8 auto-tune; the value 0 set by
 * resetDefaults matches none of them.
 */
public class Effects extends AppCompatActivity {

	/**
	 * Taken from the "type" extra in onCreate; dispatchTouchEvent uses it to pick which knobs see
	 * a touch first.
	 */
	public static int effectType;
	/**
	 * Zero-based index from the "track" extra, used here only for the toolbar title.
	 */
	public static int trackIndex;

	// Effect type stored in the track's .fx file
	private static int appliedEffect;

	// Delay effect
	private static TextView delayDisplay;
	private static RotaryKnobView delayKnob;
	/**
	 * On/off flag for the delay, saved under [DelayEffect]; no knob changes it, only
	 * setDelayEffect and loading a file.
	 */
	private static boolean delayEffect;
	/**
	 * Delay time in ms; the knob keeps it in 50..500 in steps of 1, default 100.
	 */
	private static int delayDelay;

	// Ping-pong checkbox
	private static AppCompatCheckBox pingPongCheckBox;
	/**
	 * Mirrors the ping-pong checkbox after each click.
	 */
	private static boolean pingPong;

	// Reverb effect
	private static TextView reverbRoomSizeDisplay;
	private static RotaryKnobView reverbRoomSizeKnob;
	private static TextView reverbDampingDisplay;
	private static RotaryKnobView reverbDampingKnob;
	private static TextView reverbGainDisplay;
	private static RotaryKnobView reverbGainKnob;
	private static TextView reverbWeightDisplay;
	private static RotaryKnobView reverbWeightKnob;
	/**
	 * Room size and damping are percent values moved in steps of 10 (10..100) and shown divided by
	 * 10, gain is dB in -20..20, weight is percent in 10..90.
	 */
	public static int reverbRoomSize;
	public static int reverbDamping;
	public static int reverbGain;
	public static int reverbWeight;

	// Chorus effect
	private static TextView chorusDelayDisplay;
	private static RotaryKnobView chorusDelayKnob;
	/**
	 * Base chorus delay in ms, 10..60 on the knob, default 30; initChorus turns it into the sweep
	 * range.
	 */
	private static int chorusDelay;

	// Distortion effect
	private static TextView distortionDisplay;
	private static RotaryKnobView distortionKnob;
	/**
	 * Distortion degree 1..50, default 20; setDistortionGain reads it to build both scale factors.
	 */
	private static int distortionDegree;

	// Flanger effect
	private static TextView flangerDepthDisplay;
	private static RotaryKnobView flangerMaxDelayKnob;
	private static TextView flangerPeriodDisplay;
	private static RotaryKnobView flangerPeriodKnob;
	/**
	 * Flanger maximum delay is kept in tenths of a ms (5..50, that is 0.5..5.0 ms) and the period
	 * in ms (500..5000 in steps of 100).
	 */
	private static int flangerMaxDelay;
	private static int flangerPeriod;

	// Tremolo effect
	private static TextView tremoloFrequencyDisplay;
	private static RotaryKnobView tremoloFrequencyKnob;
	private static TextView tremoloModulationDisplay;
	private static RotaryKnobView tremoloModulationKnob;
	/**
	 * Tremolo frequency is kept in tenths of a Hz (10..100, so 1.0..10.0 Hz) and modulation in
	 * percent, 1..100.
	 */
	public static int tremoloFrequency;
	public static int tremoloModulation;

	// Walkie-talkie effect
	private static TextView walkieGainDisplay;
	private static RotaryKnobView walkieGainKnob;
	private static TextView walkieLowerCornerDisplay;
	private static RotaryKnobView walkieLowerCornerKnob;
	private static TextView walkieUpperCornerDisplay;
	private static RotaryKnobView walkieUpperCornerKnob;
	/**
	 * Corner frequencies in Hz, moved in steps of 100; the knob listeners keep the upper corner at
	 * least 200 Hz above the lower one, the lower at 100 or more and the upper at 5000 or less.
	 */
	public static int walkieLowerCorner;
	public static int walkieUpperCorner;
	public static int walkieGain;

	// Auto-tune effect
	private static int autoTuneKey;
	/**
	 * Scale index and reference pitch in Hz; the key index defaults to 3 and the pitch to 440.
	 */
	private static int autoTuneScale;
	private static int autoTuneRefPitch;

	// Keep track of what the previous settings were
	private static int prevChorusDelay;
	/**
	 * Snapshot of the delay flag; hasChanges and hasEffectChanged do not compare it, and callers
	 * read it through isPrevDelayEffect.
	 */
	private static boolean prevDelayEffect;
	private static int prevDelayDelay;
	private static boolean prevPingPong;
	private static int prevDistortionDegree;
	private static int prevFlangerMaxDelay;
	private static int prevFlangerPeriod;
	private static int prevReverbRoomSize;
	private static int prevReverbDamping;
	private static int prevReverbGain;
	private static int prevReverbWeight;
	private static int prevTremoloFrequency;
	private static int prevTremoloModulation;
	private static int prevWalkieLowerCorner;
	private static int prevWalkieUpperCorner;
	private static int prevWalkieGain;
	private static int prevAutoTuneKey;
	private static int prevAutoTuneScale;
	private static int prevAutoTuneRefPitch;

	/**
	 * True only for the reverb, tremolo and walkie-talkie screens; miniPlayer is looked up only
	 * then, and only those screens' touch cases use it.
	 */
	private boolean hasMiniPlayer;
	private MiniPlayer miniPlayer;
	/**
	 * The three spinners exist only on the auto-tune screen; the default button handler moves all
	 * three.
	 */
	private Spinner keySpinner = null;
	private Spinner scaleSpinner = null;
	private Spinner refPitchSpinner = null;

	/**
	 * Changes only the in-memory value; it reaches the file on the next saveTrack.
	 */
	public static void setAppliedEffect(int effect) {
		appliedEffect = effect;
	}

	/**
	 * Writes every parameter, not just the applied effect's, to Track<n>.fx in the project folder,
	 * with n one more than the zero-based index (track 0 gives Track1.fx). Each header line is
	 * followed directly by its value line, because readTrackFile walks the lines in pairs and
	 * matches headers, so the section order itself does not matter. Errors are printed and not
	 * passed to the caller.
	 */
	public static void saveTrack(int track) {
		File fxDocument = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".fx");
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null;

		try {
			// Opening the stream replaces any existing file content rather than appending.
			fileOutputStream = new FileOutputStream(fxDocument);

			try {
				// The writer uses the platform default charset, the same one the InputStreamReader
				// in readTrackFile decodes with.
				outputStreamWriter = new OutputStreamWriter(fileOutputStream);
				outputStreamWriter.write("[AppliedEffect]\n");
				outputStreamWriter.write(Integer.toString(appliedEffect) + "\n");
				outputStreamWriter.write("[ReverbRoomSizeInPercent]\n");
				outputStreamWriter.write(Integer.toString(reverbRoomSize) + "\n");
				outputStreamWriter.write("[ReverbDampingInPercent]\n");
				outputStreamWriter.write(Integer.toString(reverbDamping) + "\n");
				outputStreamWriter.write("[ReverbGainIndB]\n");
				outputStreamWriter.write(Integer.toString(reverbGain) + "\n");
				outputStreamWriter.write("[ReverbWeightInPercent]\n");
				outputStreamWriter.write(Integer.toString(reverbWeight) + "\n");
				outputStreamWriter.write("[ChorusDelayInMs]\n");
				outputStreamWriter.write(Integer.toString(chorusDelay) + "\n");
				outputStreamWriter.write("[DistortionDegree]\n");
				outputStreamWriter.write(Integer.toString(distortionDegree) + "\n");
				outputStreamWriter.write("[FlangerMaxDelayInMsx10]\n");
				outputStreamWriter.write(Integer.toString(flangerMaxDelay) + "\n");
				outputStreamWriter.write("[FlangerPeriodInMs]\n");
				outputStreamWriter.write(Integer.toString(flangerPeriod) + "\n");
				outputStreamWriter.write("[TremoloFrequencyInHzx10]\n");
				outputStreamWriter.write(Integer.toString(tremoloFrequency) + "\n");				
				outputStreamWriter.write("[TremoloModulationInPercent]\n");
				outputStreamWriter.write(Integer.toString(tremoloModulation) + "\n");				
				outputStreamWriter.write("[WalkieTalkieLowerCornerInHz]\n");
				outputStreamWriter.write(Integer.toString(walkieLowerCorner) + "\n");
				outputStreamWriter.write("[WalkieTalkieUpperCornerInHz]\n");
				outputStreamWriter.write(Integer.toString(walkieUpperCorner) + "\n");
				outputStreamWriter.write("[WalkieTalkieGainIndB]\n");
				outputStreamWriter.write(Integer.toString(walkieGain) + "\n");
				outputStreamWriter.write("[AutoTuneKeyIndex]\n");
				outputStreamWriter.write(Integer.toString(autoTuneKey) + "\n");
				outputStreamWriter.write("[AutoTuneScaleIndex]\n");
				outputStreamWriter.write(Integer.toString(autoTuneScale) + "\n");
				outputStreamWriter.write("[AutoTuneRefPitchHz]\n");
				outputStreamWriter.write(Integer.toString(autoTuneRefPitch) + "\n");
				outputStreamWriter.write("[DelayEffect]\n");
				outputStreamWriter.write(Boolean.toString(delayEffect) + "\n");
				outputStreamWriter.write("[DelayDelayInMs]\n");
				outputStreamWriter.write(Integer.toString(delayDelay) + "\n");
				outputStreamWriter.write("[DelayEffectPingPong]\n");
				outputStreamWriter.write(Boolean.toString(pingPong) + "\n");
				// Pushes buffered text to the stream before the finally block closes it.
				outputStreamWriter.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				outputStreamWriter.close();
				fileOutputStream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The no-break space keeps the number and its unit on one line.
	 */
	private void updateChorusDelayDisplay() {
		chorusDelayDisplay.setText(Integer.toString(chorusDelay) + "\u00a0" + "ms");
	}

	private void updateDelayDisplay() {
		delayDisplay.setText(Integer.toString(delayDelay) + "\u00a0" + "ms");
	}

	private void updateDistortionDisplay() {
		distortionDisplay.setText(Integer.toString(distortionDegree));
	}

	/**
	 * Shows tenths of a ms as ms with one decimal, e.g. 20 gives "2.0"; String.format uses the
	 * default locale, so the separator may be a comma.
	 */
	private void updateFlangerDepthDisplay() {
		flangerDepthDisplay.setText(String.format("%.1f", (float)flangerMaxDelay / 10.0f));
	}

	/**
	 * Shows the period in seconds, e.g. 1000 ms gives "1.0".
	 */
	private void updateFlangerPeriodDisplay() {
		flangerPeriodDisplay.setText(String.format("%.1f", (float)flangerPeriod / 1000.0f));
	}

	/**
	 * Shows the percent value as a 1..10 scale, e.g. 50 gives "5".
	 */
	private void updateReverbDampingDisplay() {
		reverbDampingDisplay.setText(Integer.toString(reverbDamping / 10));
	}

	/**
	 * Positive gains get a "+" in front, negative ones already carry "-" from Integer.toString,
	 * and 0 is shown with no sign.
	 */
	private void updateReverbGainDisplay() {
		reverbGainDisplay.setText((reverbGain > 0 ? "+" : "") + Integer.toString(reverbGain) + " dB");
	}

	private void updateReverbRoomDisplay() {
		reverbRoomSizeDisplay.setText(Integer.toString(reverbRoomSize / 10));
	}

	private void updateReverbWeightDisplay() {
		reverbWeightDisplay.setText(Integer.toString(reverbWeight) + " %");
	}

	/**
	 * Shows tenths of a Hz as Hz, e.g. 60 gives "6.0".
	 */
	private void updateTremoloFrequencyDisplay() {
		tremoloFrequencyDisplay.setText(String.format("%.1f", (float)tremoloFrequency / 10.0f));
	}

	private void updateTremoloModulationDisplay() {
		tremoloModulationDisplay.setText(Integer.toString(tremoloModulation));
	}

	/**
	 * Same sign rule as the reverb gain, but with a no-break space before the unit.
	 */
	private void updateWalkieGainDisplay() {
		walkieGainDisplay.setText((walkieGain > 0 ? "+" : "") + Integer.toString(walkieGain) + "\u00a0dB");
	}

	private void updateWalkieLowerCornerDisplay() {
		walkieLowerCornerDisplay.setText(Integer.toString(walkieLowerCorner) + "\u00a0Hz");
	}

	private void updateWalkieUpperCornerDisplay() {
		walkieUpperCornerDisplay.setText(Integer.toString(walkieUpperCorner) + "\u00a0Hz");
	}

	/**
	 * The auto-tune getters return the current values, which may differ from the saved file until
	 * saveTrack runs.
	 */
	public static int getAutoTuneKey() {
		return autoTuneKey;
	}
	
	public static int getAutoTuneRefPitch() {
		return autoTuneRefPitch;
	}
	
	public static int getAutoTuneScale() {
		return autoTuneScale;
	}
	
	/**
	 * Returns the delay flag as it was at the last loadTrack, not the current flag.
	 */
	public static boolean isPrevDelayEffect() {
		return prevDelayEffect;
	}
	
	/**
	 * Sets up the chorus: a cleared ring buffer, and a sweep between chorusDelay and 1.25 times it
	 * with a 1000 ms cycle. Tap 1 is moved back by the base delay in samples so it trails the dry
	 * tap 0. With 30 ms at 44100 Hz, toSamples gives 1323, the sweep runs from 1323 to 1653.75
	 * samples, and lastSweepOffset starts at 1323 so the first sweep values shift tap 1 by only
	 * the change from there.
	 */
	public static void initChorus() {
		allocateDelayBuffer();
		sweep = new TriangleLfo(BrilarixActivity.sampleRate, (float)chorusDelay, (float)chorusDelay * 1.25f, 1000.0f);
		lastSweepOffset = toSamples(chorusDelay);
		// The result stays positive, because allocateDelayBuffer puts the start at least 8192
		// samples in and the largest chorus delay (60 ms) is far smaller.
		readIndices[1] -= lastSweepOffset;
	}

	/**
	 * Read positions into delayBuffer: index 0 is the dry tap and index 1 the swept, delayed tap
	 * used by the processing methods.
	 */
	private static int[] readIndices = new int[4];
	/**
	 * Ring buffer shared by chorus and flanger; whichever init ran last decides its contents and
	 * size.
	 */
	private static short[] delayBuffer;
	/**
	 * Position where the next input block is copied; processChorus and processFlanger wrap it to 0
	 * once it reaches bufferSize.
	 */
	private static int writeIndex;
	private static int bufferSize;

	/**
	 * Rounds the sample rate down to a multiple of 8192 and adds two more 8192-sample blocks, so
	 * 44100 Hz gives (5 + 2) * 8192 = 57344 slots. Writing starts one block before the end (49152
	 * here), and every tap starts at that same spot, so the first block read is exactly the first
	 * block copied in, since the process methods copy before reading. Because the size is a
	 * multiple of 8192, blocks of 8192 samples fit exactly before the write position wraps.
	 */
	private static void allocateDelayBuffer() {
		bufferSize = (BrilarixActivity.sampleRate / 8192 + 2) * 8192;
		delayBuffer = new short[bufferSize];
		Arrays.fill(delayBuffer, (short)0);
		writeIndex = bufferSize - 8192;
		for (int i = 0; i < 4; ++i) {
			readIndices[i] = writeIndex;
		}
	}

	/**
	 * Triangle wave that climbs from floor to ceiling and back, one step per call, with both
	 * bounds kept in samples.
	 */
	private static class TriangleLfo {

		private final float floor;
		private final float ceiling;
		private final float step;
		private float value;
		private boolean rising;

		/**
		 * Floor and ceiling are turned from ms into samples, but step is built from the ms values.
		 * A rising half therefore takes sampleRate * periodMs / 2000 calls, and a full cycle lasts
		 * periodMs of audio. For 30..37.5 ms over 1000 ms the step is 7.5 * 2 / 1000 = 0.015
		 * samples per call, so crossing the 330.75-sample range takes 22050 calls, half a second
		 * at 44100 Hz.
		 */
		public TriangleLfo(int sampleRate, float floorValue, float ceilingValue, float periodMs) {
			floor = (float)sampleRate * floorValue / 1000.0f;
			ceiling = (float)sampleRate * ceilingValue / 1000.0f;
			value = floor;
			step = (ceilingValue - floorValue) * 2.0f / periodMs;
			rising = true;
		}

		/**
		 * The direction flips only after the value has reached or passed a bound, so it can go
		 * past floor or ceiling by less than one step before turning.
		 */
		public float nextValue() {
			if (rising) {
				value += step;
				if (value >= ceiling) rising = !rising;
			} else {
				value -= step;
				if (value <= floor) rising = !rising;
			}
			return value;
		}
	}
	
	/**
	 * One sweep serves both chorus and flanger; initChorus and initFlanger each replace it.
	 */
	private static TriangleLfo sweep;
	/**
	 * The whole-sample offset already applied to tap 1; only changes in the integer part of the
	 * sweep move the tap.
	 */
	private static int lastSweepOffset;

	/**
	 * Sets up the flanger: a cleared buffer and a sweep from 0 to the maximum delay (tenths of a
	 * ms divided by 10) over flangerPeriod ms. Tap 1 starts level with the dry tap, which matches
	 * lastSweepOffset 0. With 20 and 1000 ms at 44100 Hz the sweep spans 0..88.2 samples in steps
	 * of 2.0 * 2 / 1000 = 0.004.
	 */
	public static void initFlanger() {
		allocateDelayBuffer();
		sweep = new TriangleLfo(BrilarixActivity.sampleRate, 0.0f, (float)flangerMaxDelay / 10.0f, (float)flangerPeriod);
		lastSweepOffset = 0;
	}

	/**
	 * Also used by the auto-tune default button, which then moves the spinners to these values.
	 */
	private static void resetAutoTune() {
		autoTuneKey = 3;
		autoTuneScale = 0;
		autoTuneRefPitch = 440;
	}

	/**
	 * Default values for every parameter; appliedEffect 0 matches no effect type, so
	 * isEffectActive reports false for a default track.
	 */
	private static void resetDefaults() {
		appliedEffect = 0;
		reverbRoomSize = 50;
		reverbDamping = 50;
		reverbGain = 0;
		reverbWeight = 50;
		chorusDelay = 30;
		distortionDegree = 20;
		flangerMaxDelay = 20;
		flangerPeriod = 1000;
		tremoloFrequency = 60;
		tremoloModulation = 25;
		walkieLowerCorner = 2000;
		walkieUpperCorner = 2500;
		walkieGain = 0;
		resetAutoTune();
		delayEffect = false;
		delayDelay = 100;
		pingPong = false;
	}

	/**
	 * Returns true as soon as any compared parameter differs from the loadTrack snapshot, whatever
	 * effect is applied.
	 */
	public static boolean hasChanges(int track) {
		if (prevReverbRoomSize != reverbRoomSize) return true;
		if (prevReverbDamping != reverbDamping) return true;
		if (prevReverbGain != reverbGain) return true;
		if (prevReverbWeight != reverbWeight) return true;
		if (prevChorusDelay != chorusDelay) return true;
		if (prevDistortionDegree != distortionDegree) return true;
		if (prevFlangerMaxDelay != flangerMaxDelay) return true;
		if (prevFlangerPeriod != flangerPeriod) return true;
		if (prevTremoloFrequency != tremoloFrequency) return true;
		if (prevTremoloModulation != tremoloModulation) return true;
		if (prevWalkieLowerCorner != walkieLowerCorner) return true;
		if (prevWalkieUpperCorner != walkieUpperCorner) return true;
		if (prevWalkieGain != walkieGain) return true;
		if (prevAutoTuneKey != autoTuneKey) return true;
		if (prevAutoTuneScale != autoTuneScale) return true;
		if (prevAutoTuneRefPitch != autoTuneRefPitch) return true;
		if (prevDelayDelay != delayDelay) return true;
		if (prevPingPong != pingPong) return true;
		return false;
	}

	/**
	 * Afterwards the track file always exists: when it is missing, defaults are set and written.
	 * The snapshot taken here is what hasChanges, hasEffectChanged and revertTrack measure
	 * against, so loadTrack must run before them for the same track. It returns the applied effect
	 * type.
	 */
	public static int loadTrack(int track) {
		if (!new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".fx").exists()) {
			resetDefaults();
			saveTrack(track);
		} else {
			readTrackFile(track);
		}
		prevReverbRoomSize = reverbRoomSize;
		prevReverbDamping = reverbDamping;
		prevReverbGain = reverbGain;
		prevReverbWeight = reverbWeight;
		prevChorusDelay = chorusDelay;
		prevDistortionDegree = distortionDegree;
		prevFlangerMaxDelay = flangerMaxDelay;
		prevFlangerPeriod = flangerPeriod;
		prevTremoloFrequency = tremoloFrequency;
		prevTremoloModulation = tremoloModulation;
		prevWalkieLowerCorner = walkieLowerCorner;
		prevWalkieUpperCorner = walkieUpperCorner;
		prevWalkieGain = walkieGain;
		prevAutoTuneKey = autoTuneKey;
		prevAutoTuneScale = autoTuneScale;
		prevAutoTuneRefPitch = autoTuneRefPitch;
		prevDelayEffect = delayEffect;
		prevDelayDelay = delayDelay;
		prevPingPong = pingPong;
		return appliedEffect;
	}

	/**
	 * Reads the file into the shared fields, so any unsaved edits there are replaced by the file's
	 * values. Delay (5) and 0 return false, since delay is handled by its own flag; the types 1,
	 * 2, 3, 4, 6, 7 and 8 return true.
	 */
	public static boolean isEffectActive(int track) {
		int effect = readTrackFile(track);
		switch (effect) {
			case 2: // chorus
				// Fall through
			case 3: // distortion
				// Fall through
			case 4: // flanger
				// Fall through
			case 1: // reverb
				// Fall through
			case 6: // tremolo
				// Fall through
			case 7: // walkie-talkie
				// Fall through
			case 8: // auto-tune
				return true;
			default:
				return false;
		}
	}

	/**
	 * Converts ms to samples at the current rate; float maths keeps sampleRate * ms from
	 * overflowing int, and 30 ms at 44100 Hz gives 1323.
	 */
	private static int toSamples(int ms) {
		return (int)((float)BrilarixActivity.sampleRate * ms / 1000.0f);
	}

	/**
	 * Starts from resetDefaults, so any header missing from the file keeps its default. When the
	 * file does not exist it returns 0 and writes nothing, unlike loadTrack.
	 */
	public static int readTrackFile(int track) {
		resetDefaults();
		File fxDocument = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".fx");
		if (fxDocument.exists()) {
			FileInputStream fileInputStream = null;
			InputStreamReader inputStreamReader = null;

			// Room for twice the byte length in chars; unfilled slots stay '\0' and end up as one
			// trailing split element made only of them.
			char[] inputBuffer = new char[(int) (fxDocument.length() * 2)];
			String document = null;

			try {
				fileInputStream = new FileInputStream(fxDocument);

				try {
					inputStreamReader = new InputStreamReader(fileInputStream);
					inputStreamReader.read(inputBuffer);
					document = new String(inputBuffer);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						inputStreamReader.close();
						fileInputStream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Headers are expected at even positions with their value on the next line. A value
			// that Integer.parseInt rejects throws NumberFormatException out of this method.
			String[] documentParts = document.split("\n");

			// Stopping at length - 1 keeps i + 1 in range, so an unpaired last element is skipped;
			// with the 20 pairs saveTrack writes, the trailing '\0' element falls at index 40 and
			// is never read.
			for (int i = 0; i < documentParts.length - 1; i += 2) {
				if (documentParts[i].equals("[AppliedEffect]")) appliedEffect = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[ReverbRoomSizeInPercent]")) reverbRoomSize = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[ReverbDampingInPercent]")) reverbDamping = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[ReverbGainIndB]")) reverbGain = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[ReverbWeightInPercent]")) reverbWeight = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[ChorusDelayInMs]")) chorusDelay = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[DistortionDegree]")) distortionDegree = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[FlangerMaxDelayInMsx10]")) flangerMaxDelay = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[FlangerPeriodInMs]")) flangerPeriod = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[TremoloFrequencyInHzx10]")) tremoloFrequency = Integer.parseInt(documentParts[i + 1]);				
				if (documentParts[i].equals("[TremoloModulationInPercent]")) tremoloModulation = Integer.parseInt(documentParts[i + 1]);				
				if (documentParts[i].equals("[WalkieTalkieLowerCornerInHz]")) walkieLowerCorner = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[WalkieTalkieUpperCornerInHz]")) walkieUpperCorner = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[WalkieTalkieGainIndB]")) walkieGain = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[AutoTuneKeyIndex]")) autoTuneKey = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[AutoTuneScaleIndex]")) autoTuneScale = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[AutoTuneRefPitchHz]")) autoTuneRefPitch = Integer.parseInt(documentParts[i + 1]);
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// text gives false.
				if (documentParts[i].equals("[DelayEffect]")) delayEffect = Boolean.parseBoolean(documentParts[i + 1]);
				if (documentParts[i].equals("[DelayDelayInMs]")) delayDelay = Integer.parseInt(documentParts[i + 1]);
				if (documentParts[i].equals("[DelayEffectPingPong]")) pingPong = Boolean.parseBoolean(documentParts[i + 1]);
			}
		}
		return appliedEffect;
	}

	/**
	 * Each knob on the current screen sees the touch before normal dispatch, and the first knob
	 * that returns true ends handling. On the three mini-player screens, touches whose raw y is
	 * not above miniPlayer.getYLocation() skip the knobs and go only through normal dispatch.
	 * Auto-tune uses plain spinners and always goes through normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		switch (effectType) {
			case 2: // chorus
				if (chorusDelayKnob.onTouchEvent(motionEvent)) return true;
				break;
			case 3: // distortion
				if (distortionKnob.onTouchEvent(motionEvent)) return true;
				break;
			case 4: // flanger
				if (flangerMaxDelayKnob.onTouchEvent(motionEvent)) return true;
				if (flangerPeriodKnob.onTouchEvent(motionEvent)) return true;
				break;
			case 1: // reverb
				if (motionEvent.getRawY() < miniPlayer.getYLocation()) {
					if (reverbRoomSizeKnob.onTouchEvent(motionEvent)) return true;
					if (reverbDampingKnob.onTouchEvent(motionEvent)) return true;
					if (reverbGainKnob.onTouchEvent(motionEvent)) return true;
					if (reverbWeightKnob.onTouchEvent(motionEvent)) return true;
				}
				break;
			case 5: // delay
				if (delayKnob.onTouchEvent(motionEvent)) return true;
				break;
			case 6: // tremolo
				if (motionEvent.getRawY() < miniPlayer.getYLocation()) {
					if (tremoloFrequencyKnob.onTouchEvent(motionEvent)) return true;
					if (tremoloModulationKnob.onTouchEvent(motionEvent)) return true;
				}
				break;
			case 7: // walkie-talkie
				if (motionEvent.getRawY() < miniPlayer.getYLocation()) {
					if (walkieLowerCornerKnob.onTouchEvent(motionEvent)) return true;
					if (walkieUpperCornerKnob.onTouchEvent(motionEvent)) return true;
					if (walkieGainKnob.onTouchEvent(motionEvent)) return true;
				}
				break;
			case 8: // auto-tune
				break;
		}
		return super.dispatchTouchEvent(motionEvent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		String activityTitle = null;

		Bundle activityStartBundle = getIntent().getExtras();
		effectType = activityStartBundle.getInt("type");
		trackIndex = activityStartBundle.getInt("track");
		// Reverb, tremolo and walkie-talkie screens show a mini player
		hasMiniPlayer = (effectType == 1 || effectType == 6 || effectType == 7);

		switch (effectType) {
			case 8: // auto-tune
				setContentView(R.layout.auto_tune);
				activityTitle = getResources().getString(R.string.auto_tune);

				keySpinner = findViewById(R.id.key_spinner);
				scaleSpinner = findViewById(R.id.scale_spinner);
				refPitchSpinner = findViewById(R.id.ref_pitch_spinner);
				Button defaultButton = findViewById(R.id.default_button);

				ArrayAdapter<CharSequence> keySpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.tuner_notes_array, R.layout.spinner_item_left);
				keySpinnerAdapter.setDropDownViewResource(R.layout.spinner_item_left);
				keySpinner.setAdapter(keySpinnerAdapter);
				ArrayAdapter<CharSequence> scaleSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.auto_tune_scales_array, R.layout.spinner_item_left);
				scaleSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item_left);
				scaleSpinner.setAdapter(scaleSpinnerAdapter);
				ArrayAdapter<CharSequence> refPitchSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.auto_tune_ref_pitch_array, R.layout.spinner_item_left);
				refPitchSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item_left);
				refPitchSpinner.setAdapter(refPitchSpinnerAdapter);

				// Key and scale are stored as spinner positions; the reference pitch maps through
				// pitchToSpinnerIndex, so 440 Hz selects position 5.
				keySpinner.setSelection(autoTuneKey);
				scaleSpinner.setSelection(autoTuneScale);
				refPitchSpinner.setSelection(pitchToSpinnerIndex(autoTuneRefPitch));

				keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						autoTuneKey = i;
					}
					@Override public void onNothingSelected(AdapterView<?> adapterView) { }
				});

				scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						autoTuneScale = i;
					}
					@Override public void onNothingSelected(AdapterView<?> adapterView) { }
				});

				refPitchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						autoTuneRefPitch = spinnerIndexToPitch(i);
					}
					@Override public void onNothingSelected(AdapterView<?> adapterView) { }
				});

				// Resets the shared fields first and then moves the spinners; their listeners then
				// write the same values back.
				defaultButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						resetAutoTune();
						keySpinner.setSelection(autoTuneKey);
						scaleSpinner.setSelection(autoTuneScale);
						refPitchSpinner.setSelection(pitchToSpinnerIndex(autoTuneRefPitch));
					}
				});
				break;
			case 2: // chorus
				setContentView(R.layout.chorus);
				activityTitle = getResources().getString(R.string.chorus);

				((TextView)findViewById(R.id.chorus_title_delay)).setText(R.string.delay);

				chorusDelayKnob = findViewById(R.id.chorus_knob_delay);
				chorusDelayDisplay =  findViewById(R.id.chorus_display_delay);						
				updateChorusDelayDisplay();

				// Steps of 1 ms within 10..60.
				chorusDelayKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (chorusDelay < 60) {
								chorusDelay++;
								updateChorusDelayDisplay();
							}
						} else {
							if (chorusDelay > 10) {
								chorusDelay--;
								updateChorusDelayDisplay();
							}
						}
					}
				});				
				break;
			case 5: // delay
				setContentView(R.layout.delay);
				activityTitle = getResources().getString(R.string.delay_effect_name);

				((TextView)findViewById(R.id.delay_title_delay)).setText(R.string.delay);

				delayKnob = findViewById(R.id.delay_knob_delay);
				delayDisplay =  findViewById(R.id.delay_display_delay);
				pingPongCheckBox = findViewById(R.id.checkbox_ping_pong);
				updateDelayDisplay();
				pingPongCheckBox.setChecked(pingPong);

				// Steps of 1 ms within 50..500.
				delayKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (delayDelay < 500) {
								delayDelay++;
								updateDelayDisplay();
							}
						} else {
							if (delayDelay > 50) {
								delayDelay--;
								updateDelayDisplay();
							}
						}
					}
				});					

				// The click arrives after the box has toggled, so isChecked already holds the new
				// state.
				pingPongCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) { pingPong = pingPongCheckBox.isChecked(); }
				});
				break;
			case 3: // distortion
				setContentView(R.layout.distortion);
				activityTitle = getResources().getString(R.string.distortion);

				((TextView)findViewById(R.id.distortion_text_title)).setText(R.string.distortion_title);

				distortionKnob = findViewById(R.id.distortion_knob_degree);
				distortionDisplay =  findViewById(R.id.distortion_display_degree);
				updateDistortionDisplay();

				// Steps of 1 within 1..50.
				distortionKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (distortionDegree < 50) {
								distortionDegree++;
								updateDistortionDisplay();
							}
						} else {
							if (distortionDegree > 1) {
								distortionDegree--;
								updateDistortionDisplay();
							}
						}
					}
				});					
				break;
			case 4: // flanger
				setContentView(R.layout.flanger);
				activityTitle = getResources().getString(R.string.flanger);

				flangerMaxDelayKnob = findViewById(R.id.flanger_knob_maxDelay);
				flangerPeriodKnob = findViewById(R.id.flanger_knob_period);
				flangerDepthDisplay = findViewById(R.id.flanger_display_depth);
				flangerPeriodDisplay = findViewById(R.id.flanger_display_period);
				updateFlangerDepthDisplay();
				updateFlangerPeriodDisplay();

				// Steps of one tenth of a ms within 5..50.
				flangerMaxDelayKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (flangerMaxDelay < 50) {
								flangerMaxDelay++;
								updateFlangerDepthDisplay();
							}
						} else {
							if (flangerMaxDelay > 5) {
								flangerMaxDelay--;
								updateFlangerDepthDisplay();
							}
						}
					}
				});

				// The limit is checked before a 100 ms step, so a value off the 100 grid keeps its
				// offset, e.g. 1050 steps to 1150.
				flangerPeriodKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (flangerPeriod < 5000) {
								flangerPeriod += 100;
								updateFlangerPeriodDisplay();
							}
						} else {
							if (flangerPeriod > 500) {
								flangerPeriod -= 100;
								updateFlangerPeriodDisplay();
							}
						}
					}
				});
				break;
			case 1: // reverb
				setContentView(R.layout.reverb);
				activityTitle = getResources().getString(R.string.reverb);

				reverbRoomSizeKnob = findViewById(R.id.reverb_knob_room_size);
				reverbRoomSizeDisplay = findViewById(R.id.reverb_display_room_size);
				reverbDampingKnob = findViewById(R.id.reverb_knob_damping);
				reverbDampingDisplay = findViewById(R.id.reverb_display_damping);
				reverbGainKnob = findViewById(R.id.reverb_knob_gain);
				reverbGainDisplay = findViewById(R.id.reverb_display_gain);
				reverbWeightKnob = findViewById(R.id.reverb_knob_weight);
				reverbWeightDisplay = findViewById(R.id.reverb_display_weight);
				updateReverbRoomDisplay();
				updateReverbDampingDisplay();
				updateReverbGainDisplay();
				updateReverbWeightDisplay();

				// Steps of 10 while the value divided by 10 stays in 1..10, so 50 goes to 60 and
				// the range is 10..100.
				reverbRoomSizeKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (reverbRoomSize / 10 < 10) {
								reverbRoomSize += 10;
								updateReverbRoomDisplay();
							}
						} else {
							if (reverbRoomSize / 10 > 1) {
								reverbRoomSize -= 10;
								updateReverbRoomDisplay();
							}
						}
					}
				});

				reverbDampingKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (reverbDamping / 10 < 10) {
								reverbDamping += 10;
								updateReverbDampingDisplay();
							}
						} else {
							if (reverbDamping / 10 > 1) {
								reverbDamping -= 10;
								updateReverbDampingDisplay();
							}
						}
					}
				});

				// Steps of 1 dB within -20..20.
				reverbGainKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (reverbGain < 20) {
								reverbGain++;
								updateReverbGainDisplay();
							}
						} else {
							if (reverbGain > -20) {
								reverbGain--;
								updateReverbGainDisplay();
							}
						}
					}
				});

				// Steps of 10 within 10..90.
				reverbWeightKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (reverbWeight < 90) {
								reverbWeight += 10;
								updateReverbWeightDisplay();
							}
						} else {
							if (reverbWeight > 10) {
								reverbWeight -= 10;
								updateReverbWeightDisplay();
							}
						}
					}
				});
				break;
			case 6: // tremolo
				setContentView(R.layout.tremolo);
				activityTitle = getResources().getString(R.string.tremolo);
				tremoloFrequencyKnob = findViewById(R.id.tremolo_knob_frequency);
				tremoloModulationKnob = findViewById(R.id.tremolo_knob_modulation);
				tremoloFrequencyDisplay = findViewById(R.id.tremolo_display_frequency);
				tremoloModulationDisplay = findViewById(R.id.tremolo_display_modulation);
				updateTremoloFrequencyDisplay();
				updateTremoloModulationDisplay();

				// Steps of one tenth of a Hz within 10..100.
				tremoloFrequencyKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (tremoloFrequency < 100) {
								tremoloFrequency++;
								updateTremoloFrequencyDisplay();
							}
						} else {
							if (tremoloFrequency > 10) {
								tremoloFrequency--;
								updateTremoloFrequencyDisplay();
							}
						}
					}
				});
				// Steps of 1 within 1..100.
				tremoloModulationKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (tremoloModulation < 100) {
								tremoloModulation++;
								updateTremoloModulationDisplay();
							}
						} else {
							if (tremoloModulation > 1) {
								tremoloModulation--;
								updateTremoloModulationDisplay();
							}
						}
					}
				});
				break;
			case 7: // walkie-talkie
				setContentView(R.layout.walkie_talkie);
				activityTitle = getResources().getString(R.string.walkie_talkie);
				walkieLowerCornerKnob = findViewById(R.id.knob_lower_corner);
				walkieUpperCornerKnob = findViewById(R.id.knob_upper_corner);
				walkieGainKnob = findViewById(R.id.knob_gain);
				walkieLowerCornerDisplay = findViewById(R.id.display_lower_corner);
				walkieUpperCornerDisplay = findViewById(R.id.display_upper_corner);
				walkieGainDisplay = findViewById(R.id.display_gain);

				// A gap under 200 Hz, e.g. 2400/2500, resets both corners to 2000/2500. The
				// snapshot is reset too, so hasEffectChanged does not count this correction as a
				// user change.
				if (walkieLowerCorner > walkieUpperCorner - 200) {
					walkieLowerCorner = 2000;
					walkieUpperCorner = 2500;
					prevWalkieLowerCorner = 2000;
					prevWalkieUpperCorner = 2500;
				}

				updateWalkieLowerCornerDisplay();
				updateWalkieUpperCornerDisplay();
				updateWalkieGainDisplay();

				// Turning up moves only the lower corner while the gap is over 200. At a gap of
				// exactly 200, e.g. 2000/2200, both corners move up together to 2100/2300, until
				// the upper one reaches 5000. Turning down stops once the lower corner reaches
				// 100.
				walkieLowerCornerKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (walkieLowerCorner < walkieUpperCorner - 200) {
								walkieLowerCorner += 100;
								updateWalkieLowerCornerDisplay();
							} else if (walkieUpperCorner < 5000) {
								walkieLowerCorner += 100;
								walkieUpperCorner += 100;
								updateWalkieLowerCornerDisplay();
								updateWalkieUpperCornerDisplay();
							}
						} else {
							if (walkieLowerCorner > 200) {
								walkieLowerCorner -= 100;
								updateWalkieLowerCornerDisplay();
							}
						}
					}
				});

				// Turning up stops at 5000. Turning down narrows the gap to 200 first, then moves
				// both corners down together until the lower one reaches 100.
				walkieUpperCornerKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (walkieUpperCorner < 5000) {
								walkieUpperCorner += 100;
								updateWalkieUpperCornerDisplay();
							}
						} else {
							if (walkieUpperCorner > walkieLowerCorner + 200) {
								walkieUpperCorner -= 100;
								updateWalkieUpperCornerDisplay();
							} else if (walkieLowerCorner > 200) {
								walkieLowerCorner -= 100;
								walkieUpperCorner -= 100;
								updateWalkieLowerCornerDisplay();
								updateWalkieUpperCornerDisplay();
							}
						}
					}
				});

				// Steps of 1 dB within -20..20.
				walkieGainKnob.setKnobListener(new RotaryKnobView.KnobListener() {
					@Override
					public void onKnobStep(int stepDirection) {
						if (stepDirection > 0) {
							if (walkieGain < 20) {
								walkieGain++;
								updateWalkieGainDisplay();
							}
						} else {
							if (walkieGain > -20) {
								walkieGain--;
								updateWalkieGainDisplay();
							}
						}
					}
				});
				break;
		}
		// Runs after setContentView in each known case, because the toolbar view comes from the
		// chosen layout.
		setSupportActionBar(findViewById(R.id.effect_toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setTitle(activityTitle + " - " + BrilarixActivity.getTrackName(trackIndex));
		}
		// Looked up after the layout is set; it stays null on screens without a mini player.
		if (hasMiniPlayer) miniPlayer = findViewById(R.id.mini_player);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the hardware back key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Playback stops before the screen closes. onPause also stops it, so it runs on
			// every exit path.
			PlaybackState.stop();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handle the 'Home' action bar item
		if (menuItem.getItemId() == android.R.id.home) {
			// Same as the back key: stop playback, then close the screen.
			PlaybackState.stop();
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops playback whenever the screen leaves the foreground.
		PlaybackState.stop();
	}

	/**
	 * Only changes memory; saveTrack persists it.
	 */
	public static void setDelayEffect(boolean mustApply) {
		delayEffect = mustApply;
	}

	/**
	 * Compares only the parameters of the given type with the loadTrack snapshot; delay compares
	 * its time and ping-pong setting, and an unknown type returns false.
	 */
	public static boolean hasEffectChanged(int track, int type) {
		switch (type) {
			case 2: // chorus
				if (prevChorusDelay != chorusDelay) return true;
				break;
			case 3: // distortion
				if (prevDistortionDegree != distortionDegree) return true;
				break;
			case 4: // flanger
				if (prevFlangerMaxDelay != flangerMaxDelay) return true;
				if (prevFlangerPeriod != flangerPeriod) return true;
				break;
			case 1: // reverb
				if (prevReverbRoomSize != reverbRoomSize) return true;
				if (prevReverbDamping != reverbDamping) return true;
				if (prevReverbGain != reverbGain) return true;
				if (prevReverbWeight != reverbWeight) return true;
				break;
			case 6: // tremolo
				if (prevTremoloFrequency != tremoloFrequency) return true;
				if (prevTremoloModulation != tremoloModulation) return true;
				break;
			case 7: // walkie-talkie
				if (prevWalkieLowerCorner != walkieLowerCorner) return true;
				if (prevWalkieUpperCorner != walkieUpperCorner) return true;
				if (prevWalkieGain != walkieGain) return true;
				break;
			case 8: // auto-tune
				if (prevAutoTuneKey != autoTuneKey) return true;
				if (prevAutoTuneScale != autoTuneScale) return true;
				if (prevAutoTuneRefPitch != autoTuneRefPitch) return true;
				break;
			case 5: // delay
				if (prevDelayDelay != delayDelay) return true;
				if (prevPingPong != pingPong) return true;
				break;
		}
		return false;
	}

	/**
	 * Restores every parameter from the snapshot, but sets appliedEffect to the given type rather
	 * than a saved one, then writes the file, so the file ends up with the snapshot values and
	 * that type.
	 */
	public static void revertTrack(int track, int type) {

		appliedEffect = type;
		reverbRoomSize = prevReverbRoomSize;
		reverbDamping = prevReverbDamping;
		reverbGain = prevReverbGain;
		reverbWeight = prevReverbWeight;
		chorusDelay = prevChorusDelay;
		distortionDegree = prevDistortionDegree;
		flangerMaxDelay = prevFlangerMaxDelay;
		flangerPeriod = prevFlangerPeriod;
		tremoloFrequency = prevTremoloFrequency;
		tremoloModulation = prevTremoloModulation;
		walkieLowerCorner = prevWalkieLowerCorner;
		walkieUpperCorner = prevWalkieUpperCorner;
		walkieGain = prevWalkieGain;
		autoTuneKey = prevAutoTuneKey;
		autoTuneScale = prevAutoTuneScale;
		autoTuneRefPitch = prevAutoTuneRefPitch;
		delayEffect = prevDelayEffect;
		delayDelay = prevDelayDelay;
		pingPong = prevPingPong;
		saveTrack(track);
	}

	/**
	 * The block is copied in at writeIndex, which requires writeIndex + length to be at most
	 * bufferSize or arraycopy throws; 8192-sample blocks fit exactly. Each output sample averages
	 * the dry tap and the swept tap, halving each before adding so the sum stays within short
	 * range: -32768 / 2 twice gives -32768. A growing sweep offset moves tap 1 further back,
	 * lengthening its delay. It returns length.
	 */
	public static int processChorus(short[] input, int length, short[] output) {
		System.arraycopy(input, 0, delayBuffer, writeIndex, length);
		writeIndex += length;
		if (writeIndex >= bufferSize) writeIndex = 0;
		for (int i = 0; i < length; ++i) {			
			output[i] = (short)((int)delayBuffer[readIndices[0]++] / 2 + (int)delayBuffer[readIndices[1]++] / 2);
			int sweepOffset = (int)sweep.nextValue();
			int offsetDelta = sweepOffset - lastSweepOffset;
			if (offsetDelta != 0) {
				lastSweepOffset = sweepOffset;
				// Only the change in whole samples is applied, so tap 1 jumps by at most one
				// sample per step, plus the single larger jump from the starting offset.
				readIndices[1] -= offsetDelta;
			}
			// Both taps move by at most about one sample per pass, so one add or subtract of
			// bufferSize brings them back into range.
			for (int j = 0; j < 2; ++j) {
				if (readIndices[j] >= bufferSize) {
					readIndices[j] -= bufferSize;
				} else if (readIndices[j] < 0) {
					readIndices[j] += bufferSize;
				}
			}
		}
		return length;
	}

	/**
	 * Same ring-buffer and sweep walk as processChorus, but the dry tap keeps full level and the
	 * delayed tap is halved, so the sum is clamped: 30000 + 20000 / 2 = 40000 becomes 32767.
	 */
	public static int processFlanger(short[] input, int length, short[] output) {
		System.arraycopy(input, 0, delayBuffer, writeIndex, length);
		writeIndex += length;
		if (writeIndex >= bufferSize) writeIndex = 0;
		for (int i = 0; i < length; ++i) {
			output[i] = (short)Math.max(-32768, Math.min(32767, (int)delayBuffer[readIndices[0]++] + (int)delayBuffer[readIndices[1]++] / 2));
			int sweepOffset = (int)sweep.nextValue();
			int offsetDelta = sweepOffset - lastSweepOffset;
			if (offsetDelta != 0) {
				lastSweepOffset = sweepOffset;
				readIndices[1] -= offsetDelta;
			}
			for (int j = 0; j < 2; ++j) {
				if (readIndices[j] >= bufferSize) {
					readIndices[j] -= bufferSize;
				} else if (readIndices[j] < 0) {
					readIndices[j] += bufferSize;
				}
			}
		}
		return length;
	}

	/**
	 * Factors filled in by setDistortionGain and read by applyDistortion.
	 */
	private static float distortionGain;
	private static float distortionInputScale;
	private static float distortionOutputScale;

	/**
	 * Turns dB into a linear factor, so 0 dB gives 1. It reads distortionDegree at call time, so
	 * it must run again after the degree changes. With 0 dB and degree 20, the input scale is
	 * 32767 / 21 ≈ 1560.3. A full-scale sample becomes 21, which curves to 2 - 1/21 ≈ 1.952. The
	 * output scale is 32767 / 1.952 ≈ 16785, so full scale maps back to 32767, while a quiet
	 * sample of 1000 becomes 0.641 * 16785 ≈ 10757.
	 */
	public static void setDistortionGain(float decibels) {
		distortionGain = (float)Math.pow(10.0, (double)decibels / 20.0);
		distortionInputScale = 32767.0f * distortionGain / (float)(distortionDegree + 1);
		distortionOutputScale = (float)(32767.0f * distortionGain / (1.0 + 1.0 - 1.0 / (float)(distortionDegree + 1)));
	}

	/**
	 * Values within ±1 pass through unchanged, and larger ones follow 2 - 1/|x| with their sign
	 * kept. That curve meets the straight part at 1 and approaches 2 but never reaches it, so loud
	 * input is squeezed into the top of the range. It returns length.
	 */
	public static int applyDistortion(short[] input, int length, short[] output) {
		for (int i = 0; i < length; ++i) {
			float sample = (float)input[i] / distortionInputScale;
			if (Math.abs(sample) > 1.0f) sample = Math.signum(sample) * (float)(1.0 + 1.0 - 1.0 / Math.abs(sample));
			output[i] = (short)(sample * distortionOutputScale);
		}
		return length;
	}

	/**
	 * Copies the track's .fx file from the undo entry's folder back into the project; a null entry
	 * or a missing file leaves the project as it is.
	 */
	public static void importTrack(int track, UndoEntry undoEntry) {
		if (undoEntry == null) return;
		File fxDocument = new File(undoEntry.getPath() + "Track" + Integer.toString(track + 1) + ".fx");
		if (fxDocument.exists()) AppUtils.copy(fxDocument, new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".fx"));
	}

	/**
	 * Returns the samples still queued between the delayed tap and the dry tap, halved as in
	 * processChorus, to play out the tail. When the dry tap has wrapped below the delayed one it
	 * is raised by bufferSize to get the forward distance. With bufferSize 57344, taps 100 and
	 * 56000 give 57444 - 56000 = 1444 samples. The output array must hold that many.
	 */
	public static int drainDelayBuffer(short[] output) {
		if (readIndices[0] < readIndices[1]) readIndices[0] += bufferSize;
		int toRead = readIndices[0] - readIndices[1];
		for (int i = 0; i < toRead; ++i) {
			// The read position may run past the end of the ring buffer
			output[i] = (short)((int)delayBuffer[readIndices[1]++ % bufferSize] / 2);
		}
		return toRead;
	}

	/**
	 * Copies the project's .fx file into the undo entry's folder when an entry is given, then
	 * deletes it from the project either way, so a later loadTrack writes defaults.
	 */
	public static void exportTrack(int track, UndoEntry undoEntry) {
		File fxDocument = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".fx");
		if (fxDocument.exists()) {
			if (undoEntry != null) AppUtils.copy(fxDocument, new File(undoEntry.getPath() + "Track" + Integer.toString(track + 1) + ".fx"));
			fxDocument.delete();
		}
	}

	/**
	 * Reads tracks 0 to 7 one after another, so each array needs at least 8 slots. Afterwards the
	 * shared fields hold track 7's values, not those of the track being edited.
	 */
	public static void readAllDelayStates(boolean[] delayStates, int[] delays, boolean[] pingPongStates) {
		for (int i = 0; i < 8; ++i) {
			readTrackFile(i);
			delayStates[i] = delayEffect;
			delays[i] = delayDelay;
			pingPongStates[i] = pingPong;
		}
	}

	/**
	 * Spinner position 0 stands for 435 Hz and each position adds 1 Hz, so 440 Hz is position 5;
	 * spinnerIndexToPitch is the exact inverse.
	 */
	private int pitchToSpinnerIndex(int Hz) {
		return Hz - 435;
	}

	private int spinnerIndexToPitch(int i) {
		return i + 435;
	}
}
