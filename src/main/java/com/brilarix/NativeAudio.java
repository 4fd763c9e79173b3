/*
 * Drives a native player and an optional native recorder through static state, with two Java
 * worker threads that refill output and drain input. configure sizes every buffer from the sample
 * rate and flags. start pre-fills the four player buffers through the handler, starts the threads,
 * opens the devices and primes the queues. The native callbacks playerCallback and
 * recorderCallback then requeue buffers and wake the threads through the AtomicInteger counters
 * and ConditionVariables. When recording, the first recorder callbacks step through startup phases
 * that pace silent player buffers with a latch, then stamp the time from which both start delays
 * are measured.
 */
package com.brilarix;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.ConditionVariable;
import android.os.Process;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static bridge to a native audio engine. Output is fed from four rotating player buffers; when
 * recording, input buffers go to a ring and to the handler. All state is static, so configure must
 * run before start, and only one session exists at a time.
 */
public class NativeAudio {
    /**
     * fillBuffer returns how many samples it wrote, and 0 marks the end of output. start calls it
     * with blocking false and the refill thread with true. onPlayerIdle is called from
     * playerCallback once no filled or silent buffer is left to queue.
     */
    public interface BufferHandler {
        void onPlayerIdle();
        void processRecording(byte[] bytes, int num, short max);
        int fillBuffer(short[] buf, boolean blocking);
    }
    public static native int createEngine();
    public static native void destroyEngine();
    private static native int createAudioPlayer(int sampleRate, boolean stereo, int bufFrames);
    private static native void destroyAudioPlayer();
    private static native int startPlaying();
    private static native int stopPlaying();
    private static native int enqueuePlayerBuffer(short[] buffer, int count, boolean measure, short[] maxVal);
    private static native int createAudioRecorder(int sampleRate, int preset, int bufferQueueLen, int frames);
    private static native void destroyAudioRecorder();
    private static native int startRecording();
    private static native int stopRecording();
    private static native void clearRecorderQueue();
    private static native int enqueueRecorderBuffer(int index);
    private static native int getRecordedBuffer(byte[] buffer, int index, boolean stereo, short[] maxVal, int convBufSamples);
    private static native void setLinearRecordingGain(float amplification);
    /**
     * Nanoseconds from the stamp taken in recorder phase 6 to the next player callback
     * (playLatency) and to the next recorder callback (recordLatency).
     */
    public static long playLatency, recordLatency;
    // Difference of the measured player and recorder start delays, 0 until both are known
    public static long getLatencyNanos() {
        if (!playMarked || !recordMarked) return 0;
        return playLatency - recordLatency; }
    /**
     * Smallest factor from 1 up for which sampleRate / player frames / factor is at most 14; set
     * in configure.
     */
    public static int latencyFactor;
    /**
     * A count of 1 means a recorder startup phase is waiting for the next player callback; a count
     * of 0 lets the player stream.
     */
    private static CountDownLatch startLatch;
    public static native short getMaxShort(byte[] byteArray, int offset, int n);
    // Takes the next recorded sample from the ring buffer, 0 if it is empty
    public static synchronized short readSample() {
        if (ringRead == ringWrite) return 0;
        short x = ringBuffer[ringRead++];
        if (ringRead >= ringBuffer.length) ringRead = 0;
        return x; }
    /**
     * Cleared by stop or by a failed start; this ends both worker loops and makes every callback
     * return at once.
     */
    private static volatile boolean running, recording;
    private static boolean stereo;
    private static int sampleRate, recordPreset, gainDb, framesPerChunk;
    private static int ringWrite, ringRead;
    private static short[] ringBuffer;
    private static BufferHandler handler;
    private static boolean recordFlag, measurePeaks;
    private static boolean playMarked, recordMarked;
    private static long startNanos;
    /**
     * Sample counts from fillBuffer for each of the four playBuffers; 0 is the end-of-data mark.
     */
    private static int[] bufferLengths = new int[4];
    private static int playBufferSize;
    private static short[][] playBuffers;
    private static short[] silence;
    /**
     * playBufferIndex is the buffer the player callback queues next and playWriteIndex the buffer
     * the refill thread fills next, both cycling 0..3.
     */
    private static int playPending, playBufferIndex;
    private static volatile int playWriteIndex;
    /**
     * recordIndex is the slot queued next and recordReadIndex the slot read next, both wrapping at
     * recordBufferCount.
     */
    private static int recordIndex, recordBufferCount;
    private static volatile int recordReadIndex;
    // Counted up by the native callbacks and down by the worker threads
    private static final AtomicInteger pendingRecordBuffers = new AtomicInteger(), pendingPlayBuffers = new AtomicInteger();
    private static final ConditionVariable playReady = new ConditionVariable(), recordReady = new ConditionVariable();
    public static int recordBufferSize;
    private static byte[] recordBytes;
    private static short[] recordShorts;
    private static short[] lastPeaks = new short[2];
    /**
     * Largest per-buffer peak seen per channel, accumulated by each enqueue and cleared by
     * takePeaks and configure.
     */
    private static volatile int[] peaks = new int[2];
    /**
     * recordPhase 1-5 pace silent buffers, 6 starts output, 7 stamps recordLatency, 8 ends
     * startup, and 0 is normal operation. playPhase 1 makes the next streaming callback stamp
     * playLatency.
     */
    private static int playPhase, recordPhase;
    public static void playerCallback() {
        if (!running)
            return;
        // A recorder startup phase is blocked on the latch, so this callback only releases it and
        // queues nothing; that phase queues the next player buffer itself.
        if (startLatch.getCount() > 0) {
            startLatch.countDown();
            return; }
        switch (playPhase) {
            case 0:
                break;
            case 1:
                playLatency = System.nanoTime() - startNanos;
                playMarked = true;
                playPhase++;
                break;
            default:
                playPhase = 0;
                break; }
        // playPending < 0: stream the filled buffers, > 0: number of silent buffers still to play
        if (playPending < 0) {
            // A zero length sets playPending to 1: this silent buffer plus one more play, and the
            // callback after that calls onPlayerIdle.
            if (bufferLengths[playBufferIndex] != 0) {
        enqueuePlayerBuffer(playBuffers[playBufferIndex], bufferLengths[playBufferIndex],
                            measurePeaks, lastPeaks);
        peaks[0] = Math.max(peaks[0], lastPeaks[0]);
        peaks[1] = Math.max(peaks[1], lastPeaks[1]);
                // Queuing buffer k means the buffer played before it has finished. With 0-2 primed
                // and 3 queued here, the refill thread refills slot 0 next.
                pendingPlayBuffers.incrementAndGet();
                if (++playBufferIndex >= 4) playBufferIndex = 0;
                playReady.open();
            } else { playPending = 1;
                enqueuePlayerBuffer(silence, silence.length, measurePeaks, lastPeaks); }
        } else if (playPending > 0) {
            playPending--;
            enqueuePlayerBuffer(silence, silence.length, measurePeaks, lastPeaks);
        } else handler.onPlayerIdle(); }
    public static void recorderCallback() {
        if (!running)
            return;
        // Startup path: phases 1-5 each wait for a player callback and queue one silent buffer,
        // pacing the recorder and the player together.
        if (recordPhase != 0) {
            // Blocks the recorder callback until playerCallback counts the latch down; stop also
            // counts it down so the wait ends.
            try { startLatch.await();
                if (!running) return;
            } catch (InterruptedException e) { e.printStackTrace(); }
            switch (recordPhase) {
                case 6:
                    // Reference time for both latency measurements.
                    startNanos = System.nanoTime();
                    playPending = -1;
                    playBufferIndex = 3;
                    playWriteIndex = 0;
                    // Same priming as start uses without recording: up to three prefilled buffers
                    // are queued, stopping at the first empty one. Example: if buffer 1 is empty,
                    // playPending = 1, so one silent buffer plays after buffer 0 and then
                    // onPlayerIdle runs.
                    for (int i = 0; i < 3; i++)
                        if (bufferLengths[i] == 0) {
                            playPending = i;
                            break; }
                        else {
                            enqueuePlayerBuffer(playBuffers[i], bufferLengths[i], measurePeaks, lastPeaks);
                            peaks[0] = Math.max(peaks[0], lastPeaks[0]);
                            peaks[1] = Math.max(peaks[1], lastPeaks[1]); }
                    recordPhase++;
                    break;
                case 7:
                    recordLatency = System.nanoTime() - startNanos;
                    recordMarked = true;
                    recordPhase++;
                    break;
                case 8:
                    recordPhase = 0;
                    break;
                default:
                    // Phases 1-5: arm a fresh latch for the next player callback, then give the
                    // player a silent buffer to finish.
                    startLatch = new CountDownLatch(1);
                    enqueuePlayerBuffer(silence, silence.length, measurePeaks, lastPeaks);
                    recordPhase++;
                    break; } }
        // A slot is requeued on every callback, startup included, so the recorder keeps running.
        enqueueRecorderBuffer(recordIndex);
        if (++recordIndex >= recordBufferCount) recordIndex = 0;
        if (recordPhase == 0) {
            pendingRecordBuffers.incrementAndGet();
            recordReady.open();
        } else { if (++recordReadIndex >= recordBufferCount) recordReadIndex = 0; } }
    /**
     * Returns the first nonzero native status, or 0. If recorder creation fails, the player it
     * just created is destroyed again.
     */
    private static int openDevices() {
        int exitStatus = createAudioPlayer(sampleRate, stereo, playBufferSize);
        if (exitStatus != 0) return exitStatus;
        if (recording) {
            exitStatus = createAudioRecorder(sampleRate, recordPreset, recordBufferCount, recordBufferSize);
            setRecordingGainDb(gainDb);
            if (exitStatus != 0) {
                destroyAudioPlayer();
                return exitStatus; } }
        return 0; }
    /**
     * Needs configure first. Returns 0 or the failing native status; every failure path clears
     * running and opens both conditions so the worker threads exit.
     */
    public static int start() {
        // When recording, buffer 0 is forced to silence with full length, and playPhase 1 arms the
        // playLatency stamp.
        if (recording) {
            Arrays.fill(playBuffers[0], (short)0);
            bufferLengths[0] = playBuffers[0].length;
            playPhase = 1;
        } else {
            bufferLengths[0] = handler.fillBuffer(playBuffers[0], false);
            playPhase = 0; }
        for (int i=1; i<4; i++) bufferLengths[i] = handler.fillBuffer(playBuffers[i], false);
        Arrays.fill(silence, (short)0);
        recordPhase = 1;
        playMarked = recordMarked = false;
        pendingRecordBuffers.set(0);
        pendingPlayBuffers.set(0);
        running = true;
        // Closed here so the workers block until the first callback opens them.
        playReady.close();
        recordReady.close();
        // Refills the player buffers that have been handed to the native player
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (running) {
                    playReady.block();
                    // The condition is only a wake-up; the counter decides how many buffers to
                    // process, so several opens between two blocks are not lost.
                    playReady.close();
                    while (pendingPlayBuffers.get() > 0 && running) {
                        pendingPlayBuffers.decrementAndGet();
                        bufferLengths[playWriteIndex] = handler.fillBuffer(playBuffers[playWriteIndex], true);
                        if (++playWriteIndex >= 4) playWriteIndex = 0; } } } })
                .start();
        // Collects the recorded buffers and passes them on to the handler
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                if (!recording) return;
                while (running) {
                    recordReady.block();
                    recordReady.close();
                    while (pendingRecordBuffers.get() > 0 && running) {
                        pendingRecordBuffers.decrementAndGet();
                        // The native call returns the sample count num and writes the samples into
                        // recordShorts, which the ring and the peak scan use.
                        int num = getRecordedBuffer(recordBytes, recordReadIndex, recordFlag, recordShorts, framesPerChunk);
                        writeRing(recordShorts, num);
                        short max = recordShorts[0];
                        for (int i=1; i<num; i++) if (recordShorts[i] > max) max = recordShorts[i];
                        handler.processRecording(recordBytes, num, max);
                        if (++recordReadIndex >= recordBufferCount) recordReadIndex = 0; } } } })
                .start();
        // Count 0 lets the first recorder callback pass await immediately.
        startLatch = new CountDownLatch(0);
        int exitStatus = openDevices();
        if (exitStatus != 0) { running = false;
            playReady.open();
            recordReady.open();
            return exitStatus; }
        exitStatus = startPlaying();
        if (exitStatus != 0) { running = false;
            playReady.open();
            recordReady.open();
            return exitStatus; }
        if (!recording) {
            playPending = -1;
            playBufferIndex = 3;
            playWriteIndex = 0;
            for (int i = 0; i < 3; i++)
                if (bufferLengths[i] == 0) {
                    playPending = i;
                    break; }
                else {
                    exitStatus = enqueuePlayerBuffer(playBuffers[i], bufferLengths[i], measurePeaks, lastPeaks);
                    if (exitStatus != 0) {
                        running = false;
                        playReady.open();
                        recordReady.open();
                        return exitStatus; }
                    peaks[0] = Math.max(peaks[0], lastPeaks[0]);
                    peaks[1] = Math.max(peaks[1], lastPeaks[1]); }
        } else {
            pendingRecordBuffers.set(0);
            recordReadIndex = 0;
            // Slot 0 is queued before startRecording and slots 1-4 after it; callbacks continue
            // from slot 5, which is why configure asks for at least 6 slots.
            recordIndex = 5;
            exitStatus = enqueueRecorderBuffer(0);
            if (exitStatus != 0) { running = false;
                playReady.open();
                recordReady.open();
                return exitStatus; }
            exitStatus = startRecording();
            if (exitStatus != 0) { running = false;
                playReady.open();
                recordReady.open();
                return exitStatus; }
            for (int i = 1; i < 5; i++) {
                exitStatus = enqueueRecorderBuffer(i);
                if (exitStatus != 0) { running = false;
                    playReady.open();
                    recordReady.open();
                    return exitStatus; } } }
        return 0; }
    public static void stop() {
        // running is cleared first so callbacks return at once. Counting down a pending latch
        // wakes a recorder callback blocked in startup, and opening the conditions frees the
        // workers before the devices are torn down.
        running = false;
        if (startLatch.getCount() == 1) startLatch.countDown();
        playReady.open();
        recordReady.open();
        stopPlaying();
        destroyAudioPlayer();
        if (recording) { stopRecording();
            clearRecorderQueue();
            destroyAudioRecorder(); } }
    public static int getRecorderBufferSize(int sampleRate) {
        // getMinBufferSize gives bytes, and / 2 turns them into 16-bit samples. The result is
        // raised to at least sampleRate / 25; at 48000 Hz that floor is 1920.
        int sz = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
        int limit = sampleRate / 25;
        if (sz < limit) sz = limit;
        return sz; }
    public static void setRecordingGainDb(int db) {
        gainDb = db;
        // Linear factor 10^(db/200); for example, db 20 gives 10^0.1 ≈ 1.259.
        setLinearRecordingGain((float) Math.pow(10, db / 200.0)); }
    private static synchronized void writeRing(short[] src, int n) {
        for (int i=0; i<n; i++) {
            ringBuffer[ringWrite++] = src[i];
            if (ringWrite >= ringBuffer.length) ringWrite = 0;
            // on overflow the oldest sample is dropped
            if (ringWrite == ringRead && ++ringRead >= ringBuffer.length)
                ringRead = 0; } }
    /**
     * Must run before start, because start and the callbacks use the arrays allocated here.
     */
    public static void configure(BufferHandler bufferHandler,
                                 int sampleRate, boolean stereo, boolean recording,
                                 int db, int mic, boolean captureFlag, boolean measurePeaks) {
        handler = bufferHandler;
        NativeAudio.sampleRate = sampleRate;
        NativeAudio.stereo = stereo;
        NativeAudio.recording = recording;
        gainDb = db;
        recordPreset = mic;
        recordFlag = captureFlag;
        NativeAudio.measurePeaks = measurePeaks;
        Arrays.fill(peaks, 0);
        recordBufferSize = getRecorderBufferSize(sampleRate);
        // Example at 48000 Hz with recordBufferSize 1920: framesPerChunk 960 and samplesPerChunk
        // 2. recordBufferCount is then 48000/1920 = 25, recordShorts has 3 entries and the ring
        // has 3*4*25 = 300.
        framesPerChunk = (int)(sampleRate / 50f);
        int samplesPerChunk = recordBufferSize / framesPerChunk;
        if (NativeAudio.recording) {
            int minBufferCount = 6;
            recordBufferCount = sampleRate / recordBufferSize;
            // At least 6, because start queues buffers 0 to 4 and continues at index 5.
            recordBufferCount = Math.max(minBufferCount, recordBufferCount);
            recordBytes = new byte[recordBufferSize * 2];
            recordShorts = new short[samplesPerChunk+1];
            ringBuffer = new short[(samplesPerChunk + 1) * 4 * recordBufferCount];
            ringRead = ringWrite = 0; }
        // Size in 16-bit samples; in stereo these cover both channels, so minLatency is halved to
        // frames.
        playBufferSize = getPlayerBufferSize(sampleRate, stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
        int minLatency = playBufferSize;
        if (stereo) minLatency /= 2;
        latencyFactor = 1;
        while ((float) sampleRate / minLatency / latencyFactor > 14) latencyFactor++;
        playBuffers = new short[4][playBufferSize];
        silence = new short[playBufferSize]; }
    /**
     * Copies both channel peaks and resets them, so each call reports the peaks since the previous
     * call; dest needs at least two entries.
     */
    public static void takePeaks(int[] dest) {
        dest[0] = peaks[0];
        dest[1] = peaks[1];
        Arrays.fill(peaks, 0); }
    /**
     * Minimum AudioTrack size in bytes divided by 2 gives 16-bit samples, which configure uses as
     * the length of each player buffer.
     */
    public static int getPlayerBufferSize(int sampleRate, int channelConfig) {
        return AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) / 2; }
}
