/*
 * Keeps one static flag shared by the whole process, which callers read and set through the two
 * accessors.
 */
package ai.zenvatia.app.util;

public class AudioAndTTSStatusUtil {
    /**
     * true：表示正在录制或者在播放tts,false:表示没有任何行为
     */
    private static boolean isAudioState = false;

    public static boolean isAudioState() {
        return isAudioState;
    }

    public static void setAudioState(boolean audioState) {
        isAudioState = audioState;
    }
}
