/*
 * Bundles a ReadableArray of voice data with its target directory, mode, message id and a delete
 * flag, for a write step that needs these values together.
 */
package ai.zenvatia.app.bean;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;

public class WriteVadVoiceData {
    private final ReadableArray data;
    private final boolean needDeleteFile;
    private final String directory;
    private final int mode;
    private final String messageId;
    /**
     * Not set by the constructor, so getPromise returns null until setPromise is called; it is the
     * only mutable field.
     */
    private Promise promise;

    public WriteVadVoiceData(ReadableArray data, boolean needDeleteFile, String directory, int mode, String messageId) {
        this.data = data;
        this.needDeleteFile = needDeleteFile;
        this.directory = directory;
        this.mode = mode;
        this.messageId = messageId;
    }

    public boolean isNeedDeleteFile() {
        return needDeleteFile;
    }

    public String getDirectory() {
        return directory;
    }

    public ReadableArray getData() {
        return data;
    }

    public int getMode() {
        return mode;
    }

    public String getMessageId() {
        return messageId;
    }

    public Promise getPromise() {
        return promise;
    }

    public void setPromise(Promise promise) {
        this.promise = promise;
    }
}
