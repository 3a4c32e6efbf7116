/*
 * Writes a string as UTF-8 to a named file in the app's documents directory and reports the result
 * through a React Native Promise.
 */
package ai.zenvatia.app.file;

import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StorageHelper {
    public static void writeToExternalStorage(ReactApplicationContext context, String fileName, String content, Promise promise) {
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Falls back to internal app storage when external storage is unavailable; the promise is
        // rejected only if both directories are null.
        if (baseDir == null) baseDir = context.getFilesDir();
        if (baseDir == null) {
            promise.reject("error", "app storage is unavailable");
            return;
        }
        writeFile(new File(baseDir, fileName), content, promise);
    }

    private static void writeFile(File file, String content, Promise promise) {
        // Opening the stream truncates any existing file of that name, and try-with-resources
        // closes it even when the write fails.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            promise.resolve(true);
        } catch (IOException e) {
            promise.reject("error", e.getLocalizedMessage());
        }
    }
}
