package com.brilarix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.brilarix.lite.R;

import java.io.File;
import java.util.Arrays;

/**
 * Renders a track's effect offline: the dry Original/TrackN.wav goes through the effect and the
 * values saved in TrackN.fx, and the result replaces TrackN.wav. With no effect the original is
 * put back. Runs off the UI thread behind a progress dialog, then reloads the track and refreshes
 * its lane.
 */
class EffectProcessor extends AsyncTask<Void, Void, Void> {

	private final Activity activity;
	private final int track;
	private ProgressDialog progressDialog;

	EffectProcessor(Activity activity, int track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getString(R.string.applying_effect));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... unused) {
		String name = "Track" + (track + 1);
		File original = new File(BrilarixActivity.getProjectPath() + "Original/" + name + ".wav");
		File target = new File(BrilarixActivity.getProjectPath() + name + ".wav");
		int effect = Effects.readTrackFile(track);
		if (effect == 0) {
			AppUtils.copy(original, target);
		} else {
			short[] input = new short[(int) ((original.length() - 44) / 2)];
			WavFile source = new WavFile(original.getPath(), false);
			source.openAtOffset(0);
			int n = Math.max(0, source.readSamples(input));
			source.closeReader();
			WavFile output = new WavFile(track, false);
			output.createFile(BrilarixActivity.sampleRate);
			if (effect == 8) {
				short[] tuned = autoTune(Arrays.copyOf(input, n));
				output.writeSamples(tuned, tuned.length);
			} else {
				render(effect, input, n, output);
			}
			output.finishWrite();
		}
		// the envelope is computed again from the new samples
		new File(BrilarixActivity.getProjectPath() + name + ".env").delete();
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		progressDialog.dismiss();
		TrackState.loadTrack(track);
		BrilarixActivity.trackViews[track].refresh();
	}

	/**
	 * Runs the effect block by block; 8192-sample blocks keep the chorus and flanger ring buffer
	 * from wrapping inside a block. Reverb, chorus and flanger end with their tails.
	 */
	private static void render(int effect, short[] input, int n, WavFile output) {
		int rate = BrilarixActivity.sampleRate;
		ReverbEffect reverb = new ReverbEffect(Effects.reverbRoomSize, Effects.reverbDamping,
				Effects.reverbGain, Effects.reverbWeight);
		Tremolo tremolo = new Tremolo(Effects.tremoloModulation, Effects.tremoloFrequency);
		LadderFilter filter = new LadderFilter(rate);
		if (effect == 2)
			Effects.initChorus();
		else if (effect == 4)
			Effects.initFlanger();
		else if (effect == 3)
			Effects.setDistortionGain(0);
		short[] block = new short[8192];
		short[] result = new short[8192];
		for (int start = 0; start < n; start += block.length) {
			int length = Math.min(block.length, n - start);
			System.arraycopy(input, start, block, 0, length);
			switch (effect) {
				case 1: reverb.render(block, length, result); break;
				case 2: Effects.processChorus(block, length, result); break;
				case 3: Effects.applyDistortion(block, length, result); break;
				case 4: Effects.processFlanger(block, length, result); break;
				case 6: tremolo.process(block, length, result); break;
				case 7: filter.process(block, length, result, Effects.walkieLowerCorner,
						Effects.walkieUpperCorner, Effects.walkieGain); break;
				default: System.arraycopy(block, 0, result, 0, length); break;
			}
			output.writeSamples(result, length);
		}
		if (effect == 1) {
			int length;
			while ((length = reverb.drain(result)) > 0)
				output.writeSamples(result, length);
		} else if (effect == 2 || effect == 4) {
			output.writeSamples(result, Effects.drainDelayBuffer(result));
		}
	}

	/**
	 * Measures the pitch of each frame, snaps it to the key's scale and shifts the frame by the
	 * ratio. One frame of silence ahead aligns the output with the input; the length is kept.
	 */
	private static short[] autoTune(short[] input) {
		PitchShifter shifter = new PitchShifter(Effects.getAutoTuneKey(), Effects.getAutoTuneScale(),
				Effects.getAutoTuneRefPitch(), input.length, BrilarixActivity.sampleRate);
		int size = shifter.getFrameSize();
		int frames = shifter.getFrameCount();
		short[] audio = new short[(frames + 4) * size];
		System.arraycopy(input, 0, audio, size, input.length);
		for (int i = 0; i < frames; i++)
			shifter.processFrame(Arrays.copyOfRange(audio, (i + 1) * size, (i + 2) * size));
		shifter.snapPitchesToScale();
		double[] ratios = shifter.computeShiftRatios();
		double[] buf = new double[4 * size];
		short[] output = new short[input.length];
		shifter.generateOutput(audio, 1, 0, buf);
		shifter.generateOutput(audio, ratios[0], 1, buf);
		int written = 0;
		for (int i = 0; i < frames && written < output.length; i++) {
			int n = shifter.generateOutput(Arrays.copyOfRange(audio, (i + 1) * size, (i + 4) * size),
					ratios[i], 2, buf);
			for (int j = 0; j < n && written < output.length; j++)
				output[written++] = (short) Math.max(-32768, Math.min(32767, Math.round(buf[j] * Short.MAX_VALUE)));
		}
		return output;
	}
}
