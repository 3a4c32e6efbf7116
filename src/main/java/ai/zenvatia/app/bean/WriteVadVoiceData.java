package ai.zenvatia.app.bean;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;

public class WriteVadVoiceData {
    private final ReadableArray data;
    private final boolean needDeleteFile;
    private final String dic;
    private final int mode;
    private final String messageId;
    /**
     * The promise is the only mutable field and stays null until setPromise is called, so readers
     * must handle a missing promise.
     */
    private Promise promise;

    /**
     * The threadId argument is stored as the message id, so getMessageId returns whatever thread
     * id the caller passed.
     */
    public WriteVadVoiceData(ReadableArray data, boolean needDeleteFile, String dic, int mode, String threadId) {
        this.data = data;
        this.needDeleteFile = needDeleteFile;
        this.dic = dic;
        this.mode = mode;
        this.messageId = threadId;
    }

    public boolean isNeedDeleteFile() {
        return needDeleteFile;
    }

    public String getDic() {
        return dic;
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
