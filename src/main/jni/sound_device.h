/*
 * The sound device under the audio engine: a speaker that takes 16-bit samples (interleaved when
 * stereo) and a mono microphone that gives them, both at the sample rate they were opened with.
 * play and record return once the device has taken or filled the samples, at real-time pace.
 */
#ifndef SOUND_DEVICE_H
#define SOUND_DEVICE_H

#include <jni.h>

int device_open_output(JNIEnv *env, int rate, int channels);
/* follows: the samples were queued before the last ones ended, so they play on without a gap */
void device_play(const short *samples, int count, int follows);
void device_close_output(void);
int device_open_input(JNIEnv *env, int rate);
void device_record(short *samples, int count);
void device_close_input(void);

#endif
