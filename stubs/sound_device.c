/*
 * Stand-in for the phone's sound device under the audio engine: its speaker and its microphone.
 * The speaker takes played samples at the real sample rate and, when the Java system property
 * brilarix.device.output names a file, writes them to that WAV file (16-bit, mono or stereo as
 * opened), begun anew each time the player opens. The microphone gives the 16-bit mono samples of
 * the WAV file named by brilarix.device.input (silence after its end); or, when
 * brilarix.device.loopback gives a delay in milliseconds, what the speaker played that long
 * before, stereo mixed to mono; else silence.
 * The properties are read when the player or the recorder is created.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "sound_device.h"

/* Frames of played sound the microphone can hear back: about 10 s at 48000 Hz */
#define HEARD (1 << 19)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *output, *input;
static int rate, channels;
static unsigned outputBytes;
/* Device time, in frames, at the end of what was played and of what was recorded */
static long long played, recorded, delay = -1;
static short heard[HEARD];

static char *setting(JNIEnv *env, const char *name) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
	if (!value)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return copy;
}

static long long now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * (long long) rate + t.tv_nsec * (long long) rate / 1000000000;
}

static void wait_until(long long frame) {
	struct timespec t = { frame / rate, frame % rate * 1000000000LL / rate };
	clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &t, NULL);
}

static void put(unsigned char *p, unsigned value, int bytes) {
	for (int i = 0; i < bytes; i++)
		p[i] = value >> 8 * i;
}

static void write_header(void) {
	unsigned char h[44];
	memcpy(h, "RIFF", 4);
	put(h + 4, 36 + outputBytes, 4);
	memcpy(h + 8, "WAVEfmt ", 8);
	put(h + 16, 16, 4);
	put(h + 20, 1, 2);
	put(h + 22, channels, 2);
	put(h + 24, rate, 4);
	put(h + 28, rate * channels * 2, 4);
	put(h + 32, channels * 2, 2);
	put(h + 34, 16, 2);
	memcpy(h + 36, "data", 4);
	put(h + 40, outputBytes, 4);
	fseek(output, 0, SEEK_SET);
	fwrite(h, 1, 44, output);
	fseek(output, 0, SEEK_END);
}

int device_open_output(JNIEnv *env, int sampleRate, int outputChannels) {
	char *path = setting(env, "brilarix.device.output");
	rate = sampleRate;
	channels = outputChannels;
	if (path) {
		output = fopen(path, "wb");
		free(path);
		if (!output)
			return -1;
		outputBytes = 0;
		write_header();
	}
	memset(heard, 0, sizeof heard);
	played = now();
	return 0;
}

void device_play(const short *samples, int count, int follows) {
	int frames = count / channels;
	pthread_mutex_lock(&lock);
	long long start = follows || played > now() ? played : now();
	for (long long t = start - played > HEARD ? start - HEARD : played; t < start; t++)
		heard[t % HEARD] = 0;
	for (int i = 0; i < frames; i++)
		heard[(start + i) % HEARD] = channels == 2 ? (samples[2 * i] + samples[2 * i + 1]) / 2 : samples[i];
	played = start + frames;
	pthread_mutex_unlock(&lock);
	if (output) {
		unsigned char bytes[2 * count];
		for (int i = 0; i < count; i++)
			put(bytes + 2 * i, samples[i], 2);
		fwrite(bytes, 1, 2 * count, output);
		outputBytes += 2 * count;
	}
	wait_until(start + frames);
}

void device_close_output(void) {
	if (output) {
		write_header();
		fclose(output);
		output = NULL;
	}
}

/* Leaves the file at the samples of its data chunk; 0 when there is none */
static int find_data(FILE *f) {
	unsigned char h[8];
	if (fseek(f, 12, SEEK_SET))
		return 0;
	while (fread(h, 1, 8, f) == 8) {
		if (!memcmp(h, "data", 4))
			return 1;
		unsigned size = h[4] | h[5] << 8 | h[6] << 16 | (unsigned) h[7] << 24;
		fseek(f, size + (size & 1), SEEK_CUR);
	}
	return 0;
}

int device_open_input(JNIEnv *env, int sampleRate) {
	char *path = setting(env, "brilarix.device.input"), *loopback = setting(env, "brilarix.device.loopback");
	rate = sampleRate;
	delay = loopback ? atoll(loopback) * rate / 1000 : -1;
	free(loopback);
	if (path) {
		input = fopen(path, "rb");
		free(path);
		if (!input || !find_data(input))
			return -1;
	}
	recorded = now();
	return 0;
}

void device_record(short *samples, int count) {
	wait_until(recorded + count);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < count; i++) {
		long long t = recorded + i - delay;
		if (input) {
			int low = fgetc(input), high = fgetc(input);
			samples[i] = high == EOF ? 0 : (short) (low | high << 8);
		} else
			samples[i] = delay >= 0 && t < played && t >= played - HEARD ? heard[t % HEARD] : 0;
	}
	recorded += count;
	pthread_mutex_unlock(&lock);
}

void device_close_input(void) {
	if (input)
		fclose(input);
	input = NULL;
	delay = -1;
}
