/*
 * A React Native module named "VoiceVad" that passes audio chunks from JS to a WriteVadFileThread
 * and relays the results back. Chunk-file results are sent to JS as "successfulWriteFile" events.
 * A mode-2 result resolves or rejects the promise held on the closing empty chunk. Because the
 * module is the worker's RCTFileListener, both callbacks run on the worker thread. initialize
 * creates the worker, so it must run before writeStreamChunk.
 */
package ai.zenvatia.app.vad;

import ai.zenvatia.app.bean.WriteVadVoiceData;
import ai.zenvatia.app.file.StorageHelper;
import ai.zenvatia.app.listener.RCTFileListener;
import ai.zenvatia.app.thread.WriteVadFileThread;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * vad语音检测的录音模块
 */
public class RCTVoiceVadModule extends ReactContextBaseJavaModule implements RCTFileListener {

    private final String Name = "VoiceVad";

    private final ReactApplicationContext reactApplicationContext;

    private final String directory;

    private WriteVadFileThread writeVadFileThread;

    private final String successfulWriteFile = "successfulWriteFile";

    public RCTVoiceVadModule(ReactApplicationContext reactApplicationContext) {
        this.reactApplicationContext = reactApplicationContext;
        // Ends with "/" because the worker joins the file name directly onto it.
        directory = reactApplicationContext.getFilesDir().getAbsolutePath() + "/";
        Log.e("VoiceVad", "创建的目录：" + directory);
    }

    @Override
    public void initialize() {
        // One worker per module instance; writeStreamChunk hands every chunk to this thread.
        writeVadFileThread = new WriteVadFileThread(this);
        writeVadFileThread.start();
    }

    @NonNull
    @Override
    public String getName() {
        return Name;
    }


    @ReactMethod
    public void writeStreamChunk(ReadableArray audioData, boolean isNeedDeleteFile, int mode, String messageId, Promise promise) {
        Log.d("VoiceVad", "蓝牙语音的长度：" + audioData.size());
        WriteVadVoiceData data = new WriteVadVoiceData(audioData, isNeedDeleteFile, directory, mode, messageId);
        // Only the closing empty chunk keeps its promise, so it can be answered after conversion.
        // Data chunks resolve at once with an empty string, before the worker writes them.
        if (audioData.size() == 0) {
            data.setPromise(promise);
        } else {
            promise.resolve("");
        }

        writeVadFileThread.addData(data);

    }


    @Override
    public void finishWriteChunkFile(String path, boolean status, double duration, int mode) {
        // A null path sends no event.
        if (path == null) {
            return;
        }
        // Example payload: success true, path "dir/123.mp3", duration 2.0, mode 1.
        WritableMap params = Arguments.createMap();
        params.putBoolean("success", status);
        params.putString("path", path);
        params.putDouble("duration", duration);
        params.putInt("mode", mode);
        sendEvent(successfulWriteFile, params);
    }

    @Override
    public void finishWriteFile(String messageId, String result, boolean status, Promise promise) {
        Log.e("VoiceVad", "写入完成，消息id：" + messageId + "，文件路径:" + result + "，status:" + status + "，promise：" + promise);

        // With no promise nothing is answered. A false status rejects with the code "error".
        if (result != null && promise != null) {

            if (status) {
                promise.resolve(result);
            } else {
                promise.reject("error", "write file error");
            }
        }
    }


    /**
     * 写入文件到外部存储
     */
    @ReactMethod
    public void writeFileToExternalStorage(String fileName, String fileContent, Promise promise) {
        StorageHelper.writeToExternalStorage(reactApplicationContext, fileName, fileContent, promise);
    }


    private void sendEvent(String eventName, WritableMap data) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }


    /**
     * This method and removeListeners are kept so JS NativeEventEmitter can call them. Events are
     * emitted whether or not any listener is registered.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
