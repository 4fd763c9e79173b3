package com.brilarix;

/** Test helper: makes tones and measures them. */
final class Signals {
	private Signals() {}

	static short[] sine(double freq, int rate, int n, double amplitude) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * freq * i / rate));
		return s;
	}

	/** Frequency from the rising zero crossings between from and to, interpolated. */
	static double frequency(short[] s, int from, int to, int rate) {
		double first = -1, last = -1;
		int count = 0;
		for (int i = Math.max(from, 1); i < to; i++)
			if (s[i - 1] < 0 && s[i] >= 0) {
				double t = i - 1 + (double) -s[i - 1] / (s[i] - s[i - 1]);
				if (first < 0) first = t; else count++;
				last = t;
			}
		return count == 0 ? 0 : count * rate / (last - first);
	}

	static int peak(short[] s, int from, int to) {
		int p = 0;
		for (int i = from; i < to; i++) p = Math.max(p, Math.abs(s[i]));
		return p;
	}
}
