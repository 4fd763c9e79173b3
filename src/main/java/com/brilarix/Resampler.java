/*
 * Converts 16-bit audio between sample rates by windowed-sinc interpolation. process() appends
 * input to a history buffer, emits each output whose kernel window is fully buffered, then moves
 * the still-needed tail to the front; flush() pads with silence to finish. position, in input
 * samples, advances by step per output.
 */
package com.brilarix;

import java.util.Arrays;

public class Resampler {

	private short[] buffer;
	private float[] kernel;
	private double inRate, outRate, kernelScale, halfWidth, position, step;
	private int bufferLen;
	private int windowStart, windowEnd;
	
	public Resampler(double sourceRate, double dstRate) {
		// Blackman-windowed sinc with 256 entries per input sample over 15 lobes, plus 16 zeros
		// that rounded edge indexes land on.
		kernel = new float[256 * 15 + 16];
		buffer = new short[1280 + 1024];
		inRate = sourceRate;
		outRate = dstRate;
		float scale;
		// Downsampling stretches the kernel to cut off at 95% of the output Nyquist and scales it
		// by the rate ratio: 48000 to 44100 gives kernelScale about 223 and halfWidth about 17.2.
		if (dstRate >= sourceRate) {
			kernelScale = 256;
			scale = 1;
		} else {
			kernelScale = (outRate * 256) / inRate * 0.95f;
			scale = (float)(dstRate / sourceRate);
		}
		halfWidth = (128 * 30) / kernelScale;
		step = inRate / outRate;
		kernel[0] = scale;
		for (int i = 1; i < 15 * 256; i++) {
			double t = i * Math.PI / 256.0;
			float sinc = (float) (Math.sin(t) / t);
			float window = 0.42f - 0.5f * (float)Math.cos(2 * Math.PI * (i + 15 * 256) / (15 * 256 * 2)) + 0.08f * (float)Math.cos(4 * Math.PI * (i + 15 * 256) / (15 * 256 * 2));
			kernel[i] = sinc * window * scale;
		}
		for (int i = 15 * 256; i < 15 * 256 + 16; i++)
			kernel[i] = 0;
		Arrays.fill(buffer, (short)0);
		bufferLen = 16 * 8;
		position = 16 * 8;
	}
	
	public int countOutput(int size) {
		return (int)Math.ceil(size * outRate / inRate);
	}

	public int process(short[] src, int start, int len, short[] dst, int dstOffset) {
		for (int i = start; i < start + len; i++) {
			buffer[bufferLen++] = src[i];
		}
		int outSize = 0;
		int dstPos = 0;
		while (true) {
			windowEnd = (int)Math.floor(position + halfWidth);
			windowStart = (int)Math.ceil(position - halfWidth);
			if (windowEnd >= bufferLen)
				break;
			dst[dstOffset + outSize++] = computeSample();
			position += step;
		}
		// windowStart belongs to the next output, so keeping samples from it onward and rebasing
		// position preserves that output's window.
		for (int i = windowStart; i < bufferLen; i++) {
			buffer[dstPos++] = buffer[i];
		}
		position -= windowStart;
		bufferLen = dstPos;
		return outSize;
	}

	public int flush(short[] dst, int dstOffset) {
		// Zeros past the real input let the final windows read silence.
		Arrays.fill(buffer, bufferLen, buffer.length, (short)0);
		int outSize = 0;
		while ((int)Math.ceil(position) < bufferLen) {
			windowEnd = (int)Math.floor(position + halfWidth);
			windowStart = (int)Math.ceil(position - halfWidth);
			dst[dstOffset + outSize++] = computeSample();
			position += step;
		}
		return outSize;
	}

	// convolve input with windowed sinc
	private short computeSample() {
		int l = (int) Math.floor(position + 1);
		double rl = Math.floor(position + 1) - position;
		int index = (int)(rl * kernelScale + 0.5);
		float sample = 0;
		while (l <= windowEnd) {
			sample += buffer[l] * kernel[index];
			l++;
			rl++;
			index = (int)(rl * kernelScale + 0.5f);
		}
		int k = (int) Math.floor(position);
		// Left-side distance is position minus floor(position); at an integer position it is 0,
		// which reads kernel[0].
		rl = 1 - (Math.floor(position + 1) - position);
		index = (int)(rl * kernelScale + 0.5);
		while (k >= windowStart) {
			sample += buffer[k] * kernel[index];
			k--;
			rl++;
			index = (int)(rl * kernelScale + 0.5);
		}
		sample = Math.max(Math.min(sample, 32767), -32768);
		return (short)sample;
	}

}
