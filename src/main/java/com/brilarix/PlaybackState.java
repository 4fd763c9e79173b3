/*
 * Drives the audio engine for three jobs: monitoring input levels, playing the project's tracks
 * (optionally while recording into one of them), and reviewing one original track through an
 * effect. prepare and playOriginal open the WAV readers, load and fade in a first buffer,
 * configure NativeAudio and start it; from then on the engine calls fillBuffer for output,
 * processRecording for input and onPlayerIdle when output ends. All session data sits in static
 * fields, so only one session runs at a time, and the static stop() picks its action from the
 * shared state field. Each track is double-buffered: fillBuffer mixes the front buffer while
 * asynchronous reads fill the back one, and readLatch counts down as those reads finish. Progress
 * and meter values reach the UI as Handler messages.
 */
package com.brilarix;

import android.media.AudioFormat;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Implements the engine callbacks. The constructor only resets state, so every other static field
 * keeps its value from the last session until prepare or playOriginal sets it again.
 */
public class PlaybackState implements NativeAudio.BufferHandler {
    /**
     * Effect selectors matched against the effect argument of playOriginal; any value outside this
     * set plays the track without processing.
     */
    private static final int OUTPUT_DRY = 0;
    private static final int OUTPUT_TREMOLO = 6;
    private static final int OUTPUT_REVERB = 1;
    private static final int OUTPUT_LADDER = 7;
    /**
     * Message codes for positionHandler: a position message carries frames in arg1 and elapsed
     * time in arg2, and a peak message carries the left and right levels.
     */
    private static final int POSITION_UPDATE = 0;
    private static final int PEAK_UPDATE = 1;
    /**
     * Session states. Wherever STATE_SPEAKING is tested it is handled exactly like
     * STATE_RECORD_PLAY, that is, as recording.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    static final int STATE_PLAYING = 2;
    static final int STATE_SPEAKING = 3;

    // Playing state while recording
    static final int STATE_RECORD_PLAY = 4;
    private static final int STATE_REVIEWING = 5;

    // Current state (IDLE, RECORDING, PLAYING, SPEAKING, RECORD_PLAY, REVIEWING)
    private static int state = STATE_IDLE;

    /**
     * Holds the review thread in playOriginal until stop() opens it.
     */
    private static final ConditionVariable pauseGate = new ConditionVariable();
    /**
     * At 10, processRecording sends a position once the accumulated elapsed time reaches 50/10 =
     * 5.
     */
    private static int updatesPerSecond = 10;

    /**
     * Set true by onPlayerIdle when playback ends and cleared by prepare.
     */
    public static boolean finished;
    /**
     * True only while playOriginal runs; it selects the single-track branch of fillBuffer and the
     * -1 report in onPlayerIdle.
     */
    private static boolean singleTrack;

    private static Handler positionHandler;
    public static Handler levelHandler;
    private static Handler mixHandler;
    private static MiniPlayer.PlaybackTask.ProgressReporter listener;

    /**
     * In prepare, slot i holds track i (0 to 7) and the masterIndex slot is replaced by the writer
     * when recording; in playOriginal the array has one slot.
     */
    private static WavFile[] tracks;
    /**
     * Length of the recording in frames. It starts at initialFrame plus the recorder buffer size,
     * and processRecording adds every incoming block, including blocks it skips.
     */
    private static int totalFrames;
    /**
     * A started track was opened at the loop start, or at the initial frame when not looping. An
     * active track is currently delivering data. On a loop wrap, activeTracks is restored from
     * startedTracks.
     */
    private static boolean[] startedTracks = new boolean[8];
    private static boolean[] activeTracks = new boolean[8];
    /**
     * Per-track levels from the mixer; they are applied only when mixHandler is set.
     */
    private static float[] trackGains = new float[8];
    private static int[] pans = new int[8];
    /**
     * Equal-power pan gains per track. When the mixer is live in stereo they also include the
     * track level.
     */
    private static float[] leftGains = new float[8];
    private static float[] rightGains = new float[8];
    /**
     * Per-track feedback delay settings and circular delay lines. delayIndices is the shared read
     * and write position in each line.
     */
    private static boolean[] delayEnabled = new boolean[8];
    private static int[] delayMs = new int[8];
    private static boolean[] crossFeed = new boolean[8];
    private static int[] delayLengths = new int[8];
    private static float[][] delayLeft = new float[8][];
    private static float[][] delayRight = new float[8][];
    private static int[] delayIndices = new int[8];
    /**
     * Each first/last pair bounds the loops over tracks. Empty sets use -1 and -2, so a loop of
     * the form i=first; i<=last runs zero times.
     */
    private static int firstActive;
    private static int lastActive;
    private static int activeCount;
    private static int firstStarted;
    private static int lastStarted;
    private static int startedCount;
    /**
     * Set when a loop wrap has rewound the readers, so that the next fillBuffer resets the
     * position and the active set.
     */
    private static boolean rangeChanged;
    /**
     * Frame index in the track files that the next mix starts from.
     */
    private static int framePosition;
    private static boolean looping;
    private static int loopStart;
    private static int loopEnd;
    private static boolean stereo;
    /**
     * True when recording; it is passed to configure, and it makes stopTracks finish the master
     * file.
     */
    private static boolean preloadMaster;
    private static int masterIndex;
    /**
     * Zeroed by prepare and used as a source of silence when processRecording pads the start of a
     * recording.
     */
    public static short[] scratchBuffer = new short[2*1024];

    private int elapsedTicks;

    /**
     * Counts the asynchronous reads still pending for the back buffers; fillBuffer waits on it
     * before it mixes.
     */
    private static CountDownLatch readLatch;
    /**
     * Indexed by track, then front or back buffer, then frame; each track buffer is mono.
     */
    private static short[][][] buffers;
    /**
     * Frames each track actually read into its front buffer; zero or less means end of file.
     */
    private static int[] availableFrames;
    /**
     * Selects the front buffer (0 or 1); the back buffer is bufferIndex ^ 1.
     */
    private static int bufferIndex;
    /**
     * Frames per track buffer. In stereo the engine size is halved, because mixBuffer then holds
     * two interleaved samples per frame.
     */
    private static int bufferFrames;
    /**
     * Float accumulator for the mix: interleaved left and right samples in stereo, one sample per
     * frame in mono.
     */
    private static float[] mixBuffer;
    private static float masterGain;
    /**
     * Starts at latencyFactor, so the first fillBuffer that reports progress sends a position at
     * once.
     */
    private int updateCounter;
    private static boolean peakProvided;

    /**
     * Window passed to NativeAudio.getMaxShort when the peak is computed here; 0 when metering is
     * off.
     */
    private static int meterWindow;
    private static int peakLevel;
    private static boolean meterEnabled;

    private static int effectType;
    private Tremolo tremolo;
    private LadderFilter ladderFilter;
    private ReverbEffect reverb;

    /**
     * Frames of input to discard (positive) or silent frames to prepend (negative) so the
     * recording lines up with playback; set once, from the latency, on the first recorded block.
     */
    public static int pendingSkip;
    /**
     * Set by prepare so that the first processRecording call computes pendingSkip.
     */
    private static boolean syncPending;

    /**
     * Message codes for mixHandler and for the monitoring levelHandler.
     */
    private static final int POSITION_UPDATE_MIX = 0;
    private static final int PEAK_UPDATE_MIX = 1;

    public PlaybackState() {
        state = STATE_IDLE;
    }

    // Send the position to the UI thread
    private void sendPosition(int position, int timeElapsed) {
        Message msg = positionHandler.obtainMessage();
        msg.what = POSITION_UPDATE;
        msg.arg1 = position;
        msg.arg2 = timeElapsed;
        positionHandler.sendMessage(msg);
    }

    // Stop the audio engine
    private static void release() {
        NativeAudio.stop();
        state = STATE_IDLE;
    }

    // Stop playing
    private static void stopTracks() {
        NativeAudio.stop();
        for (int i=firstStarted; i<=lastStarted; i++)
            if (startedTracks[i])
                tracks[i].closeReader();
        if (preloadMaster)
            tracks[masterIndex].finishWrite();
        state = STATE_IDLE;
    }

    // Start the audio engine with silent output to monitor input levels
    public void startMonitoring(Handler handler, int micPreset, int gainDb) {

        state = STATE_RECORDING;
        positionHandler = null;
        levelHandler = handler;
        mixHandler = null;
        listener = null;

        NativeAudio.configure(this, BrilarixActivity.sampleRate, false, true,
                gainDb, micPreset, true, false);
        NativeAudio.start();
    }

    @Override
    public void onPlayerIdle() {

        // Nothing to do while only monitoring input levels
        if (levelHandler != null)
            return;

        if (mixHandler != null) {
            finished = true;
            sendMixLevels(framePosition, 0, 0);
            return;
        }

        // Notify ProgressReporter that playback is idle
        if (singleTrack && (listener != null)) {
            listener.report(-1);
            return;
        }

        // Mark playback finished unless recording is in progress
        if ((state != STATE_SPEAKING) && (state != STATE_RECORD_PLAY)) {
            finished = true;
            if (positionHandler != null)
                sendPositionAndLevel(framePosition, 0, 0, 0);
        }
    }

    // Stop recording, playback, or review (depending on current state)
    public static void stop() {

        switch (state) {
            case STATE_IDLE:
                break;
            case STATE_RECORDING:
                release();
                break;
            case STATE_REVIEWING:
                pauseGate.open();
                break;
            default:
                stopTracks();
                break;
        }
    }

    // Start playback, optionally with recording
    public int prepare(boolean recording, int index, int gainDb,
                       Handler handler, Handler mixHandler, boolean looping,
                       int initialFrame, int loopStart, int loopEnd, boolean stereo,
                       boolean meterEnabled, boolean peakProvided, int micPreset) {

        if (recording)
            state = STATE_RECORD_PLAY;
        else
            state = STATE_PLAYING;
        // Playing multiple tracks
        singleTrack = false;
        // Recording reuses the track-selection index as the file to be written.
        preloadMaster = recording;
        masterIndex = index;
        positionHandler = handler;
        levelHandler = null;
        this.mixHandler = mixHandler;
        listener = null;
        this.looping = looping;
        this.loopStart = loopStart;
        this.loopEnd = loopEnd;
        this.stereo = stereo;
        this.meterEnabled = meterEnabled;
        this.peakProvided = peakProvided;
        // The engine has not started yet, so these resets cannot race with the callbacks.
        finished = false;
        Arrays.fill(scratchBuffer, (short)0);
        // Empty ranges use -1 and -2, so the track loops run zero times until a track is found.
        firstActive = -1;
        lastActive = -2;
        activeCount = 0;
        firstStarted = -1;
        lastStarted = -2;
        startedCount = 0;
        rangeChanged = false;
        updateCounter = NativeAudio.latencyFactor;
        elapsedTicks = 0;

        // Open the selected tracks for reading
        tracks = new WavFile[8];
        // When looping, every reader opens at loopStart so it can later be rewound. A track
        // becomes active only if it can also seek to initialFrame; a track too short to reach that
        // frame stays started but silent until the first wrap.
        if (looping) {
            for (int i=0; i<8; i++) {
                startedTracks[i] = false;
                activeTracks[i] = false;
                if (TrackState.isPlayable(i)) {
                    tracks[i] = new WavFile(i, false);
                    // Open a track at the start of the loop
                    if (tracks[i].openAtOffset(loopStart)) {
                        if (firstStarted == -1)
                            firstStarted = i;
                        lastStarted = i;
                        startedCount += 1;
                        startedTracks[i] = true;
                        // Activate the track if it can be positioned at the initial frame
                        if (tracks[i].seekSample(initialFrame)) {
                            if (firstActive == -1)
                                firstActive = i;
                            lastActive = i;
                            activeCount += 1;
                            activeTracks[i] = true;
                        }
                    }
                    else
                        tracks[i].closeReader();
                }
            }
        } else {
            // Open the tracks to start at the beginning of the selection
            for (int i = 0; i < 8; i++) {
                activeTracks[i] = false;
                startedTracks[i] = false;
                if (TrackState.isPlayable(i)) {
                    tracks[i] = new WavFile(i, false);
                    if (tracks[i].openAtOffset(initialFrame)) {
                        if (firstActive == -1) {
                            firstActive = i;
                            firstStarted = i;
                        }
                        lastActive = i;
                        lastStarted = i;
                        activeCount += 1;
                        startedCount += 1;
                        activeTracks[i] = true;
                        startedTracks[i] = true;
                    } else
                        tracks[i].closeReader();
                }
            }
        }
        // For example, a rate of 48000 gives a meter window of 24 samples.
        if (meterEnabled)
            meterWindow = BrilarixActivity.sampleRate/2000;
        else
            meterWindow = 0;
        peakLevel = 0;

        // The new file gets initialFrame frames of silence so the take lines up with the
        // selection. For example, 20000 frames are written in chunks of 8192, 8192 and 3616.
        if (recording) {
            // Initialize the main file, write silence preceding the selection
            tracks[masterIndex] = new WavFile(masterIndex, false);
            tracks[masterIndex].createFile(BrilarixActivity.sampleRate);
            short silence[] = new short[8*1024];
            int remaining = initialFrame;
            while (remaining > 0) {
                if (remaining >= 8*1024) {
                    tracks[masterIndex].writeSamples(silence, 8*1024);
                    remaining -= 8*1024;
                } else {
                    tracks[masterIndex].writeSamples(silence, remaining);
                    remaining = 0;
                }
            }
        } else if (startedCount == 0) {
            state = STATE_IDLE;
            return 1;
        }

        syncPending = true;

        // Keep track of total recording frames and playback position
        if (recording)
            totalFrames = initialFrame
                + NativeAudio.getRecorderBufferSize(BrilarixActivity.sampleRate);
        else
            framePosition = initialFrame;

        // Initialize player buffers
        if (stereo)
            bufferFrames = NativeAudio.getPlayerBufferSize(
                    BrilarixActivity.sampleRate, AudioFormat.CHANNEL_OUT_STEREO)/2;
        else
            bufferFrames = NativeAudio.getPlayerBufferSize(
                    BrilarixActivity.sampleRate, AudioFormat.CHANNEL_OUT_MONO);
        buffers = new short[8][2][bufferFrames];
        availableFrames = new int[8];
        bufferIndex = 0;
        if (stereo)
            mixBuffer = new float[2*bufferFrames];
        else
            mixBuffer = new float[bufferFrames];

        // With a live mixer the pans come from it; otherwise they are read from the stored
        // settings.
        if (mixHandler != null)
            pans = Mixer.getPans();
        else
            Mixer.readPanoramaIni(pans);
        for (int i=0; i<8; i++) {
            // Equal-power pan law: pan -100 gives left 1 and right 0, pan 0 gives about 0.707 on
            // both sides, and pan 100 gives left 0 and right 1.
            leftGains[i] = (float) Math.cos(Math.PI / 2.0 * (pans[i] + 100)/200);
            rightGains[i] = (float) Math.sin(Math.PI / 2.0 * (pans[i] + 100)/200);
        }

        // Read initial buffers
        masterGain = Mixer.getMasterGain();
        // Counts one read per active track. With no active track the count is zero and await
        // returns at once.
        readLatch = new CountDownLatch(activeCount);
        for (int i=firstActive; i<=lastActive; i++) {
            if (activeTracks[i])
                tracks[i].readAsync(buffers[i][bufferIndex], readLatch);
        }
        try {
            readLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Fade in
        float fadeFrames = Math.min(BrilarixActivity.sampleRate*0.1f, bufferFrames);
        for (int i=firstActive; i<=lastActive; i++) {
            if (activeTracks[i]) {
                for (int j = 0; j < (int) fadeFrames; j++)
                    buffers[i][bufferIndex][j] = (short) (j / fadeFrames * buffers[i][bufferIndex][j]);
            }
        }

        // Initialize delay data for tracks that use it
        Effects.readAllDelayStates(delayEnabled, delayMs, crossFeed);
        for (int i=0; i<8; i++) {
            // Delay length in samples; for example, 250 ms at 48000 Hz gives 12000.
            if (delayEnabled[i])
                delayLengths[i] = (int) (BrilarixActivity.sampleRate * (delayMs[i] / 1000f));
        }
        for (int i=0; i<8; i++) {
            if (delayEnabled[i]) {
                delayLeft[i] = new float[delayLengths[i]];
                Arrays.fill(delayLeft[i], 0.0f);
                // The right delay line exists only for stereo cross-feed, the only path that reads
                // it.
                if (stereo) {
                    if (crossFeed[i]) {
                        delayRight[i] = new float[delayLengths[i]];
                        Arrays.fill(delayRight[i], 0.0f);
                    }
                }
            }
        }
        Arrays.fill(delayIndices, 0);

        // The last argument is true only when metering is on and no recording is taking place.
        NativeAudio.configure(this, BrilarixActivity.sampleRate, stereo, preloadMaster,
                gainDb, micPreset, peakProvided,
                !(recording || !meterEnabled));
        NativeAudio.start();

        return 0;
    }

    // Play back the original version of a track with an optional effect
    public void playOriginal(MiniPlayer.PlaybackTask.ProgressReporter handler, int track,
                             int initialFrame, int effect) {
        tracks = new WavFile[1];
        tracks[0] = new WavFile(BrilarixActivity.getProjectPath()
                + "Original/Track" + Integer.toString(track+1) + ".wav", false);
        // If the file cannot be opened at initialFrame, the method returns before the state,
        // handlers or gate are changed.
        if (!tracks[0].openAtOffset(initialFrame)) {
            tracks[0].closeReader();
            return;
        }
        positionHandler = null;
        levelHandler = null;
        this.mixHandler = null;
        listener = handler;
        effectType = effect;
        switch (effect) {
            case OUTPUT_DRY:
                break;
            case OUTPUT_TREMOLO:
                tremolo = new Tremolo(Effects.tremoloModulation, Effects.tremoloFrequency);
                break;
            case OUTPUT_REVERB:
                reverb = new ReverbEffect(Effects.reverbRoomSize, Effects.reverbDamping,
                        Effects.reverbGain, Effects.reverbWeight);
                break;
            case OUTPUT_LADDER:
                ladderFilter = new LadderFilter(BrilarixActivity.sampleRate);
                break;
            default:
                break;
        }
        // The state is set before the engine starts, so stop() already sees REVIEWING and opens
        // the gate instead of closing readers.
        state = STATE_REVIEWING;
        singleTrack = true;
        // The gate is closed here so that block() below waits for stop().
        pauseGate.close();

        bufferFrames = NativeAudio.getPlayerBufferSize(BrilarixActivity.sampleRate, AudioFormat.CHANNEL_OUT_MONO);
        // The first buffer is read before the engine starts, so the position already includes one
        // buffer.
        framePosition = initialFrame + bufferFrames;
        buffers = new short[1][2][bufferFrames];
        availableFrames = new int[1];
        bufferIndex = 0;

        readLatch = new CountDownLatch(1);
        tracks[0].readAsync(buffers[0][bufferIndex], readLatch);
        try {
            readLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Fade in
        float fadeFrames = Math.min(BrilarixActivity.sampleRate*0.1f, bufferFrames);
        for (int j = 0; j < (int) fadeFrames; j++)
            buffers[0][bufferIndex][j] = (short) (j / fadeFrames * buffers[0][bufferIndex][j]);

        NativeAudio.configure(this, BrilarixActivity.sampleRate, false, false, 0, 0, false, false);
        NativeAudio.start();

        // Blocks the calling thread until stop() opens the gate. The engine is then stopped and
        // the reader closed on this thread.
        pauseGate.block();
        // Runs on the review thread after the gate opens, so the reader is closed only once the
        // engine has stopped.
        NativeAudio.stop();
        tracks[0].closeReader();
        state = STATE_IDLE;
        singleTrack = false;
    }

    // Load the data buffer with the next block of data at the media player's request.
    @Override
    public int fillBuffer(short[] data, boolean finished) {
        int dataLength = 0;
        switch (state) {
            // Monitoring outputs a full buffer of silence.
            case STATE_RECORDING:
                Arrays.fill(data, 0, data.length, (short)0);
                dataLength = data.length;
                break;

            case STATE_PLAYING:
            case STATE_RECORD_PLAY:
            case STATE_REVIEWING:
                // With a live mixer, master gain, track levels and pans are read again on each
                // call, so changes are heard within one buffer.
                if (mixHandler != null) {
                    masterGain = Mixer.getMasterGain();
                    trackGains = Mixer.getLevelGains();
                    if (stereo) {
                        pans = Mixer.getPans();
                        for (int i = 0; i < 8; i++) {
                            leftGains[i] = trackGains[i]
                                    * (float) Math.cos(Math.PI / 2.0 * (pans[i] + 100) / 200);
                            rightGains[i] = trackGains[i]
                                    * (float) Math.sin(Math.PI / 2.0 * (pans[i] + 100) / 200);
                        }
                    }
                }

                // Reset to the start of the loop after wrapping
                if (rangeChanged) {
                    framePosition = loopStart;
                    for (int i=firstStarted; i<=lastStarted; i++)
                        activeTracks[i] = startedTracks[i];
                    firstActive = firstStarted;
                    lastActive = lastStarted;
                    activeCount = startedCount;
                }

                // Wait for the tracks to finish data acquisition
                try {
                    readLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The single-track path always ends with bufferIndex flipped, so the buffer just
                // read becomes the front and the other one is read into next.
                if (singleTrack) {
                    availableFrames[0] = tracks[0].getFramesRead();

                    // Exit if there is no data available (end of file)
                    if (availableFrames[0] <= 0)
                        return 0;

                    // Otherwise, start the next data acquisition:
                    readLatch = new CountDownLatch(1);
                    // The next read is issued before processing, so file I/O overlaps with output.
                    tracks[0].readAsync(buffers[0][bufferIndex ^ 1], readLatch);

                    // Black-out rest of buffer and apply the selected effect
                    Arrays.fill(buffers[0][bufferIndex], availableFrames[0], bufferFrames, (short) 0);
                    // The effect parameters are read from Effects on each call, so edits apply
                    // while reviewing.
                    switch (effectType) {
                        case OUTPUT_TREMOLO:
                            tremolo.processWithParams(buffers[0][bufferIndex], data.length,
                                    data, Effects.tremoloModulation, Effects.tremoloFrequency);
                            break;
                        case OUTPUT_REVERB:
                            reverb.renderWithParams(buffers[0][bufferIndex], data.length,
                                    data, Effects.reverbRoomSize, Effects.reverbDamping,
                                    Effects.reverbGain, Effects.reverbWeight);
                            break;
                        case OUTPUT_LADDER:
                            ladderFilter.process(buffers[0][bufferIndex], data.length,
                                    data, Effects.walkieLowerCorner, Effects.walkieUpperCorner,
                                    Effects.walkieGain);
                            break;
                        default:
                            for (int j = 0; j < data.length; j++)
                                data[j] = buffers[0][bufferIndex][j];
                            break;
                    }

                    // Advances by data.length, the sample count, which equals the frame count
                    // because review output is mono.
                    framePosition += data.length;
                    // Reports a position four buffers behind the read position, clamped at zero.
                    if ((listener != null) && finished)
                        listener.report(Math.max(0,
                                framePosition - bufferFrames*4));
                    bufferIndex ^= 1;
                    dataLength = data.length;

                } // End of single track case

                else {

                    // Get the available data from all active tracks and check for end of files
                    int maxFrames = 0;
                    for (int i=firstActive; i<=lastActive; i++) {
                        if (activeTracks[i]) {
                            availableFrames[i] = tracks[i].getFramesRead();
                            maxFrames = Math.max(maxFrames, availableFrames[i]);
                            if (availableFrames[i] <= 0) {
                                activeTracks[i] = false;
                                activeCount -= 1;
                                if (activeCount == 0)
                                    break;
                            }
                        }
                    }

                    // Unless recording, exit if playback stopped or all files come to an end
                    if ((state != STATE_SPEAKING) && (state != STATE_RECORD_PLAY)) {
                        if ((state != STATE_PLAYING) && (state != STATE_REVIEWING))
                            return 0;
                        if ((activeCount == 0) && !looping)
                            return 0;
                    }

                    // Recompute the range of active tracks
                    firstActive = -1;
                    lastActive = -2;
                    for (int i=0; i<8; i++) {
                        if (activeTracks[i]) {
                            if (firstActive == -1)
                                firstActive = i;
                            lastActive = i;
                        }
                    }

                    // Wind for next data acquisition
                    if (looping) {
                        int remaining = loopEnd - framePosition;
                        int windup = bufferFrames;
                        rangeChanged = false;
                        // remaining can be zero or negative, and then nothing is mixed in this
                        // call.
                        if (remaining <= windup) {
                            // Wind all tracks to the start of the loop
                            rangeChanged = true;
                            windup = remaining;
                            readLatch = new CountDownLatch(startedCount);
                            for (int i=firstStarted; i<=lastStarted; i++) {
                                if (startedTracks[i]) {
                                    tracks[i].seekSample(loopStart);
                                    tracks[i].readAsync(
                                            buffers[i][bufferIndex ^ 1], readLatch);
                                }
                            }
                        } else {
                            // Wind active tracks for the next data acquisition
                            readLatch = new CountDownLatch(activeCount);
                            for (int i=firstActive; i<=lastActive; i++) {
                                if (activeTracks[i])
                                    tracks[i].readAsync(buffers[i][bufferIndex ^ 1], readLatch);
                            }
                        }

                        // Mix the frames up to the end of the loop
                        if (windup > 0) {
                            int bufferLength = windup;
                            if (stereo)
                                bufferLength = 2 * bufferLength;
                            // With no active tracks, the output is silence of the windup length.
                            if (activeCount == 0)
                                Arrays.fill(data, 0, bufferLength, (short) 0);
                            else {
                                Arrays.fill(mixBuffer, 0, bufferLength, 0.0f);
                                for (int i=firstActive; i<=lastActive; i++) {
                                    if (activeTracks[i]) {
                                        // Zeroes the tail of a short read so that ended tracks add
                                        // silence.
                                        Arrays.fill(buffers[i][bufferIndex],
                                                availableFrames[i], bufferFrames, (short) 0);
                                        if (stereo) {
                                            float leftGain = leftGains[i];
                                            float rightGain = rightGains[i];
                                            if (delayEnabled[i]) {
                                                // Ping-pong delay: the right line stores half of the
                                                // input plus the left echo, and the left line stores
                                                // half of the right echo, so echoes alternate sides
                                                // and halve each pass. The echoes are added without
                                                // pan gain.
                                                if (crossFeed[i]) {
                                                    for (int j=0; j<windup; j++) {
                                                        float in = buffers[i][bufferIndex][j];
                                                        float fl = delayLeft[i][delayIndices[i]];
                                                        float fr = delayRight[i][delayIndices[i]];
                                                        delayRight[i][delayIndices[i]] = (in + fl)/2.0f;
                                                        delayLeft[i][delayIndices[i]] = fr/2.0f;
                                                        delayIndices[i] += 1;
                                                        if (delayIndices[i] >= delayLengths[i])
                                                            delayIndices[i] = 0;
                                                        mixBuffer[2 * j] += fl + leftGain *in;
                                                        mixBuffer[2 * j + 1] += fr + rightGain* in;
                                                    }
                                                    continue;
                                                }
                                                // Plain feedback delay: each sample adds the delayed
                                                // value and stores half of the sum, so each echo is
                                                // half as loud as the previous one.
                                                for (int j=0; j<windup; j++) {
                                                    float x = buffers[i][bufferIndex][j]
                                                            + delayLeft[i][delayIndices[i]];
                                                    delayLeft[i][delayIndices[i]] = x/2.0f;
                                                    delayIndices[i] += 1;
                                                    if (delayIndices[i] >= delayLengths[i])
                                                        delayIndices[i] = 0;
                                                    mixBuffer[2 * j] += leftGain * x;
                                                    mixBuffer[2 * j + 1] += rightGain * x;
                                                }
                                                continue;
                                            }
                                            for (int j=0; j<windup; j++) {
                                                float x = buffers[i][bufferIndex][j];
                                                mixBuffer[2*j] += leftGain *x;
                                                mixBuffer[2*j+1] += rightGain*x;
                                            }
                                            continue;
                                        }
                                        if (delayEnabled[i]) {
                                            for (int j=0; j<windup; j++) {
                                                float x = buffers[i][bufferIndex][j]
                                                        + delayLeft[i][delayIndices[i]];
                                                delayLeft[i][delayIndices[i]] = x/2.0f;
                                                delayIndices[i] += 1;
                                                if (delayIndices[i] >= delayLengths[i])
                                                    delayIndices[i] = 0;
                                                mixBuffer[j] += x;
                                            }
                                        }
                                        else {
                                            for (int j=0; j<windup; j++)
                                                mixBuffer[j] += buffers[i][bufferIndex][j];
                                        }
                                    }
                                }
                                // Clamps before the cast so that loud mixes saturate instead of
                                // wrapping. For example, a scaled value of 40000 becomes 32767.
                                for (int i=0; i<bufferLength; i++)
                                    data[i] = (short) Math.max(-32768, Math.min(32767, masterGain * mixBuffer[i]));
                            }
                            // The front buffer has been consumed; the rewound reads go into the
                            // new front.
                            bufferIndex ^= 1;
                            dataLength = bufferLength;
                        } // End of looping case
                        framePosition += windup;
                    }

                    else {

                        // Issues the next reads before mixing, so file I/O overlaps with the mix.
                        readLatch = new CountDownLatch(activeCount);
                        for (int i=firstActive; i<=lastActive; i++) {
                            if (activeTracks[i])
                                tracks[i].readAsync(buffers[i][bufferIndex ^ 1], readLatch);
                        }

                        // No track is left (only possible while recording): data is zeroed, but 0
                        // bytes are reported.
                        if (activeCount == 0) {
                            Arrays.fill(data, 0, data.length, (short) 0);
                            dataLength = 0;
                        } else {
                            // Mix tracks into data buffer
                            Arrays.fill(mixBuffer, 0, mixBuffer.length, 0.0f);
                            for (int i=firstActive; i<=lastActive; i++) {
                                if (activeTracks[i]) {
                                    // Black-out the rest of the buffer
                                    Arrays.fill(buffers[i][bufferIndex], availableFrames[i],
                                            bufferFrames, (short) 0);
                                    if (stereo) {
                                        float leftGain = leftGains[i];
                                        float rightGain = rightGains[i];
                                        if (delayEnabled[i]) {
                                            if (crossFeed[i]) {
                                                for (int j=0; j<bufferFrames; j++) {
                                                    float in = buffers[i][bufferIndex][j];
                                                    float fl = delayLeft[i][delayIndices[i]];
                                                    float fr = delayRight[i][delayIndices[i]];
                                                    delayRight[i][delayIndices[i]] = (in + fl)/2.0f;
                                                    delayLeft[i][delayIndices[i]] = fr/2.0f;
                                                    delayIndices[i] += 1;
                                                    if (delayIndices[i] >= delayLengths[i])
                                                        delayIndices[i] = 0;
                                                    mixBuffer[2*j] += fl + leftGain*in;
                                                    mixBuffer[2*j+1] += fr + rightGain*in;
                                                }
                                                continue;
                                            }
                                            for (int j=0; j<bufferFrames; j++) {
                                                float a = buffers[i][bufferIndex][j]
                                                        + delayLeft[i][delayIndices[i]];
                                                delayLeft[i][delayIndices[i]] = a/2.0f;
                                                delayIndices[i] += 1;
                                                if (delayIndices[i] >= delayLengths[i])
                                                    delayIndices[i] = 0;
                                                mixBuffer[2*j] += leftGain*a;
                                                mixBuffer[2*j+1] += rightGain*a;
                                            }
                                            continue;
                                        }
                                        for (int j=0; j<bufferFrames; j++) {
                                            float a = buffers[i][bufferIndex][j];
                                            mixBuffer[2*j] += leftGain*a;
                                            mixBuffer[2*j+1] += rightGain*a;
                                        }
                                        continue;
                                    }
                                    // Mono with a live mixer: the track level is applied here,
                                    // since there are no pan gains to carry it.
                                    if (mixHandler != null) {
                                        float a = trackGains[i];
                                        if (delayEnabled[i]) {
                                            for (int j=0; j<bufferFrames; j++) {
                                                float in = buffers[i][bufferIndex][j]
                                                        + delayLeft[i][delayIndices[i]];
                                                delayLeft[i][delayIndices[i]] = in/2.0f;
                                                delayIndices[i] += 1;
                                                if (delayIndices[i] >= delayLengths[i])
                                                    delayIndices[i] = 0;
                                                mixBuffer[j] += a*in;
                                            }
                                        }
                                        else {
                                            for (int j=0; j<bufferFrames; j++)
                                                mixBuffer[j] += a*buffers[i][bufferIndex][j];
                                        }
                                    }
                                    else {
                                        // Mono without a mixer: the tracks are summed at unity
                                        // gain, and masterGain alone scales the sum.
                                        if (delayEnabled[i]) {
                                            for (int j=0; j<bufferFrames; j++) {
                                                float in = buffers[i][bufferIndex][j]
                                                        + delayLeft[i][delayIndices[i]];
                                                delayLeft[i][delayIndices[i]] = in/2.0f;
                                                delayIndices[i] += 1;
                                                if (delayIndices[i] >= delayLengths[i])
                                                    delayIndices[i] = 0;
                                                mixBuffer[j] += in;
                                            }
                                        }
                                        else {
                                            for (int j=0; j<bufferFrames; j++)
                                                mixBuffer[j] += buffers[i][bufferIndex][j];
                                        }
                                    }
                                }
                            }
                            // The buffer just mixed becomes the back buffer, which the reads
                            // issued above are already filling.
                            bufferIndex ^= 1;
                            for (int i=0; i<data.length; i++)
                                data[i] = (short) Math.max(-32768, Math.min(32767, masterGain*mixBuffer[i]));
                            dataLength = data.length;
                        }
                        // Advances by a full buffer even when the tracks returned fewer frames.
                        framePosition += bufferFrames;
                    }

                    // Progress goes only to playback, not recording. The position lags four
                    // buffers behind and is clamped at zero, except when looping, where the raw
                    // position is sent. Levels are sent on every call, positions once every
                    // latencyFactor calls.
                    if (((state != STATE_SPEAKING) && (state != STATE_RECORD_PLAY))
                            && finished) {
                        int position = Math.max(0, framePosition - bufferFrames*4);
                        if (looping)
                            position = framePosition;
                        if (positionHandler != null) {
                            int peaks[] = new int[2];
                            NativeAudio.takePeaks(peaks);
                            updateCounter += 1;
                            if (updateCounter >= NativeAudio.latencyFactor) {
                                updateCounter = 0;
                                sendPosition(position, 0);
                            }
                            sendLevel(peaks[0], peaks[1]);
                        } else {
                            int peaks[] = new int[2];
                            NativeAudio.takePeaks(peaks);
                            if (mixHandler != null)
                                sendMixLevels(position, peaks[0], peaks[1]);
                        }
                    }
                } // End of multiple track case
                break;
        } // End of select on state

        return 2*dataLength;
    }

    // Save incoming data
    @Override
    public void processRecording(byte[] data, int timeElapsed, short maxValue) {

        if (levelHandler != null) {
            sendPeak(maxValue);
            return;
        }

        if ((state != STATE_SPEAKING) && (state != STATE_RECORD_PLAY))
            return;

        // Two bytes per sample, one sample per frame.
        int frames = data.length/2;

        // Check for input samples that lag before the playback of recording starts
        if (syncPending) {
            syncPending = false;
            int delay = (int) ((NativeAudio.getLatencyNanos() + 500000L)/1000000L);
            pendingSkip = (int)((BrilarixActivity.getLatency() + delay)/1000f*BrilarixActivity.sampleRate);
            // Write the frames needed to sync the playback
            while (true) {
                // A negative skip pads the file with silence instead, in chunks no larger than
                // scratchBuffer. For example, -5000 writes 2048, 2048 and then 904 frames.
                if (pendingSkip >= 0)
                    break;
                else if (-pendingSkip < scratchBuffer.length) {
                    tracks[masterIndex].writeSamples(scratchBuffer, -pendingSkip);
                    pendingSkip = 0;
                }
                else {
                    tracks[masterIndex].writeSamples(scratchBuffer, scratchBuffer.length);
                    pendingSkip += scratchBuffer.length;
                }
            }
        }

        // While a skip is pending, whole blocks are discarded, yet totalFrames still grows by
        // their length. A partial block writes only the frames after the skip point; for example,
        // a skip of 300 in a 1024-frame block writes from byte 600 on, 724 frames.
        if (pendingSkip > 0) {
            // Skip initial samples that precede the playing of the recording
            if (pendingSkip >= frames) {
                totalFrames += frames;
                pendingSkip -= frames;
            } else {
                tracks[masterIndex].writeBytesRange(data, 2*pendingSkip, 2*(frames - pendingSkip));
                totalFrames += frames - pendingSkip;
                pendingSkip = 0;
            }
        } else {
            // Save the data
            peakLevel = 0;
            // The peak comes from the engine when it provides one; otherwise it is computed here
            // over meterWindow.
            if (meterEnabled) {
                if (peakProvided)
                    peakLevel = maxValue;
                else
                    peakLevel = NativeAudio.getMaxShort(data, frames, meterWindow);
            }
            tracks[masterIndex].writeBytes(data);
            totalFrames += frames;
        }

        // The position is sent once enough elapsed time has accumulated, while the level goes out
        // with every block.
        if (positionHandler != null) {
            elapsedTicks += timeElapsed;
            if (elapsedTicks >= (50.0f/updatesPerSecond)) {
                sendPosition(totalFrames, elapsedTicks);
                elapsedTicks = 0;
            }
            sendLevel(peakLevel, peakLevel);
        }
    }

    // Send the peak amplitude to the UI thread
    private void sendPeak(int maxValue) {
        Message msg = levelHandler.obtainMessage();
        msg.what = PEAK_UPDATE_MIX;
        msg.arg1 = maxValue;
        msg.arg2 = maxValue;
        levelHandler.sendMessage(msg);
    }

    // Send position and level to the UI thread
    private void sendPositionAndLevel(int position, int timeElapsed, int left, int right) {
        Message msg = positionHandler.obtainMessage();
        msg.what = POSITION_UPDATE;
        msg.arg1 = position;
        msg.arg2 = timeElapsed;
        positionHandler.sendMessage(msg);
        Message msg1 = positionHandler.obtainMessage();
        msg1.what = PEAK_UPDATE;
        msg1.arg1 = left;
        msg1.arg2 = right;
        positionHandler.sendMessage(msg1);
    }

    private void sendLevel(int l, int r) {
        Message msg = positionHandler.obtainMessage();
        msg.what = PEAK_UPDATE;
        msg.arg1 = l;
        msg.arg2 = r;
        positionHandler.sendMessage(msg);
    }

    // Send position and level to the mixer UI thread
    private void sendMixLevels(int position, int l, int r) {
        Message msg = mixHandler.obtainMessage();
        msg.what = POSITION_UPDATE_MIX;
        msg.arg1 = position;
        mixHandler.sendMessage(msg);
        Message msg1 = mixHandler.obtainMessage();
        msg1.what = PEAK_UPDATE_MIX;
        msg1.arg1 = l;
        msg1.arg2 = r;
        mixHandler.sendMessage(msg1);
    }

    /**
     * Used to query the current session state, one of the state codes above.
     */
    public static int getState() {
        return state;
    }
}
