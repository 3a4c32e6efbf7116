/*
 * Exposes an OtaRecoveryStore rooted in the app's files directory to JavaScript as four
 * promise-returning methods: list runs, inspect one run, publish a task manifest and remove a run.
 * Each method runs its store call inside resolve. That helper sends the return value back as the
 * promise result and turns any thrown error into a rejection. Store results are converted into
 * bridge arrays and maps, so JavaScript receives only strings, nulls and arrays of strings.
 */
package ai.zenvatia.app.durablefiles

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

internal class HearitDurableFilesModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * One store per module instance, shared by every bridge method below.
   */
  private val store = OtaRecoveryStore(
    filesDirectory = reactContext.filesDir,
    operations = AndroidDurableFileOperations(),
  )

  override fun getName(): String = NAME

  @ReactMethod
  fun listOtaRecoveryRuns(promise: Promise) {
    resolve(promise) {
      // Pushes each string in the order listRuns returns it; an empty list resolves to an empty
      // array.
      Arguments.createArray().also { result -> store.listRuns().forEach(result::pushString) }
    }
  }

  @ReactMethod
  fun inspectOtaRecoveryRun(runId: String, promise: Promise) {
    resolve(promise) { inspectionMap(store.inspect(runId)) }
  }

  @ReactMethod
  fun publishOtaTaskManifest(runId: String, contents: String, promise: Promise) {
    resolve(promise) {
      // The status field carries the enum's wireValue, for example "created" for CREATED, not the
      // enum name.
      val publication = store.publish(runId, contents)
      Arguments.createMap().apply {
        putString("status", publication.status.wireValue)
        putString("manifest", publication.manifest)
      }
    }
  }

  @ReactMethod
  fun removeOtaRecoveryRun(runId: String, expectedManifest: String, promise: Promise) {
    resolve(promise) {
      store.remove(runId, expectedManifest)
    }
  }

  private fun inspectionMap(inspection: OtaRecoveryInspection): WritableMap =
    Arguments.createMap().apply {
      val manifest = inspection.manifest
      // A missing manifest is written as an explicit null, so the manifest key is always present
      // for JavaScript.
      if (manifest == null) {
        putNull("manifest")
      } else {
        putString("manifest", manifest)
      }
      putArray(
        "temporaries",
        Arguments.createArray().also { array ->
          inspection.temporaries.forEach { array.pushString(it.contents) }
        },
      )
      putArray(
        "recoveryArtifacts",
        Arguments.createArray().also { array ->
          inspection.recoveryArtifacts.forEach(array::pushString)
        },
      )
    }

  /**
   * The operation runs inside the try, so a failure while building the result map or array also
   * becomes a rejection.
   */
  private inline fun resolve(promise: Promise, operation: () -> Any?) {
    try {
      promise.resolve(operation())
    } catch (error: HearitDurableFilesException) {
      Log.w(NAME, "${error.code}: ${error.message}; cause=${error.cause?.stackTraceToString()}")
      promise.reject(error.code, error.message, error)
    } catch (error: Throwable) {
      Log.w(NAME, "Unexpected durable OTA file failure: ${error.stackTraceToString()}")
      promise.reject(
        "HEARIT_DURABLE_FILES_UNEXPECTED",
        "Unexpected durable OTA file failure",
        error,
      )
    }
  }

  companion object {
    const val NAME = "HearitDurableFiles"
  }
}
