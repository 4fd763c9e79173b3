/*
 * The audio engine behind com.brilarix.NativeAudio. The player copies each enqueued buffer into a
 * queue; its thread plays the queue on the sound device and calls NativeAudio.playerCallback once
 * per played buffer. The recorder fills the buffers queued by index from the microphone, applies
 * the recording gain and calls NativeAudio.recorderCallback once per filled buffer, on a thread of
 * its own. The int functions return 0 on success.
 */
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include "sound_device.h"

static JavaVM *vm;
static jclass audioClass;
static jmethodID playerCallback, recorderCallback;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t playerWake = PTHREAD_COND_INITIALIZER, recorderWake = PTHREAD_COND_INITIALIZER;

struct buffer {
	struct buffer *next;
	int count, follows;
	short samples[];
};

static struct {
	int open, running, channels;
	struct buffer *head, *tail;
	pthread_t thread;
} player;

/* queue holds the indices of the buffers to fill, oldest at first */
static struct {
	int open, running, count, frames, first, queued;
	short **buffers;
	int *queue;
	pthread_t thread;
} recorder;
static float gain = 1;

static short magnitude(int sample) {
	return abs(sample) > 32767 ? 32767 : abs(sample);
}

static void *play(void *unused) {
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	pthread_mutex_lock(&lock);
	for (;;) {
		while (player.running && !player.head)
			pthread_cond_wait(&playerWake, &lock);
		if (!player.running)
			break;
		struct buffer *b = player.head;
		if (!(player.head = b->next))
			player.tail = NULL;
		pthread_mutex_unlock(&lock);
		device_play(b->samples, b->count, b->follows);
		free(b);
		(*env)->CallStaticVoidMethod(env, audioClass, playerCallback);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionDescribe(env);
		pthread_mutex_lock(&lock);
	}
	pthread_mutex_unlock(&lock);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void *record(void *unused) {
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	pthread_mutex_lock(&lock);
	for (;;) {
		while (recorder.running && !recorder.queued)
			pthread_cond_wait(&recorderWake, &lock);
		if (!recorder.running)
			break;
		short *s = recorder.buffers[recorder.queue[recorder.first]];
		recorder.first = (recorder.first + 1) % recorder.count;
		recorder.queued--;
		pthread_mutex_unlock(&lock);
		device_record(s, recorder.frames);
		for (int i = 0; i < recorder.frames; i++) {
			long v = lrintf(s[i] * gain);
			s[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
		}
		(*env)->CallStaticVoidMethod(env, audioClass, recorderCallback);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionDescribe(env);
		pthread_mutex_lock(&lock);
	}
	pthread_mutex_unlock(&lock);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_createEngine(JNIEnv *env, jclass cls) {
	(*env)->GetJavaVM(env, &vm);
	audioClass = (*env)->NewGlobalRef(env, cls);
	playerCallback = (*env)->GetStaticMethodID(env, cls, "playerCallback", "()V");
	recorderCallback = (*env)->GetStaticMethodID(env, cls, "recorderCallback", "()V");
	return 0;
}

JNIEXPORT void JNICALL Java_com_brilarix_NativeAudio_destroyEngine(JNIEnv *env, jclass cls) {
	(*env)->DeleteGlobalRef(env, audioClass);
}

JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_createAudioPlayer(JNIEnv *env, jclass cls,
		jint sampleRate, jboolean stereo, jint bufFrames) {
	if (device_open_output(env, sampleRate, stereo ? 2 : 1))
		return -1;
	player.channels = stereo ? 2 : 1;
	player.open = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_brilarix_NativeAudio_destroyAudioPlayer(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	while (player.head) {
		struct buffer *b = player.head;
		player.head = b->next;
		free(b);
	}
	player.tail = NULL;
	player.open = 0;
	pthread_mutex_unlock(&lock);
	device_close_output();
}

/* Starts the thread of an open player or recorder. */
static jint start(int open, int *running, pthread_t *thread, void *(*run)(void *)) {
	if (!open)
		return -1;
	*running = 1;
	return pthread_create(thread, NULL, run, NULL);
}

/* Wakes a running player or recorder thread to end and waits for it. */
static jint stop(int *running, pthread_cond_t *wake, pthread_t thread) {
	pthread_mutex_lock(&lock);
	int wasRunning = *running;
	*running = 0;
	pthread_cond_broadcast(wake);
	pthread_mutex_unlock(&lock);
	if (wasRunning)
		pthread_join(thread, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_startPlaying(JNIEnv *env, jclass cls) {
	return start(player.open, &player.running, &player.thread, play);
}

JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_stopPlaying(JNIEnv *env, jclass cls) {
	return stop(&player.running, &playerWake, player.thread);
}

/*
 * NativeAudio passes a byte count for the handler's buffers, and the array length, a sample count,
 * for its silent and zero buffers. When measure is set, the left and right peaks go to maxVal.
 */
JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_enqueuePlayerBuffer(JNIEnv *env, jclass cls,
		jshortArray buffer, jint count, jboolean measure, jshortArray maxVal) {
	int length = (*env)->GetArrayLength(env, buffer);
	int n = count == length ? length : count / 2 < length ? count / 2 : length;
	struct buffer *b = malloc(sizeof *b + n * sizeof(short));
	(*env)->GetShortArrayRegion(env, buffer, 0, n, b->samples);
	b->count = n;
	b->next = NULL;
	short peaks[2] = { 0, 0 };
	if (measure) {
		for (int i = 0; i < n; i++) {
			int c = player.channels == 2 ? i & 1 : 0;
			if (magnitude(b->samples[i]) > peaks[c])
				peaks[c] = magnitude(b->samples[i]);
		}
		if (player.channels == 1)
			peaks[1] = peaks[0];
	}
	(*env)->SetShortArrayRegion(env, maxVal, 0, 2, peaks);
	pthread_mutex_lock(&lock);
	if (!player.open) {
		pthread_mutex_unlock(&lock);
		free(b);
		return -1;
	}
	b->follows = player.head != NULL;
	if (player.tail)
		player.tail->next = b;
	else
		player.head = b;
	player.tail = b;
	pthread_cond_signal(&playerWake);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_createAudioRecorder(JNIEnv *env, jclass cls,
		jint sampleRate, jint preset, jint bufferQueueLen, jint frames) {
	if (device_open_input(env, sampleRate))
		return -1;
	recorder.count = bufferQueueLen;
	recorder.frames = frames;
	recorder.first = recorder.queued = 0;
	recorder.queue = malloc(bufferQueueLen * sizeof(int));
	recorder.buffers = malloc(bufferQueueLen * sizeof(short *));
	for (int i = 0; i < bufferQueueLen; i++)
		recorder.buffers[i] = calloc(frames, sizeof(short));
	recorder.open = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_brilarix_NativeAudio_destroyAudioRecorder(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	if (recorder.open) {
		for (int i = 0; i < recorder.count; i++)
			free(recorder.buffers[i]);
		free(recorder.buffers);
		free(recorder.queue);
		recorder.open = 0;
	}
	pthread_mutex_unlock(&lock);
	device_close_input();
}

JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_enqueueRecorderBuffer(JNIEnv *env, jclass cls, jint index) {
	pthread_mutex_lock(&lock);
	int status = recorder.open && index >= 0 && index < recorder.count ? 0 : -1;
	if (!status) {
		recorder.queue[(recorder.first + recorder.queued++) % recorder.count] = index;
		pthread_cond_signal(&recorderWake);
	}
	pthread_mutex_unlock(&lock);
	return status;
}

JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_startRecording(JNIEnv *env, jclass cls) {
	return start(recorder.open, &recorder.running, &recorder.thread, record);
}

JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_stopRecording(JNIEnv *env, jclass cls) {
	return stop(&recorder.running, &recorderWake, recorder.thread);
}

JNIEXPORT void JNICALL Java_com_brilarix_NativeAudio_clearRecorderQueue(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	recorder.queued = 0;
	pthread_mutex_unlock(&lock);
}

/*
 * Copies recorder buffer index into dst as little-endian 16-bit samples and writes the largest
 * magnitude of each chunk of chunkFrames samples into peaks. Returns the number of chunks.
 */
JNIEXPORT jint JNICALL Java_com_brilarix_NativeAudio_getRecordedBuffer(JNIEnv *env, jclass cls,
		jbyteArray dst, jint index, jboolean flag, jshortArray peaks, jint chunkFrames) {
	pthread_mutex_lock(&lock);
	if (!recorder.open || index < 0 || index >= recorder.count) {
		pthread_mutex_unlock(&lock);
		return 0;
	}
	int n = (*env)->GetArrayLength(env, dst) / 2;
	if (n > recorder.frames)
		n = recorder.frames;
	int chunks = (n + chunkFrames - 1) / chunkFrames;
	if (chunks > (*env)->GetArrayLength(env, peaks))
		chunks = (*env)->GetArrayLength(env, peaks);
	short *s = recorder.buffers[index];
	jbyte *bytes = malloc(2 * n);
	jshort chunkPeaks[chunks + 1];
	for (int c = 0; c < chunks; c++)
		chunkPeaks[c] = 0;
	for (int i = 0; i < n; i++) {
		bytes[2 * i] = s[i] & 0xff;
		bytes[2 * i + 1] = s[i] >> 8;
		if (i / chunkFrames < chunks && magnitude(s[i]) > chunkPeaks[i / chunkFrames])
			chunkPeaks[i / chunkFrames] = magnitude(s[i]);
	}
	pthread_mutex_unlock(&lock);
	(*env)->SetByteArrayRegion(env, dst, 0, 2 * n, bytes);
	(*env)->SetShortArrayRegion(env, peaks, 0, chunks, chunkPeaks);
	free(bytes);
	return chunks;
}

JNIEXPORT void JNICALL Java_com_brilarix_NativeAudio_setLinearRecordingGain(JNIEnv *env, jclass cls, jfloat amplification) {
	gain = amplification;
}

/* The largest magnitude of n little-endian 16-bit samples from byte offset on, within the array. */
JNIEXPORT jshort JNICALL Java_com_brilarix_NativeAudio_getMaxShort(JNIEnv *env, jclass cls,
		jbyteArray byteArray, jint offset, jint n) {
	int length = (*env)->GetArrayLength(env, byteArray);
	int end = offset + 2 * n < length ? offset + 2 * n : length;
	offset &= ~1;
	short max = 0;
	jbyte *b = (*env)->GetPrimitiveArrayCritical(env, byteArray, NULL);
	for (int i = offset; i + 1 < end; i += 2)
		if (magnitude((short) ((b[i] & 0xff) | b[i + 1] << 8)) > max)
			max = magnitude((short) ((b[i] & 0xff) | b[i + 1] << 8));
	(*env)->ReleasePrimitiveArrayCritical(env, byteArray, b, JNI_ABORT);
	return max;
}
