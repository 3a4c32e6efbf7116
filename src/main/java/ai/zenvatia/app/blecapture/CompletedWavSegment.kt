/*
 * Immutable record of one finished WAV segment; recovered defaults to false unless a caller sets
 * it.
 */
package ai.zenvatia.app.blecapture

import java.io.File

data class CompletedWavSegment(
  val file: File,
  val captureId: String,
  val segmentIndex: Int,
  val pcmBytes: Long,
  val durationMs: Long,
  val completionReason: String,
  val terminal: Boolean,
  val completedAt: Long,
  val recovered: Boolean = false,
)
