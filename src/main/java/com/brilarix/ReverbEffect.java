/*
 * Adds reverberation to 16-bit blocks: eight damped feedback comb filters run in parallel on the
 * input, their sum passes through four all-pass filters in series, and the result is blended with
 * the dry signal. Filter state persists across calls, updateParams sets gains that the inner
 * filters read directly, and drain() feeds silence for 100 ms to let the tail ring out.
 */
package com.brilarix;

public class ReverbEffect {

	private float feedback, damping, wetGain, mix;
	private float dryMix, feedbackGain, dampingGain;
	private CombFilter[] combs;
	private AllPassFilter[] allPasses;
	private int remaining;
	
	public ReverbEffect(int roomSize, int damping, int level, int mix) {
		updateParams(roomSize, damping, level, mix);
		// Delay lengths are these intervals times BrilarixActivity.sampleRate; differing lengths keep the
		// echoes from lining up.
		combs = new CombFilter[8];
		combs[0] = new CombFilter(BrilarixActivity.sampleRate, 0.025306122f);
		combs[1] = new CombFilter(BrilarixActivity.sampleRate, 0.026938776f); 
		combs[2] = new CombFilter(BrilarixActivity.sampleRate, 0.028956916f);
		combs[3] = new CombFilter(BrilarixActivity.sampleRate, 0.030748298f);
		combs[4] = new CombFilter(BrilarixActivity.sampleRate, 0.0322449f);
		combs[5] = new CombFilter(BrilarixActivity.sampleRate, 0.033809524f); 
		combs[6] = new CombFilter(BrilarixActivity.sampleRate, 0.035306122f); 
		combs[7] = new CombFilter(BrilarixActivity.sampleRate, 0.036666665f); 
		allPasses = new AllPassFilter[4];
		allPasses[0] = new AllPassFilter(BrilarixActivity.sampleRate, 0.0051020407f);
		allPasses[1] = new AllPassFilter(BrilarixActivity.sampleRate, 0.0126077095f);
		allPasses[2] = new AllPassFilter(BrilarixActivity.sampleRate, 0.01f); 
		allPasses[3] = new AllPassFilter(BrilarixActivity.sampleRate, 0.0077324263f); 
		// At 44100 Hz this is 4410 samples of tail for drain().
		remaining = msToSamples(100);
	}
	
	public int getLatencyMs() {
		return 100;
	}

	public int renderWithParams(short[] src, int n, short[] dst, int roomSize, int damping, int wetLevel, int mix) {
		updateParams(roomSize, damping, wetLevel, mix);
		return render(src, n, dst);
	}

	public int render(short[] src, int n, short[] dst) {
		float[] mono = new float[n];
		// The first comb overwrites mono and the rest add to it, summing all eight unscaled.
		combs[0].process(src, n, mono, false);
		for (int i = 1; i < 8; i++)
			combs[i].process(src, n, mono, true);
		for (int i = 0; i < 4; i++)
			allPasses[i].process(mono, n);
		for (int i = 0; i < n; i++)
			dst[i] = (short)Math.max(-32768, Math.min(32767, wetGain * (dryMix * src[i] + mix * mono[i])));
		return n;
	}

	// renders the remaining reverb tail from silent input
	public int drain(short[] dst) {
		// Once the 100 ms budget is spent, calls render and return 0 samples.
		int n = Math.min(remaining, dst.length);
		render(new short[n], n, dst);
		remaining -= n;
		return n;
	}

	private void updateParams(int roomSize, int damping, int level, int mix) {
		// Feedback is 0.7 at roomSize 10 and about 0.98 at 100; damping is 0 at 10 and 0.4 at 100.
		this.feedback = (roomSize - 10) * 0.0031111115f + 0.7f;
		this.damping = (damping - 10) * 0.0044444446f + 0f;
		feedbackGain = 1f - feedback;
		dampingGain = 1f - this.damping;
		// level*10/200 is level/20, so level is in decibels: 6 gives about 2x.
		wetGain = (float)Math.pow(10.0, level * 10 / 200.0);
		this.mix = mix / 100f;
		dryMix = 1f - this.mix;
	}

	private int msToSamples(int ms) {
		return (int)((float)BrilarixActivity.sampleRate * ms / 1000f);
	}

	private class CombFilter {
		float[] buffer;
		int index;
		float lastOut;
		
		public CombFilter(float sampleRate, float interval) {
			// 0.025306122 s at 44100 Hz truncates to 1116 samples.
			buffer = new float[(int)(interval * sampleRate)];
			index = 0;
			lastOut = 0f;
		}
		
		public void process(short[] src, int n, float[] dst, boolean add) {
			for (int i = 0; i < n; i++) {
				float fed = src[i] * feedbackGain + lastOut * feedback;
				// One-pole low-pass on the delayed sample; more damping keeps more of the last
				// output, which dulls the highs.
				lastOut = buffer[index] * dampingGain + lastOut * damping;
				buffer[index] = fed;
				index++;
				if (index >= buffer.length)
					index = 0;
				if (add) {
					dst[i] += lastOut;
				} else {
					dst[i] = lastOut;
				}
			}
		}
	}

	private class AllPassFilter {
		float[] buffer;
		int index;
		
		public AllPassFilter(float sampleRate, float interval) {
			buffer = new float[(int)(interval * sampleRate)];
			index = 0;
		}
		
		public void process(float[] samples, int n) {
			for (int i = 0; i < n; i++) {
				float ff = buffer[index];
				// All-pass with gain 0.5: the line stores the input minus half the delayed value,
				// and the output is the delayed value plus half of that.
				float fed = samples[i] - ff * 0.5f;
				samples[i] = ff + fed * 0.5f;
				buffer[index] = fed;
				index++;
				if (index >= buffer.length)
					index = 0;
			}
		}
	}


}
