package ai.zenvatia.app.listener;

import com.facebook.react.bridge.Promise;

public interface RCTFileListener {
    /**
     * Reports one finished chunk; totalChunks arrives as a double while index is an int.
     */
    void finishWriteChunkFile(String path, boolean isAppChunk, double totalChunks, int index);

    void finishWriteFile(String path, String name, boolean isApp, Promise promise);
}
