/*
 * AudioModule: the native half of VoiceMan. It measures the loudest sample of a stretch of 16-bit
 * audio and resamples a recording in place by linear interpolation.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Working copy of the samples being resampled, grown as needed. */
static jshort *work = NULL;
static jint work_size = 0;

static int reserve(jint size)
{
    if (size > work_size) {
        jshort *grown = (jshort *) realloc(work, (size_t) size * sizeof(jshort));
        if (grown == NULL) {
            return 0;
        }
        work = grown;
        work_size = size;
    }
    return 1;
}

JNIEXPORT void JNICALL Java_net_norrevex_ipetjames_VoiceMan_CreateAudioModule(JNIEnv *env, jobject self)
{
    reserve(64 * 1024);
}

JNIEXPORT void JNICALL Java_net_norrevex_ipetjames_VoiceMan_ReleaseAudioModule(JNIEnv *env, jobject self)
{
    free(work);
    work = NULL;
    work_size = 0;
}

JNIEXPORT jfloat JNICALL Java_net_norrevex_ipetjames_VoiceMan_CalcMaxAmplitude(JNIEnv *env, jobject self,
        jshortArray input, jint offset, jint length)
{
    jint size = (*env)->GetArrayLength(env, input);
    jint end = offset + length;
    jint max = 0;
    jshort *samples;
    jint i;

    if (offset < 0 || length <= 0 || offset >= size) {
        return 0.0f;
    }
    if (end > size) {
        end = size;
    }
    samples = (*env)->GetShortArrayElements(env, input, NULL);
    for (i = offset; i < end; i++) {
        jint value = samples[i] < 0 ? -samples[i] : samples[i];
        if (value > max) {
            max = value;
        }
    }
    (*env)->ReleaseShortArrayElements(env, input, samples, JNI_ABORT);
    return (jfloat) max;
}

JNIEXPORT jint JNICALL Java_net_norrevex_ipetjames_VoiceMan_ResampleVoice(JNIEnv *env, jobject self,
        jshortArray input, jint length, jfloat input_rate, jfloat output_rate, jfloat amp)
{
    jint size = (*env)->GetArrayLength(env, input);
    jint out_length;
    jshort *samples;
    jint i;

    if (length > size) {
        length = size;
    }
    if (length <= 0 || input_rate <= 0.0f || output_rate <= 0.0f || !reserve(length)) {
        return 0;
    }
    out_length = (jint) ((double) length * output_rate / input_rate);
    if (out_length > size) {
        out_length = size;
    }

    samples = (*env)->GetShortArrayElements(env, input, NULL);
    memcpy(work, samples, (size_t) length * sizeof(jshort));
    for (i = 0; i < out_length; i++) {
        double pos = (double) i * input_rate / output_rate;
        jint index = (jint) pos;
        double next, value;
        if (index >= length - 1) {
            index = length - 1;
            next = work[index];
        } else {
            next = work[index + 1];
        }
        value = (work[index] + (next - work[index]) * (pos - index)) * amp;
        if (value > 32767.0) {
            value = 32767.0;
        } else if (value < -32768.0) {
            value = -32768.0;
        }
        samples[i] = (jshort) value;
    }
    (*env)->ReleaseShortArrayElements(env, input, samples, 0);
    return out_length;
}
