/*
 * Stand-in for the app's native lame-mp3 library (cn.wz.lame.LameMp3), which is not available
 * here. It exports only the method this project calls, audioPCMtoMP3, and does the real encoding
 * with Debian's libmp3lame: 16-bit little-endian PCM in, MP3 out.
 */
#include <jni.h>
#include <lame/lame.h>
#include <stdio.h>

#define PCM_FRAMES 8192
#define MP3_BYTES (PCM_FRAMES * 5 / 4 + 7200)

static int encode_file(FILE *in, FILE *out, lame_global_flags *lame, int channels) {
    short pcm[PCM_FRAMES * 2];
    unsigned char mp3[MP3_BYTES];
    size_t frames;
    int written;
    while ((frames = fread(pcm, sizeof(short) * channels, PCM_FRAMES, in)) > 0) {
        written = channels == 2
            ? lame_encode_buffer_interleaved(lame, pcm, (int) frames, mp3, MP3_BYTES)
            : lame_encode_buffer(lame, pcm, NULL, (int) frames, mp3, MP3_BYTES);
        if (written < 0 || fwrite(mp3, 1, (size_t) written, out) != (size_t) written) return 0;
    }
    written = lame_encode_flush(lame, mp3, MP3_BYTES);
    return written >= 0 && fwrite(mp3, 1, (size_t) written, out) == (size_t) written;
}

JNIEXPORT jboolean JNICALL Java_cn_wz_lame_LameMp3_audioPCMtoMP3(
        JNIEnv *env, jclass clazz, jstring inputPcm, jstring outMp3,
        jint inSampleRate, jint numChannels, jint outSampleRate) {
    const char *input_path = (*env)->GetStringUTFChars(env, inputPcm, NULL);
    const char *output_path = (*env)->GetStringUTFChars(env, outMp3, NULL);
    FILE *in = fopen(input_path, "rb");
    FILE *out = fopen(output_path, "wb");
    lame_global_flags *lame = lame_init();
    int ok = in != NULL && out != NULL && lame != NULL && (numChannels == 1 || numChannels == 2);
    /* libmp3lame refuses a rate it cannot encode: so does this call. */
    ok = ok
        && lame_set_in_samplerate(lame, inSampleRate) == 0
        && lame_set_num_channels(lame, numChannels) == 0
        && lame_set_out_samplerate(lame, outSampleRate) == 0
        && lame_set_mode(lame, numChannels == 1 ? MONO : JOINT_STEREO) == 0
        && lame_init_params(lame) >= 0
        && encode_file(in, out, lame, numChannels);
    if (lame != NULL) lame_close(lame);
    if (in != NULL) fclose(in);
    if (out != NULL && fclose(out) != 0) ok = 0;
    (*env)->ReleaseStringUTFChars(env, inputPcm, input_path);
    (*env)->ReleaseStringUTFChars(env, outMp3, output_path);
    return ok ? JNI_TRUE : JNI_FALSE;
}
