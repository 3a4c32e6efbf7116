package ai.zenvatia.app.listener;

import com.facebook.react.bridge.Promise;

public interface RCTFileListener {
    /**
     * Reports one finished recording; on failure path carries the error message and duration is 0.
     */
    void finishWriteChunkFile(String path, boolean status, double duration, int mode);

    void finishWriteFile(String messageId, String result, boolean status, Promise promise);
}
