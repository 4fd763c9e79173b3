package com.brilarix;

import java.util.Arrays;

// pitchshifting methods and data used in waveform analysis/processing
// ------------------------------------------------------------------------------------

class PitchShifter {

    // flags (1 = in scale, 0 = not) for the 12 notes above the reference frequency
    private int[] scaleMask;
    // key and type of the scale (used to build scaleMask), reference frequency of the
    //  scale, and sample rate of the audio being processed
    private int rootNote;
    private int scaleType;
    private int tuningHz;
    private int sampleRate;

    // frame length in samples (a "frame" is a short, analyzable part ("snapshot")
    //  of the audio)
    private int frameSize;

    // window used in grabbing snapshots from the input signal
    private double[] window;
    // windowSquared[i] = window[i] * window[i]
    private double[] windowSquared;

    // measuredPitches is one measured pitch (Hz) per frame in input
    // targetPitches is list of frequencies to pitch-shift to
    // pitchRatios[i] is factor by which each snapshot will be stretched or compressed
    private double[] measuredPitches;
    private double[] targetPitches;
    private double[] pitchRatios;

    // length of fft to use in pitch estimation
    // (set to 4 times frameSize)
    private int paddedSize;
    private FFT paddedFft;
    private double[] paddedReal;
    private double[] paddedImag;

    // length of fft to use in pitch shifting
    private FFT frameFft;
    private double[] frameReal;
    private double[] frameImag;

    // currentReal[i] & currentImag[i] refer to the current frame's i'th frequency bin
    //  (i.e. snapshot's ith frequency band);
    // shiftedReal/Imag refers to the current spectrum after shifting;
    // previousReal/Imag and previousShiftedReal/Imag are the same for the previous frame.
    // phases and previousPhases are phase angles of the current and previous
    //  original spectra.
    // previousShiftedPhases are the phases angles of the previous spectrum after the
    //  shift.
    private double[] currentReal;
    private double[] currentImag;
    private double[] shiftedReal;
    private double[] shiftedImag;
    private double[] previousReal;
    private double[] previousImag;
    private double[] previousShiftedReal;
    private double[] previousShiftedImag;
    private double[] binOmegas;
    private double[] phases;
    private double[] previousPhases;
    private double[] previousShiftedPhases;

    // number of low-frequency bins of the padded spectrum searched for peaks
    private int peakSearchLimit;

    // magnitudes and phases of the searched bins of the current frame
    private double[] magnitudes;
    private double[] spectrumPhases;

    // phase of last frame at each frequency
    private double[] lastPhases;
    // pitch estimation from the previous frame
    private double previousPitch;

    private int frameCount;
    private int frameIndex;

    // the four resynthesized quarter-step frames of the current block
    private double[] firstPartial;
    private double[] secondPartial;
    private double[] thirdPartial;
    private double[] fourthPartial;

    // accumulator buffer and weight buffer for overlap-add
    private double[] outputBuffer;
    private double[] weightBuffer;

    // stretch in samples of the last block added to the accumulator buffer
    private int outputOffset;

    // position of reader into the accumulator buffer
    private double readPosition;

    // ------------------------------------------------------------------------------------

    PitchShifter(int rootNote, int scaleType, int tuningHz, int numSamples, int sampleRate) {

        this.rootNote = rootNote;
        this.scaleType = scaleType;
        this.tuningHz = tuningHz;
        this.sampleRate = sampleRate;

        this.frameSize = 1024;
        // For example, 44100 samples give 43 full frames plus one partial frame, 44 in all.
        this.frameCount = numSamples / frameSize;
        if (numSamples - frameCount * frameSize > 0) {
            frameCount++;
        }

        // window[0] is (1 - cos(2 * pi / 1025)) / 2, about 9.4e-6, so every sample a frame covers
        // adds a nonzero weight.
        window = new double[frameSize];
        // take a Hann window two samples longer and drop its zero endpoints
        System.arraycopy(hannWindow(frameSize + 2), 1, window, 0, frameSize);

        windowSquared = new double[frameSize];
        for (int i = 0; i < frameSize; i++)
            windowSquared[i] = window[i] * window[i];

        measuredPitches = new double[frameCount];
        targetPitches = new double[frameCount];
        pitchRatios = new double[frameCount];

        // Padding to 4096 gives bins of sampleRate / 4096, about 10.77 Hz at 44100 Hz. The 256
        // searched bins then reach about 2756 Hz.
        paddedSize = 4 * frameSize;
        paddedFft = new FFT(paddedSize, 0);
        paddedReal = new double[paddedSize];
        paddedImag = new double[paddedSize];

        frameFft = new FFT(frameSize, 0);
        frameReal = new double[frameSize];
        frameImag = new double[frameSize];
        currentReal = new double[frameSize / 2 + 1];
        currentImag = new double[frameSize / 2 + 1];
        shiftedReal = new double[frameSize / 2 + 1];
        shiftedImag = new double[frameSize / 2 + 1];
        previousReal = new double[frameSize / 2 + 1];
        previousImag = new double[frameSize / 2 + 1];
        previousShiftedReal = new double[frameSize / 2 + 1];
        previousShiftedImag = new double[frameSize / 2 + 1];
        binOmegas = new double[frameSize / 2 + 1];
        phases = new double[frameSize / 2 + 1];
        previousPhases = new double[frameSize / 2 + 1];
        previousShiftedPhases = new double[frameSize / 2 + 1];

        peakSearchLimit = frameSize / 4;
        magnitudes = new double[peakSearchLimit];
        spectrumPhases = new double[peakSearchLimit];
        lastPhases = new double[peakSearchLimit];
        previousPitch = 0;
        frameIndex = 0;

        buildScaleMask();

        for (int i = 0; i < binOmegas.length; i++) {
            // angular frequency (radians per sample) of the i'th bin of the frame FFT
            binOmegas[i] = 2 * Math.PI * i / frameSize;
        }

        firstPartial = new double[frameSize];
        secondPartial = new double[frameSize];
        thirdPartial = new double[frameSize];
        fourthPartial = new double[frameSize];

        outputBuffer = new double[frameSize * 6];
        weightBuffer = new double[frameSize * 6];
        outputOffset = 0;
        readPosition = 0;
    }

    // ------------------------------------------------------------------------------------

    // Generate scaleMask[] indicating which notes are in the scale from
    //  rootNote and scaleType.
    // Each row of interval[] holds the semitone steps of one scale type.
    private void buildScaleMask() {

        int[][] interval = {
                {2, 2, 1, 2, 2, 2, 0, 0, 0, 0, 0},
                {2, 1, 2, 2, 2, 1, 0, 0, 0, 0, 0},
                {1, 2, 2, 2, 1, 2, 0, 0, 0, 0, 0},
                {2, 2, 2, 1, 2, 2, 0, 0, 0, 0, 0},
                {2, 2, 1, 2, 2, 1, 0, 0, 0, 0, 0},
                {2, 1, 2, 2, 1, 2, 0, 0, 0, 0, 0},
                {1, 2, 2, 1, 2, 2, 0, 0, 0, 0, 0},
                {2, 2, 3, 2, 0, 0, 0, 0, 0, 0, 0},
                {3, 2, 2, 3, 0, 0, 0, 0, 0, 0, 0},
                {3, 2, 1, 1, 3, 0, 0, 0, 0, 0, 0},
                {3, 1, 1, 1, 1, 3, 0, 0, 0, 0, 0},
                {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}
        };

        int note = rootNote;
        scaleMask = new int[12];
        // rootNote and scaleType must be 0..11. Zero steps re-mark the same note, so shorter
        // scales are padded with them. The root is always marked, which the searches in
        // snapPitchesToScale rely on to end.
        scaleMask[rootNote] = 1;
        for (int i = 0; i < 11; i++) {
            note += interval[this.scaleType][i];
            if (note > 11) note -= 12;
            scaleMask[note] = 1;
        }
    }

    // ------------------------------------------------------------------------------------

    // Resynthesize the next block of audio stretched by ratio (in four quarter-frame
    //  steps), overlap-add it into outputBuffer, then resample the normalized part by
    //  ratio into buf.
    // stage 0 primes the buffers with the first frame, 1 adds the second block
    //  without producing output, any other value also writes samples to buf.
    // Return number of samples written to buf[].
    int generateOutput(short[] audio, double ratio, int stage, double[] buf) {

        int totalWindowSize = frameSize;
        // Priming keeps the frame at frameSize / 2 unchanged. Its output and weight seed the
        // accumulator, and it becomes the previous frame for the first phase advance.
        if (stage == 0) {
            analyzeSegment(audio, frameSize / 2, 1, 1, stage, firstPartial);
            System.arraycopy(firstPartial, 0, outputBuffer, 0, frameSize);
            System.arraycopy(windowSquared, 0, weightBuffer, 0, frameSize);
            return 0;
        }

        // total stretch in samples, split over the four quarter-frame steps
        int overlapSize = (int) Math.floor(ratio * totalWindowSize + 0.5) - totalWindowSize;
        // For ratio 1.1, round(1126.4) - 1024 = 102, which is split into steps t, t, b, a = 26,
        // 26, 25, 25 (still 102). Splitting the magnitude makes a negative stretch round like a
        // positive one: ratio 0.7071 gives -300, or -75 per step.
        int overlapSign = Integer.signum(overlapSize);
        overlapSize *= overlapSign;
        int t = (int) Math.floor(((double) overlapSize) / 4 + 0.5);
        int a = overlapSize - 3 * t;
        int b = t;
        // t - a is at most 2 here. When it is 2, one sample moves from b to a so the steps differ
        // by at most one, and the sum is unchanged.
        if (t - a >= 2) {
            b--;
            a++;
        }
        overlapSize *= overlapSign;
        a *= overlapSign;
        b *= overlapSign;
        t *= overlapSign;

        // Frames start at 3, 4, 5 and 6 quarter frames, so audio needs at least 10 * frameSize / 4
        // samples. The input hop of frameSize / 4 from the previous call's last frame holds only
        // if audio starts frameSize samples later than in that call. The hop from the priming
        // frame at frameSize / 2 holds only if audio starts at the same place.
        analyzeSegment(audio, 3 * frameSize / 4, frameSize / 4, (frameSize / 4) + t,
                stage, firstPartial);
        analyzeSegment(audio, 4 * frameSize / 4, frameSize / 4, (frameSize / 4) + t,
                stage, secondPartial);
        analyzeSegment(audio, 5 * frameSize / 4, frameSize / 4, (frameSize / 4) + b,
                stage, thirdPartial);
        analyzeSegment(audio, 6 * frameSize / 4, frameSize / 4, (frameSize / 4) + a,
                stage, fourthPartial);

        // Each block begins where the previous call's last frame lies: at frameSize +
        // outputOffset, or at 0 after priming. Each frame is placed its lengthInSamples (frameSize
        // / 4 plus t, t, b or a) after the one before, and this must match what analyzeSegment was
        // given.
        int blockStart = totalWindowSize + outputOffset;
        if (stage == 1) blockStart = 0;
        int firstStartInOutputBuffer = blockStart + totalWindowSize / 4 + t;
        int secondStartInOutputBuffer = blockStart + 2 * totalWindowSize / 4 + t + t;
        int thirdStartInOutputBuffer = blockStart + 3 * totalWindowSize / 4
                + t + t + b;
        int fourthStartInOutputBuffer = blockStart + 4 * totalWindowSize / 4
                + overlapSize;

        for (int i = 0; i < totalWindowSize; i++) {
            outputBuffer[i + firstStartInOutputBuffer] += firstPartial[i];
            weightBuffer[i + firstStartInOutputBuffer] += windowSquared[i];
        }
        for (int i = 0; i < totalWindowSize; i++) {
            outputBuffer[i + secondStartInOutputBuffer] += secondPartial[i];
            weightBuffer[i + secondStartInOutputBuffer] += windowSquared[i];
        }
        for (int i = 0; i < totalWindowSize; i++) {
            outputBuffer[i + thirdStartInOutputBuffer] += thirdPartial[i];
            weightBuffer[i + thirdStartInOutputBuffer] += windowSquared[i];
        }
        for (int i = 0; i < totalWindowSize; i++) {
            outputBuffer[i + fourthStartInOutputBuffer] += fourthPartial[i];
            weightBuffer[i + fourthStartInOutputBuffer] += windowSquared[i];
        }

        if (stage == 1) {
            outputOffset = overlapSize;
            return 0;
        }

        // normalize the completed part by the summed window weights
        for (int i = totalWindowSize / 2 + 1; i <= 3 * totalWindowSize / 2 + outputOffset; i++) {
            // The upper bound is this block's start plus frameSize / 2, which no frame from a
            // later call reaches. The upper bound is inclusive and the lower exclusive because the
            // shift below moves the sample at the upper bound to frameSize / 2, and it must not be
            // divided twice.
            outputBuffer[i] /= weightBuffer[i];
        }

        int result = 0;
        while (true) {
            // The readable part holds frameSize + outputOffset samples, and reading it at steps of
            // ratio resamples the stretch away. For ratio 1.1, 1126 / 1.1 is about 1024 samples,
            // so the length is kept and the pitch is scaled by ratio. buf must hold that many
            // samples.
            int firstReadPosition = (int) Math.floor(readPosition) + totalWindowSize / 2;
            int secondReadPosition = firstReadPosition + 1;
            double secondWeight = readPosition - Math.floor(readPosition);

            if (firstReadPosition >= 3 * totalWindowSize / 2 + outputOffset) {
                // shift the unread part of the accumulator back for the next block
                readPosition = secondWeight + firstReadPosition
                        - (3 * totalWindowSize / 2 + outputOffset);
                // Everything moves down by frameSize + outputOffset, so this block's last frame
                // lands at frameSize + overlapSize, the next blockStart. With stretches up to 424
                // (ratio 1.4142), the source ends at 1960 + 3921 = 5881, inside the 6144-sample
                // buffer.
                System.arraycopy(outputBuffer, 3 * totalWindowSize / 2 + outputOffset,
                        outputBuffer, totalWindowSize / 2,
                        3 * totalWindowSize + outputOffset + overlapSize + 1);
                System.arraycopy(weightBuffer, 3 * totalWindowSize / 2 + outputOffset,
                        weightBuffer, totalWindowSize / 2,
                        3 * totalWindowSize + outputOffset + overlapSize + 1);
                outputOffset = overlapSize;
                return result;
            }

            buf[result] = (outputBuffer[secondReadPosition] - outputBuffer[firstReadPosition])
                    * secondWeight + outputBuffer[firstReadPosition];
            result++;
            readPosition += ratio;
        }
    }

    // ------------------------------------------------------------------------------------

    // Snap each value in measuredPitches[] to the nearest note of the scale and place it
    //  in targetPitches[].
    // snappedPitchAboveOrBelow[n] holds the lower edge, centre and upper edge of the note
    //  n semitones above tuningHz.
    void snapPitchesToScale() {

        double pitchRatio = 1;

        double[][] snappedPitchAboveOrBelow = new double[12][3];
        // Row n holds tuningHz * 2^((2n-1)/24), 2^(2n/24) and 2^((2n+1)/24), i.e. note n plus or
        // minus a quarter tone. At 440 Hz, note 0 spans about 427.5 to 452.9 Hz. The top edge of
        // note 11 is exactly double the bottom edge of note 0, so the table covers one octave with
        // no gap.
        for (int i = 0; i <= 22; i += 2) {
            for (int j = -1; j <= 1; j++)
                snappedPitchAboveOrBelow[i / 2][j + 1] = tuningHz * Math.pow(2, ((double) (i + j))
                        / 24);
        }

        for (int i = 0; i < frameCount; i++) {

            // pitchRatio is not reset per frame, so the previous frame's octave is reused and the
            // loops below only adjust it.
            double scalePitch = measuredPitches[i] * pitchRatio;

            // Zero marks an unvoiced frame. Its target stays as it was (zero at first), which
            // computeShiftRatios maps to ratio 1.
            if (scalePitch == 0)
                continue;

            // fold the pitch into the octave covered by the table
            while (scalePitch < snappedPitchAboveOrBelow[0][0]) {
                scalePitch *= 2;
                pitchRatio *= 2;
            }

            while (scalePitch > snappedPitchAboveOrBelow[11][2]) {
                scalePitch /= 2;
                pitchRatio /= 2;
            }

            // n ends at most 11, since scalePitch is no higher than the top edge.
            int n = 0;
            while (n < 12) {
                if (scalePitch <= snappedPitchAboveOrBelow[n][2]) break;
                n++;
            }
            if (scaleMask[n] == 0) {

                // nearest scale note above
                int above = n;
                boolean wrappedAbove = false;
                do {
                    above++;
                    if (above > 11) {
                        above = 0;
                        wrappedAbove = true;
                    }
                } while (scaleMask[above] == 0);

                if (wrappedAbove) above += 12;

                // nearest scale note below
                int below = n;
                boolean wrappedBelow = false;
                do {
                    below--;
                    if (below < 0) {
                        below = 11;
                        wrappedBelow = true;
                    }
                } while (scaleMask[below] == 0);

                if (wrappedBelow) below -= 12;

                // distances in half-semitone steps
                int distanceAbove = (above - n - 1) * 2 + 1;
                int distanceBelow = (n - below - 1) * 2 + 1;

                if (scalePitch >= snappedPitchAboveOrBelow[n][1]) {
                    distanceBelow++;
                } else {
                    distanceAbove++;
                }

                if (distanceAbove > distanceBelow) {
                    if (wrappedBelow) {
                        below += 12;
                        // The wrapped note's table entry is an octave too high (or, below, too
                        // low), so pitchRatio is changed to move the final target by one octave.
                        pitchRatio *= 2;
                    }
                    n = below;
                } else {
                    if (wrappedAbove) {
                        above -= 12;
                        pitchRatio /= 2;
                    }
                    n = above;
                }
            }
            // Dividing by pitchRatio undoes the folding, returning to the measured pitch's octave.
            targetPitches[i] = snappedPitchAboveOrBelow[n][1] / pitchRatio;
        }
    }

    // ------------------------------------------------------------------------------------

    int getFrameSize() {
        return frameSize;
    }

    // ------------------------------------------------------------------------------------

    int getFrameCount() {
        return frameCount;
    }

    // ------------------------------------------------------------------------------------

    // Resynthesize the frame at samples[startInSamples..startInSamples+frameSize-1] with
    //  its phases advanced as if it lay lengthInSamples after the previous frame instead
    //  of offsetToSegmentInSamples, and write the windowed result to output[].
    // stage 0 keeps the frame unchanged and only stores it as the previous frame.
    private void analyzeSegment(short[] samples, int startInSamples, int offsetToSegmentInSamples, int
            lengthInSamples, int stage, double[] output) {

        for (int i = 0; i < frameSize; i++)
            frameReal[i] = window[i] * (((double) samples[startInSamples + i]) / Short.MAX_VALUE);
        Arrays.fill(frameImag, 0.0);
        frameFft.transform(frameReal, frameImag);

        // save real and imaginary values of current frame
        System.arraycopy(frameReal, 0, currentReal, 0, currentReal.length);
        System.arraycopy(frameImag, 0, currentImag, 0, currentImag.length);

        if (stage != 0) {

            phases = frameFft.phases(currentReal, currentImag, 0, phases.length);
            previousPhases = frameFft.phases(previousReal, previousImag, 0, previousPhases
                    .length);
            previousShiftedPhases = frameFft.phases(previousShiftedReal,
                    previousShiftedImag, 0, previousShiftedPhases.length);

            for (int i = 0; i < binOmegas.length; i++) {
                // Phase vocoder step: subtract the advance bin i would make over the input hop,
                // wrap what is left into [-pi, pi] as the bin's frequency deviation, then advance
                // the previous shifted phase at that true frequency over the output hop
                // lengthInSamples. Rotating by phaseShift keeps each bin's magnitude and changes only
                // its phase.
                double measuredPhaseChange = phases[i] - previousPhases[i] -
                        binOmegas[i] * offsetToSegmentInSamples;
                double deviationFromBinOmega = measuredPhaseChange - 2 * Math.PI * Math.round
                        (measuredPhaseChange / (2 * Math.PI));
                double phaseShift = previousShiftedPhases[i] + ((binOmegas[i] + deviationFromBinOmega
                        / offsetToSegmentInSamples) * lengthInSamples) - phases[i];
                double r = Math.cos(phaseShift);
                double t = Math.sin(phaseShift);

                shiftedReal[i] = (currentReal[i] * r) - (currentImag[i] * t);
                shiftedImag[i] = (currentImag[i] * r) + (currentReal[i] * t);
            }
            // The previous-frame state is overwritten only after the loop, because every bin above
            // reads it. This is why the four calls in generateOutput must run in order.
            System.arraycopy(currentReal, 0, previousReal, 0, currentReal.length);
            System.arraycopy(currentImag, 0, previousImag, 0, currentImag.length);
            System.arraycopy(shiftedReal, 0, previousShiftedReal, 0, shiftedReal.length);
            System.arraycopy(shiftedImag, 0, previousShiftedImag, 0, shiftedImag.length);
        } else {
            // The unshifted spectrum seeds both the original and the shifted previous state, so
            // the first advance starts from matching phases.
            System.arraycopy(currentReal, 0, previousReal, 0, currentReal.length);
            System.arraycopy(currentImag, 0, previousImag, 0, currentImag.length);
            System.arraycopy(currentReal, 0, previousShiftedReal, 0, currentReal.length);
            System.arraycopy(currentImag, 0, previousShiftedImag, 0, currentImag.length);
            System.arraycopy(currentReal, 0, shiftedReal, 0, currentReal.length);
            System.arraycopy(currentImag, 0, shiftedImag, 0, currentImag.length);
        }

        // System.arraycopy(x, y, a, b, c) copies from index y of array x to index b of
        //   array a. c items are copied.

        // generate waveform from inverse FFT, frameReal[0..frameSize-1], and frameImag
        System.arraycopy(shiftedReal, 0, frameReal, 0, frameSize / 2 + 1);
        System.arraycopy(shiftedImag, 0, frameImag, 0, frameSize / 2 + 1);

        // upper half is the complex conjugate mirror of the lower half
        for (int i = 0; i <= (frameSize / 2) - 2; i++) {
            frameReal[(frameSize / 2 + 1) + i] = shiftedReal[frameSize / 2 - 1 - i];
            frameImag[(frameSize / 2 + 1) + i] = -shiftedImag[frameSize / 2 - 1 - i];
        }
        // The output is windowed again, so each frame contributes window squared; weightBuffer
        // sums these weights.
        frameFft.inverseTransform(frameReal, frameImag);

        // window the samples and copy to output array
        for (int i = 0; i < frameSize; i++)
            output[i] = frameReal[i] * window[i];
    }

    // ------------------------------------------------------------------------------------

    // Calculate pitch shift ratios using targetPitches[] and measuredPitches[].
    // Ratios are limited to half an octave up or down; targetPitches[] is adjusted to
    //  match a limited ratio.
    double[] computeShiftRatios() {
        // The limits are about 0.7071 and 1.4142. The returned array is the pitchRatios field
        // itself, overwritten by the next call.
        double maxPitchRatio = Math.pow(2, 0.5);
        double minPitchRatio = Math.pow(2, -0.5);
        for (int i = 0; i < frameCount; i++) {
            pitchRatios[i] = 1;
            if (measuredPitches[i] == 0) continue;
            if (targetPitches[i] == 0) continue;

            pitchRatios[i] = targetPitches[i] / measuredPitches[i];
            if (pitchRatios[i] > maxPitchRatio) {
                pitchRatios[i] = maxPitchRatio;
                targetPitches[i] = pitchRatios[i] * measuredPitches[i];
            }
            if (pitchRatios[i] < minPitchRatio) {
                pitchRatios[i] = minPitchRatio;
                targetPitches[i] = pitchRatios[i] * measuredPitches[i];
            }
        }
        return pitchRatios;
    }

    // ------------------------------------------------------------------------------------

    // Estimate the pitch of one frame of samples and store it in measuredPitches[].
    // Once every frame is measured, single-frame gaps are filled with the average of
    //  their neighbours.
    void processFrame(short[] samples) {

        // samples must hold at least frameSize values; the remaining 3 * frameSize entries are
        // zero padding.
        for (int i = 0; i < frameSize; i++)
            paddedReal[i] = window[i] * (((double) samples[i]) / Short.MAX_VALUE);
        Arrays.fill(paddedReal, frameSize, paddedSize, 0.0);
        Arrays.fill(paddedImag, 0.0);
        paddedFft.transform(paddedReal, paddedImag);
        magnitudes = paddedFft.magnitudes(paddedReal, paddedImag, 0, peakSearchLimit);
        spectrumPhases = paddedFft.phases(paddedReal, paddedImag, 0, peakSearchLimit);

        // Peaks are stored from index 1, so the count is one more than the number of peaks, and at
        // most 19 peaks are kept.
        int estimatedPitchCount = 1;
        int[] estimatedPitches = new int[20];
        int bin = 1;

        // Find peaks of the spectrum: at least 3 rising bins, a top above 1, then at
        //  least 3 falling bins.
        while (bin < peakSearchLimit) {

            int risingFrequencyStreak = 0;
            while (magnitudes[bin] > magnitudes[bin - 1]) {
                bin++;
                risingFrequencyStreak++;
                if (bin >= peakSearchLimit) break;
            }
            if (bin >= peakSearchLimit) break;

            if (risingFrequencyStreak >= 3) {
                int peak = bin - 1;
                // The negated test also rejects NaN.
                if (!(magnitudes[peak] <= 1)) {

                    int fallingFrequencyStreak = 0;
                    while (magnitudes[bin] <= magnitudes[bin - 1]) {
                        bin++;
                        fallingFrequencyStreak++;
                        if (bin >= peakSearchLimit) break;
                    }
                    if (bin >= peakSearchLimit) break;

                    if (fallingFrequencyStreak >= 3) {
                        estimatedPitches[estimatedPitchCount] = peak;
                        estimatedPitchCount++;
                        if (estimatedPitchCount == 20) break;
                        // bin already sits on the one that starts the next rise, so the
                        // increment is skipped.
                        continue;
                    }
                }
            }
            bin++;
        }

        // lastPhases comes from the previous call, so successive calls must get consecutive frames
        // frameSize samples apart.
        double pitch = estimatePitch(estimatedPitches, estimatedPitchCount, spectrumPhases,
                lastPhases, previousPitch, sampleRate, paddedSize, frameSize);
        System.arraycopy(spectrumPhases, 0, lastPhases, 0, spectrumPhases.length);
        previousPitch = pitch;
        measuredPitches[frameIndex] = pitch;

        frameIndex++;

        // Each call fills the next slot, and a call beyond frameCount would index past
        // measuredPitches. Only a lone zero between two nonzero pitches is averaged; longer zero
        // runs stay.
        if (frameIndex == frameCount) {
            for (int i = 1; i < frameCount - 1; i++)
                if (measuredPitches[i] == 0 && measuredPitches[i - 1] != 0 &&
                        measuredPitches[i + 1] != 0)
                    measuredPitches[i] = (measuredPitches[i - 1] + measuredPitches[i + 1])
                            / 2;
        }
    }

    // ------------------------------------------------------------------------------------

    private double estimatePitch(int[] estimatedPitches, int count, double[] currentPhases, double[] lastPhases, double previousPitch, int sampleRate, int paddedSize, int frameSize) {

        double[] pitches = new double[count];

        // This is the phase advance per Hz over one hop: about 0.1459 rad for 1024 samples at
        // 44100 Hz.
        double radiansPerHz = 2 * Math.PI * frameSize / sampleRate;
        // width of one bin of the padded spectrum in Hz
        double binWidthHz = (double) sampleRate / paddedSize;

        for (int i = 1; i < count; i++) {
            int k = 0;
            int j = estimatedPitches[i];
            // unwrap the phase advance of peak bin j by whole turns until the frequency
            //  it gives is not below the bin under the peak

            double frequency;
            do {
                // Each turn adds sampleRate / frameSize Hz (about 43.07). The first candidate at
                // or above bin j - 1's frequency is kept, e.g. 204.6 Hz for j = 20.
                frequency = (currentPhases[j] - lastPhases[j] + k * 2 * Math.PI) / radiansPerHz;
                k++;
            } while (frequency < (j - 1) * binWidthHz);

            pitches[i] = frequency;
        }

        // no peak found
        if (count == 1) return 0;

        // A single peak must lie within 4% of previousPitch, so after an unvoiced frame
        // (previousPitch 0) it is always rejected.
        if (count == 2) {
            if (withinTolerance(pitches[1], previousPitch))
                return pitches[1];
            return 0;
        }

        double estimatedPitch = 0;
        // The lowest peak is taken when a later peak lies within 4% of 2 to 5 times it.
        for (int i = 2; i < count; i++) {
            for (int m = 2; m <= 5; m++)
                if (withinTolerance(pitches[1] * m, pitches[i])) estimatedPitch = pitches[1];
            if (estimatedPitch != 0) break;
        }
        if (estimatedPitch != 0) return estimatedPitch;

        if (count <= 3) return 0;

        // n = ceil(count / 2) keeps n - 1 and n + 1 in 1..count - 1; with three peaks (count 4),
        // it checks peaks 1, 2 and 3.
        int n = (int) Math.ceil(((double) count) / 2);
        if (withinTolerance(pitches[n] - pitches[n - 1], pitches[n + 1] - pitches[n]))
            return pitches[n] - pitches[n - 1];

        return 0;
    }

    // ------------------------------------------------------------------------------------

    // Create an array of length count, each item p filled with a value calculated using the
    // equation 0.5 * (1 - cos((p * 2 * pi)/(count - 1))).
    private double[] hannWindow(int count) {

        double[] results = new double[count];
        // count must be at least 2, or count - 1 is zero.
        for (int i = 0; i < count; i++) {
            results[i] = (1 - Math.cos(i * 2 * Math.PI / (count - 1))) / 2;
        }
        return results;
    }

    // ------------------------------------------------------------------------------------

    private boolean withinTolerance(double reference, double value) {

        // reference comes first, so withinTolerance(a, b) and withinTolerance(b, a) can differ.
        return value >= 0.96 * reference && value <= reference * 1.04;
    }

    // ------------------------------------------------------------------------------------
}
