/*
 * Holds one segment's sidecar record. captureSidecarFileEvent requires the nullable completion
 * fields and pcmBytes to be set before it builds an event from it.
 */
package ai.zenvatia.app.blecapture

import java.io.File

data class CaptureSidecar(
    val eventId: String,
    val captureId: String,
    val segmentIndex: Int,
    val captureContextJson: String,
    val state: CaptureSidecarState,
    val completionReason: String?,
    val terminal: Boolean?,
    val completedAt: Long?,
    val pcmBytes: Long?,
    val sidecarFile: File,
    val wavFile: File
)
