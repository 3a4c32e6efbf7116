/*
 * Carries one capture-file notification and flattens it into an Android Bundle, with one key per
 * field plus a fixed type tag.
 */
package ai.zenvatia.app.blecapture

import android.os.Bundle

data class CaptureSidecarFileEvent(
  val eventId: String,
  val path: String,
  val sizeBytes: Long,
  val pcmBytes: Long,
  val durationMs: Long,
  val recovered: Boolean,
  val reason: String,
  val terminal: Boolean,
  val captureId: String,
  val captureContextJson: String,
  val captureIntent: Int,
  val sampleRateHz: Int,
  val channels: Int,
  val bitsPerSample: Int,
  val timestamp: Long,
) {
  fun toBundle(): Bundle =
    Bundle().apply {
      // This tag is not a constructor field, so every bundle from this class reads "file".
      putString("type", "file")
      putString("eventId", eventId)
      putString("path", path)
      // The Long counts and the timestamp are stored as doubles. These hold integers exactly only
      // up to 2^53, so larger values lose their low-order digits.
      putDouble("sizeBytes", sizeBytes.toDouble())
      putDouble("pcmBytes", pcmBytes.toDouble())
      putDouble("durationMs", durationMs.toDouble())
      putBoolean("recovered", recovered)
      putString("reason", reason)
      putBoolean("terminal", terminal)
      putString("captureId", captureId)
      putString("captureContextJson", captureContextJson)
      putInt("captureIntent", captureIntent)
      putInt("sampleRateHz", sampleRateHz)
      putInt("channels", channels)
      putInt("bitsPerSample", bitsPerSample)
      putDouble("timestamp", timestamp.toDouble())
    }
}
