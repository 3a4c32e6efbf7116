/*
 * Appends PCM chunks to a file named by timestamp, then on an empty chunk converts it to MP3,
 * deletes the PCM and reports the result through the listener. addData is the producer side and
 * can be called from any thread. run drains the queue while holding mWaitObj and then waits until
 * it is notified. fos and pcmPath are used only on the worker thread, in writeData and the helpers
 * it calls. In mode 2 a held promise is answered through finishWriteFile; other modes report
 * through finishWriteChunkFile.
 */
package ai.zenvatia.app.thread;

import ai.zenvatia.app.bean.WriteVadVoiceData;
import ai.zenvatia.app.listener.RCTFileListener;
import ai.zenvatia.app.util.WavFileUtil;

import android.util.Log;

import cn.wz.lame.LameMp3;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WriteVadFileThread extends Thread {

    /**
     * Monitor for the wait/notify handshake; awake must hold it to call notify.
     */
    private final Object mWaitObj = new Object();

    private final RCTFileListener fileListener;
    /**
     * A lock-free queue, so addData can enqueue from caller threads without waiting for the worker
     * to release mWaitObj.
     */
    private final ConcurrentLinkedQueue<WriteVadVoiceData> cacheList = new ConcurrentLinkedQueue<>();

    /**
     * True while the worker drains the queue and false just before it waits. It starts true, so
     * chunks added before start() send no notify; run drains them on entry.
     */
    private volatile boolean mIsRunning = true;
    /**
     * Null between recordings; the first non-empty chunk after a finish opens it.
     */
    private FileOutputStream fos;
    private String pcmPath;

    private static final int PCM_SAMPLE_RATE_HZ = 16000;
    private static final int PCM_CHANNEL_COUNT = 1;
    private static final int PCM_BYTES_PER_SAMPLE = 2;

    public WriteVadFileThread(RCTFileListener fileListener) {
        this.fileListener = fileListener;
    }

    public void addData(WriteVadVoiceData data) {
        // Queue before waking: if the worker is mid-drain it sees this item before it waits, and if
        // it is waiting the notify below releases it.
        cacheList.add(data);
        // awake competes with the worker for mWaitObj. The worker holds it while draining and
        // releases it inside wait(), so the notify reaches a waiting worker.
        if (!isRunning()) {
            awake();
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void awake() {
        synchronized (mWaitObj) {
            mWaitObj.notify();
        }
    }

    @Override
    public void run() {
        // Thread.run does nothing here, because no Runnable was passed to the constructor.
        super.run();
        // The loop has no exit condition, so the worker keeps waiting for chunks for as long as
        // the thread runs.
        while (true) {
            synchronized (mWaitObj) {
                mIsRunning = true;
                while (!cacheList.isEmpty()) {
                    // Only this thread removes items, so poll cannot return null after the isEmpty
                    // check.
                    WriteVadVoiceData data = cacheList.poll();
                    writeData(data);
                }

                mIsRunning = false;
                try {
                    // A chunk queued while the flag was still set sent no wakeup, so it is drained
                    // now instead of waiting for the next one.
                    if (cacheList.isEmpty()) {
                        mWaitObj.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes back to draining.
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * An empty chunk marks the end of a recording; any other chunk is appended to the open file. A
     * failure in mode 2 rejects the waiting promise; in other modes it sends a failure event
     * carrying the exception message.
     */
    private void writeData(WriteVadVoiceData data) {
        try {
            int length = data.getData().size();
            if (length == 0) {
                finish(data.isNeedDeleteFile(), data.getMode(), data.getMessageId(), data.getPromise());
                return;
            }
            // Later chunks append to the file opened here until the next empty chunk closes it.
            if (fos == null) {
                createStream(data.getDirectory());
                Log.d("VoiceVad", "需要创建pcm文件");
            }
            writePcmChunk(data.getData(), length);

        } catch (IOException | IllegalArgumentException e) {
            Log.e("VoiceVad", "出现异常" + e.getLocalizedMessage());
            int mode =  data.getMode();

            if (mode == 2) {
                fileListener.finishWriteFile(data.getMessageId(), "", false, data.getPromise());
            } else {
                fileListener.finishWriteChunkFile(e.getLocalizedMessage(), false, 0, data.getMode());
            }

        }
    }


    /**
     * Runs on every empty chunk; pcmPath is null when nothing was written since the last one, and
     * then only a waiting promise is answered.
     */
    private void finish(boolean isNeedDeleteFile, int mode, String messageId, Promise promise) throws IOException, IllegalArgumentException {
        // The stream is closed before the length is read and before conversion, so every buffered
        // byte is on disk.
        if (fos != null) {
            fos.flush();
            fos.close();
            fos = null;
        }

        if (pcmPath != null) {
            if (isNeedDeleteFile) {
                WavFileUtil.deleteFile(pcmPath);
                pcmPath = null;
                // A discarded recording sends no event; a promise held for it resolves empty.
                if (2 == mode) {
                    fileListener.finishWriteFile(messageId, "", true, promise);
                }
                return;
            }
            // Measured before the PCM file is deleted a few steps later.
            double duration = getPcmDurationSeconds(pcmPath);
            // Only the extension is replaced; the directory keeps its name.
            String mp3Path = pcmPath.replaceAll("pcm$", "mp3");
            boolean converted = createMp3File(mp3Path);
            Log.e("VoiceVad", "转换成MP3文件结果：" + converted + "，模式：" + mode);
            // The PCM file is deleted whether or not conversion succeeded.
            WavFileUtil.deleteFile(pcmPath);
            pcmPath = null;
            if (2 == mode) {
                fileListener.finishWriteFile(messageId, mp3Path, converted, promise);
            } else {
                if (converted) {
                    fileListener.finishWriteChunkFile(mp3Path, true, duration, mode);
                } else {
                    fileListener.finishWriteChunkFile("write file error", false, 0, mode);
                }
            }
        } else if (2 == mode) {
            fileListener.finishWriteFile(messageId, "", false, promise);
        }

    }

    /**
     * Worked example: a 64000-byte file gives 64000 / 32000 = 2.0 seconds. A missing file has
     * length 0 and gives 0.0.
     */
    private double getPcmDurationSeconds(String pcmPath) {
        File pcmFile = new File(pcmPath);
        long fileSizeBytes = pcmFile.length(); // 获取文件字节大小
        // 16000Hz * 1声道 * 2字节/PCM16 = 32000 字节/秒
        double bytesPerSecond = PCM_SAMPLE_RATE_HZ * PCM_CHANNEL_COUNT * PCM_BYTES_PER_SAMPLE;
        return fileSizeBytes / bytesPerSecond;
    }

    /**
     * Creates the target file and its parent directories first, returning false if that fails.
     * Otherwise it returns the encoder's result. It reads the pcmPath field, so it must run before
     * finish clears it.
     */
    private boolean createMp3File(String mp3Path) throws IOException {
        File mp3File = new File(mp3Path);
        File parentFile = mp3File.getParentFile();
        if (!mp3File.exists()) {
            if (parentFile != null && !parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    return false;
                }
            }
            if (!mp3File.createNewFile()) {
                return false;
            }

        }
        return LameMp3.audioPCMtoMP3(pcmPath, mp3Path, PCM_SAMPLE_RATE_HZ, PCM_CHANNEL_COUNT, PCM_SAMPLE_RATE_HZ);
    }

    private void createStream(String directory) throws IOException {

        // The file name is joined directly to directory, so directory must end with a separator.
        pcmPath = directory + new Date().getTime() + ".pcm";
        File pcmFile = new File(pcmPath);
        File parentFile = pcmFile.getParentFile();
        if (!pcmFile.exists()) {
            if (parentFile != null && !parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    // With no stream the chunk cannot be written, so it is reported as failed.
                    throw new IOException("Cannot create " + parentFile);
                }
            }
            if (!pcmFile.createNewFile()) {
                throw new IOException("Cannot create " + pcmPath);
            }
        }
        // Opened in append mode, also when a file of this name already exists.
        fos = new FileOutputStream(pcmPath, true);

    }

    private void writePcmChunk(ReadableArray audioDataArray, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each int is narrowed to its low 8 bits; for example 200 becomes (byte) -56, the bit
            // pattern 0xC8.
            bytes[i] = (byte) audioDataArray.getInt(i);
        }

        fos.write(bytes);
        Log.d("VoiceVad", "写入pcm文件");
    }
}
