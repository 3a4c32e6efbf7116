/*
 * Declares static native entry points for MP3 encoding, all backed by the lame-mp3 library that
 * loads when the class first initializes.
 */
package cn.wz.lame;

/**
 * JNI bindings to the native lame-mp3 encoder library.
 */
public class LameMp3 {
    static {
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError and
        // none of these methods can be called.
        System.loadLibrary("lame-mp3");
    }

    public static native String getVersion();

    public static native boolean audioPCMtoMP3(String inputPcm, String outMp3, int inSampleRate, int numChannels, int outSampleRate);

    public static native int init(int numChannels, int sampleRate, int bitRate);

    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf, int mp3_buf_size);

    public static native int flush(byte[] mp3buf);

    public static native int close();
}
